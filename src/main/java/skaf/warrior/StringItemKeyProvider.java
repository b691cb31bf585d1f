/*
 * Lets the selection library map keys to positions, using each list string as its own key.
 */
package skaf.warrior;

import androidx.recyclerview.selection.ItemKeyProvider;

import java.util.List;

public class StringItemKeyProvider extends ItemKeyProvider<String> {

    private final List<String> items;

    public StringItemKeyProvider(int scope, List<String> items) {
        super(scope);
        this.items = items;
    }

    @Override
    public String getKey(int position) {
        return items.get(position);
    }

    @Override
    public int getPosition(String key) {
        // The search is linear and returns the first match, or -1 when the key is absent.
        return items.indexOf(key);
    }

}
