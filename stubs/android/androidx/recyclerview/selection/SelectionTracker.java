// Stand-in for androidx.recyclerview.selection.SelectionTracker: own code written from this app's calls.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the selected keys of a RecyclerView. A long press on a row starts a selection with that
 * row; while a selection exists a tap on a row toggles it instead of clicking it. Each change
 * rebinds the changed row and is told to the observers.
 */
public class SelectionTracker<K> {
    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final StorageStrategy<K> storage;
    private final SelectionPredicate<K> predicate;
    private final Set<K> selected = new LinkedHashSet<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    private SelectionTracker(Builder<K> builder) {
        selectionId = builder.selectionId;
        recyclerView = builder.recyclerView;
        keyProvider = builder.keyProvider;
        storage = builder.storage;
        predicate = builder.predicate;

        recyclerView.addOnItemTouchListener(new TouchHandler(builder.detailsLookup));
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
                        observer.onSelectionRefresh();
                    }
                }
            });
        }
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    public boolean isSelected(K key) {
        return selected.contains(key);
    }

    /**
     * A copy of the selected keys.
     */
    public Selection<K> getSelection() {
        return new Selection<>(selected);
    }

    /**
     * Selects key; false when it was already selected or the predicate refuses it.
     */
    public boolean select(K key) {
        if (selected.contains(key) || !predicate.canSetStateForKey(key, true)) {
            return false;
        }
        selected.add(key);
        itemChanged(key, true);
        selectionChanged();
        return true;
    }

    /**
     * Deselects key; false when it was not selected or the predicate refuses it.
     */
    public boolean deselect(K key) {
        if (!selected.contains(key) || !predicate.canSetStateForKey(key, false)) {
            return false;
        }
        selected.remove(key);
        itemChanged(key, false);
        selectionChanged();
        return true;
    }

    /**
     * Deselects every key; false when nothing was selected.
     */
    public boolean clearSelection() {
        if (selected.isEmpty()) {
            return false;
        }
        List<K> keys = new ArrayList<>(selected);
        selected.clear();
        for (K key : keys) {
            itemChanged(key, false);
        }
        selectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBundle(stateKey(), storage.asBundle(getSelection()));
    }

    public void onRestoreInstanceState(Bundle state) {
        Bundle saved = state == null ? null : state.getBundle(stateKey());
        if (saved == null) {
            return;
        }
        for (K key : storage.asSelection(saved)) {
            if (selected.add(key)) {
                itemChanged(key, true);
            }
        }
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onSelectionRestored();
        }
    }

    private String stateKey() {
        return "androidx.recyclerview.selection:" + selectionId;
    }

    private void itemChanged(K key, boolean isSelected) {
        int position = keyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onItemStateChanged(key, isSelected);
        }
    }

    private void selectionChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            observer.onSelectionChanged();
        }
    }

    /**
     * Turns long presses and taps on rows into selection changes. A gesture used for the
     * selection is taken from the row, so the row's own click does not run.
     */
    private class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements RecyclerView.OnItemTouchListener {
        private final ItemDetailsLookup<K> detailsLookup;
        private final GestureDetector detector;
        private boolean taken;

        TouchHandler(ItemDetailsLookup<K> detailsLookup) {
            this.detailsLookup = detailsLookup;
            detector = new GestureDetector(recyclerView.getContext(), this);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                taken = false;
            }
            detector.onTouchEvent(e);
            return taken;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // The rest of a taken gesture still goes through the detector, which ends it on up.
            detector.onTouchEvent(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // A child that scrolls by itself keeps its gesture; a pending long press is dropped.
            if (disallowIntercept) {
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                detector.onTouchEvent(cancel);
                cancel.recycle();
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            if (details != null && details.getSelectionKey() != null) {
                taken = true;
                select(details.getSelectionKey());
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!hasSelection()) {
                return false;
            }
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            if (details == null || details.getSelectionKey() == null) {
                return false;
            }
            taken = true;
            K key = details.getSelectionKey();
            if (isSelected(key)) {
                deselect(key);
            } else {
                select(key);
            }
            return true;
        }
    }

    /**
     * Told of every change of the selection. Each callback does nothing unless overridden.
     */
    public abstract static class SelectionObserver<K> {

        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    /**
     * Decides which keys may change state.
     */
    public abstract static class SelectionPredicate<K> {

        public abstract boolean canSetStateForKey(K key, boolean nextState);
    }

    /**
     * Builds a SelectionTracker bound to a RecyclerView whose adapter is already set.
     */
    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(this);
        }
    }
}
