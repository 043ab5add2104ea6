/*
 * Chain link: a value, its int hash, and the next node or final value.
 */
package hashtable;

public final class IntHashNode {
    public final int hash;
    public Object value;
    public Object next;

    public IntHashNode(Object value, int hash, Object next) {
        this.hash = hash;
        this.value = value;
        this.next = next;
    }
}
