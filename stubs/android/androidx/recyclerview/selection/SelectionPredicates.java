// Stand-in for androidx.recyclerview.selection.SelectionPredicates: own code written from this app's calls.
package androidx.recyclerview.selection;

/**
 * Ready-made selection predicates.
 */
public final class SelectionPredicates {

    private SelectionPredicates() {
    }

    /**
     * Lets every key be selected and deselected, any number at once.
     */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return new SelectionTracker.SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(K key, boolean nextState) {
                return true;
            }
        };
    }
}
