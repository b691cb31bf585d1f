// Stand-in for androidx.recyclerview.selection.Selection: own code written from this app's calls.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The keys selected at one moment, in the order they were selected.
 */
public class Selection<K> implements Iterable<K> {
    private final Set<K> keys;

    Selection(Set<K> keys) {
        this.keys = new LinkedHashSet<>(keys);
    }

    public int size() {
        return keys.size();
    }

    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
