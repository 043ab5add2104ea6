package hashtable;

/**
 * Chain link caching the hashCode of value's key; next is a node or the bare tail.
 */
public final class HashNode {
    public final int hash;
    public Object value;
    public Object next;

    public HashNode(Object value, int hash, Object next) {
        this.hash = hash;
        this.value = value;
        this.next = next;
    }
}
