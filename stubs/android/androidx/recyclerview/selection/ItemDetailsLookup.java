// Stand-in for androidx.recyclerview.selection.ItemDetailsLookup: own code written from this app's calls.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/**
 * Tells the SelectionTracker which row, if any, a touch falls on.
 */
public abstract class ItemDetailsLookup<K> {

    /**
     * The details of the row under the event, or null when the touch is not on a selectable row.
     */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /**
     * The position and selection key of one row.
     */
    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
