// Stand-in for androidx.recyclerview.selection.ItemKeyProvider: own code written from this app's calls.
package androidx.recyclerview.selection;

/**
 * Maps the adapter positions of a RecyclerView to selection keys and back.
 */
public abstract class ItemKeyProvider<K> {
    /** Every key of the adapter can be mapped at any time. */
    public static final int SCOPE_MAPPED = 0;
    /** Only the keys of the rows on screen can be mapped. */
    public static final int SCOPE_CACHED = 1;

    private final int scope;

    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    public final int getScope() {
        return scope;
    }

    /**
     * The key of the row at position, or null when there is none.
     */
    public abstract K getKey(int position);

    /**
     * The position of the row with key, or -1 (RecyclerView.NO_POSITION) when it is not there.
     */
    public abstract int getPosition(K key);
}
