/*
 * Maps a touch point to selection details for the RecyclerView selection library. It finds the
 * child view under the touch, and when that view's holder is a ContactsListFragment row, the
 * holder supplies the details.
 */
package skaf.warrior;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

public class CustomItemLookup extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    public CustomItemLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent motionEvent) {
        View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
            if (viewHolder instanceof ContactsListFragment.RecyclerViewAdapter.ViewHolder) {
                return ((ContactsListFragment.RecyclerViewAdapter.ViewHolder) viewHolder).getItemDetails();
            }
        }
        // Null means no selectable item is under the touch, which covers gaps and other holder
        // types.
        return null;
    }
}
