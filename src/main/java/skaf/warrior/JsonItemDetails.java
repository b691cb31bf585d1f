package skaf.warrior;

import androidx.recyclerview.selection.ItemDetailsLookup;

/**
 * Selection details of one row of a JSON list: its adapter position and the key taken from the
 * row (ContactsListFragment uses person2__id).
 */
public class JsonItemDetails extends ItemDetailsLookup.ItemDetails<String> {
    private final int position;
    private final String key;

    public JsonItemDetails(int position, String key) {
        this.position = position;
        this.key = key;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getSelectionKey() {
        return key;
    }
}
