// Stand-in for androidx.recyclerview.selection.StorageStrategy: own code written from this app's calls.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Writes a Selection into a Bundle and reads it back, for saved instance state.
 */
public abstract class StorageStrategy<K> {

    abstract Bundle asBundle(Selection<K> selection);

    abstract Selection<K> asSelection(Bundle bundle);

    /**
     * Storage for String keys, kept as a string list.
     */
    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            private static final String KEYS = "keys";

            @Override
            Bundle asBundle(Selection<String> selection) {
                ArrayList<String> keys = new ArrayList<>();
                for (String key : selection) {
                    keys.add(key);
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(KEYS, keys);
                return bundle;
            }

            @Override
            Selection<String> asSelection(Bundle bundle) {
                ArrayList<String> keys = bundle.getStringArrayList(KEYS);
                return new Selection<>(keys == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(keys));
            }
        };
    }
}
