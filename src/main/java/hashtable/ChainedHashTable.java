/*
 * Stores values in a hash table where each slot is null, one plain value, or a chain of nodes
 * ending in a plain value, so n colliding values use n - 1 nodes. Each node stores its own value's
 * hash, while the final value's hash is recomputed from the pool's key extractor. Kind 0 uses a
 * Function key, HashNode and equals, through add, get and remove; kind 1 uses a ToIntFunction hash
 * alone, IntHashNode, put and removeByHash. Inserts that add a node call grow, which may double
 * the table; removals call shrink, which decrements size and may halve it.
 */
package hashtable;

import app.background.BitmapPool;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class ChainedHashTable {

    /**
     * Power-of-two array of slots; each is null, a plain value, or the head of a node chain whose
     * last next is a plain value.
     */
    public Object[] table;
    /**
     * Count of stored values; inserts raise it directly, but it is lowered only inside shrink, so
     * removal paths call shrink to count a removed value.
     */
    public int size;
    /**
     * Number of chain nodes in the table, one fewer than the values in each chained slot; grow
     * compares this, not size, against threshold.
     */
    public int collisions;
    /**
     * A quarter of the current table length: grow doubles when collisions exceed it, shrink halves
     * when size falls below it.
     */
    public int threshold;

    /**
     * 0 selects the Function/HashNode paths in grow and shrink; any other value selects the
     * ToIntFunction/IntHashNode paths.
     */
    public final int kind;
    /**
     * Kept as Object and cast to BitmapPool on use; its length sizes the table and its
     * keyExtractor supplies keys or hashes.
     */
    public final Object storage;

    /**
     * Builds a kind 0 table; the subtraction binds before the shift, giving the smallest power of
     * two not below pool.length: for 100, 99 has 25 leading zeros, so 1 << 7 = 128 slots and
     * threshold 32.
     */
    public ChainedHashTable(BitmapPool pool) {
        this.kind = 0;
        this.storage = pool;
        var capacity = 1 << 32 - Integer.numberOfLeadingZeros(pool.length - 1);
        table = new Object[capacity];
        threshold = (int) (capacity * 0.25F);
    }

    /**
     * Builds a kind 1 table sized the same way; the byte argument only selects this overload.
     */
    public ChainedHashTable(BitmapPool pool, byte dummy) {
        this.kind = 1;
        this.storage = pool;
        var capacity = 1 << 32 - Integer.numberOfLeadingZeros(pool.length - 1);
        table = new Object[capacity];
        threshold = (int) (capacity * 0.25F);
    }

    /**
     * Called after an insert adds a node: counts it in collisions and, when collisions exceed
     * threshold and the table is below 2^30 slots, doubles the table by splitting each slot i
     * between i and i + oldCapacity on the newly exposed hash bit; node objects are relinked in
     * place, not copied.
     */
    @SuppressWarnings("unchecked")
    public final void grow() {
        switch (kind) {
            case 0 -> {
                BitmapPool pool = (BitmapPool) storage;
                final Function<Object, Object> keyExtractor = (Function<Object, Object>) pool.keyExtractor;

                if (++collisions > threshold && table.length < 1073741824) {
                    final Object[] oldTable = table;
                    final int oldCapacity = oldTable.length;
                    final int newCapacity = (oldCapacity << 1);
                    // With the doubled mask each hash lands at i or i + oldCapacity; for
                    // oldCapacity 4 and mask 7, hash 5 from slot 1 moves to 5 while hash 9 stays
                    // at 1.
                    final int mask = newCapacity - 1;

                    final Object[] newTable = new Object[newCapacity];
                    // Recounted from scratch: each relinked node adds one, and a node dropped when
                    // a chain ends subtracts one.
                    int newCollisions = 0;
                    for (int i = 0; i < oldCapacity; i++) {
                        Object v = oldTable[i];
                        if (v == null) continue;
                        if (v.getClass() == HashNode.class) {
                            HashNode node = (HashNode) v;
                            // low and high are the last nodes placed in each half, tail and
                            // tailHigh the nodes before them, needed to swap a trailing node for
                            // its value.
                            HashNode high = null, low = null, tail = null, tailHigh = null;
                            while (true) {
                                if ((node.hash & mask) == i) {
                                    if (low == null) newTable[i] = node;
                                    else low.next = node;
                                    tail = low;
                                    low = node;
                                } else {
                                    if (high == null) newTable[i + oldCapacity] = node;
                                    else high.next = node;
                                    tailHigh = high;
                                    high = node;
                                }
                                newCollisions++;
                                v = node.next;
                                // A non-node next is the chain's plain final value, which carries
                                // no stored hash.
                                if (v.getClass() != HashNode.class) break;
                                node = (HashNode) v;
                            }

                            // The final value's hash comes from its key. Trace: slot 1 of 4
                            // holding A(hash 1) → B(hash 5) → C(hash 9): A stays at 1, B goes to
                            // 5, C joins A, and slot 5 receives B's value, leaving one node.
                            if ((keyExtractor.apply(v).hashCode() & mask) == i) {
                                if (low == null) newTable[i] = v;
                                else low.next = v;
                                if (high != null) {
                                    // the last high node now ends its chain, so it is replaced by its value
                                    if (tailHigh == null) newTable[i + oldCapacity] = high.value;
                                    else tailHigh.next = high.value;
                                    newCollisions--;
                                }
                            } else {
                                if (high == null) newTable[i + oldCapacity] = v;
                                else high.next = v;
                                if (low != null) {
                                    // the last low node now ends its chain, so it is replaced by its value
                                    if (tail == null) newTable[i] = low.value;
                                    else tail.next = low.value;
                                    newCollisions--;
                                }
                            }
                        } else {
                            // A lone value goes to whichever of i or i + oldCapacity its hash
                            // selects.
                            newTable[keyExtractor.apply(v).hashCode() & mask] = v;
                        }
                    }

                    // Collisions and threshold now describe the new table; size is unchanged.
                    table = newTable;
                    collisions = newCollisions;
                    threshold = (int) (newCapacity * 0.25F);
                }
            }
            // Same split for kind 1, with IntHashNode and hashes taken straight from the
            // ToIntFunction instead of hashCode.
            default -> {
                BitmapPool pool = (BitmapPool) storage;

                if (++collisions > threshold && table.length < 1073741824) {
                    final ToIntFunction<Object> keyExtractor = (ToIntFunction<Object>) pool.keyExtractor;
                    final Object[] oldTable = table;
                    final int oldCapacity = oldTable.length;
                    final int newCapacity = (oldCapacity << 1);
                    final int mask = newCapacity - 1;

                    final Object[] newTable = new Object[newCapacity];
                    int newCollisions = 0;
                    for (int i = 0; i < oldCapacity; i++) {
                        Object v = oldTable[i];
                        if (v == null) continue;
                        if (v.getClass() == IntHashNode.class) {
                            IntHashNode node = (IntHashNode) v;
                            IntHashNode high = null, low = null, tail = null, tailHigh = null;
                            while (true) {
                                if ((node.hash & mask) == i) {
                                    if (low == null) newTable[i] = node;
                                    else low.next = node;
                                    tail = low;
                                    low = node;
                                } else {
                                    if (high == null) newTable[i + oldCapacity] = node;
                                    else high.next = node;
                                    tailHigh = high;
                                    high = node;
                                }
                                newCollisions++;
                                v = node.next;
                                if (v.getClass() != IntHashNode.class) break;
                                node = (IntHashNode) v;
                            }

                            if ((keyExtractor.applyAsInt(v) & mask) == i) {
                                if (low == null) newTable[i] = v;
                                else low.next = v;
                                if (high != null) {
                                    // the last high node now ends its chain, so it is replaced by its value
                                    if (tailHigh == null) newTable[i + oldCapacity] = high.value;
                                    else tailHigh.next = high.value;
                                    newCollisions--;
                                }
                            } else {
                                if (high == null) newTable[i + oldCapacity] = v;
                                else high.next = v;
                                if (low != null) {
                                    // the last low node now ends its chain, so it is replaced by its value
                                    if (tail == null) newTable[i] = low.value;
                                    else tail.next = low.value;
                                    newCollisions--;
                                }
                            }
                        } else {
                            newTable[keyExtractor.applyAsInt(v) & mask] = v;
                        }
                    }

                    table = newTable;
                    collisions = newCollisions;
                    threshold = (int) (newCapacity * 0.25F);
                }
            }
        }
    }

    /**
     * Returns the front value of the lowest non-empty slot: a plain value as is, or the head
     * node's value for a chain; throws NoSuchElementException when every slot is null.
     */
    public Object first() {
        for (Object t : table) {
            if (t != null) {
                // A kind 1 chain starts with an IntHashNode, which holds its value the same way.
                if (t.getClass() == IntHashNode.class) return ((IntHashNode) t).value;
                if (t.getClass() == HashNode.class) {
                    return ((HashNode) t).value;
                } else {
                    return t;
                }
            }
        }

        throw new NoSuchElementException();
    }

    /**
     * Does nothing while size is 0. Otherwise it returns to the constructor's table size, reuses the
     * array when its length already matches, and resets the counters.
     */
    public void clear() {
        BitmapPool pool = (BitmapPool) storage;
        if (size > 0) {
            // Sized as in the constructor, so (length - 1) stays an index mask.
            int capacity = 1 << 32 - Integer.numberOfLeadingZeros(pool.length - 1);
            if (table.length == capacity) {
                Arrays.fill(table, null);
            } else {
                table = new Object[capacity];
            }
            // Counters reset with the table, so the next grow or shrink compares against the
            // constructor's threshold.
            size = 0;
            collisions = 0;
            this.threshold = (int) (capacity * 0.25F);
        }
    }

    /**
     * Kind 0 lookup: hashes the key with hashCode, picks slot (length - 1) & hash and returns the
     * stored value whose extracted key equals it, or null. Nodes are skipped cheaply on a
     * stored-hash mismatch; the final value and a lone value have no stored hash, so equals alone
     * decides for them.
     */
    @SuppressWarnings("unchecked")
    public Object get(Object key) {
        BitmapPool pool = (BitmapPool) storage;
        Object[] table = this.table;
        int hash = key.hashCode();
        Object first = table[(table.length - 1) & hash];

        if (first == null) {
            return null;
        }

        if (first.getClass() == HashNode.class) {
            final Function<Object, Object> keyExtractor = (Function<Object, Object>) pool.keyExtractor;
            HashNode node = (HashNode) first;
            // part 1: find exact match
            while (true) {
                if (node.hash == hash && keyExtractor.apply(node.value).equals(key)) {
                    return node.value;
                }
                first = node.next;
                if (first.getClass() != HashNode.class) break;
                node = (HashNode) first;
            }
            // part 2: match key without hash checking
            if (keyExtractor.apply(first).equals(key)) {
                return first;
            }
        } else {
            final Function<Object, Object> keyExtractor = (Function<Object, Object>) pool.keyExtractor;
            if (keyExtractor.apply(first).equals(key)) {
                return first;
            }
        }

        return null;
    }

    /**
     * Kind 1 insert keyed only by the extractor's int, so two values with the same int are the
     * same entry. On a match it returns the existing value and replaces it only if overwrite is
     * true; otherwise it stores the value, returns null, and calls grow if a node was created.
     * Example: in 8 slots, plain X (hash 3) plus new Y (hash 11) becomes IntHashNode(X, 3) → Y.
     */
    @SuppressWarnings("unchecked")
    public Object put(Object value, boolean overwrite) {
        final Object[] table = this.table;
        BitmapPool pool = (BitmapPool) storage;
        final ToIntFunction<Object> intKeyExtractor = (ToIntFunction<Object>) pool.keyExtractor;
        final ToIntFunction<Object> keyExtractor = (ToIntFunction<Object>) pool.keyExtractor;
        final int hash = intKeyExtractor.applyAsInt(value);
        final int index = (table.length - 1) & hash;

        Object first = table[index];

        if (first == null) {
            table[index] = value;
            size++;
        } else if (first.getClass() == IntHashNode.class) {
            IntHashNode node = (IntHashNode) first;
            // part 1: find exact match
            while (true) {
                if (node.hash == hash) {
                    Object old = node.value;
                    if (overwrite) node.value = value;
                    return old;
                }
                first = node.next;
                if (first.getClass() != IntHashNode.class) break;
                node = (IntHashNode) first;
            }
            // part 2: check the last value of the chain
            int h = keyExtractor.applyAsInt(first);
            if (h == hash) {
                Object old = first;
                // After the loop node is the chain's last node, so pointing its next at the new
                // value replaces the tail.
                if (overwrite) node.next = value;
                return old;
            } else {
                // The old tail is wrapped with its hash into a new node and the new value becomes
                // the tail, so the chain still ends in a plain value.
                node.next = new IntHashNode(first, h, value);

                size++;
                // Called after size++ so the new node is counted; it may replace this.table, so
                // the local table is not used afterwards.
                grow();
            }

        } else {
            int h = keyExtractor.applyAsInt(first);
            if (h == hash) {
                Object old = first;
                if (overwrite) table[index] = value;
                return old;
            } else {
                table[index] = new IntHashNode(first, h, value);

                size++;
                grow();
            }
        }

        return null;
    }

    /**
     * Kind 0 insert-or-replace: a value whose extracted key equals a stored one takes its place,
     * with nothing returned; otherwise it becomes the new chain tail, the previous tail is wrapped
     * in a HashNode with its key's hashCode, and grow is called.
     */
    @SuppressWarnings("unchecked")
    public void add(Object value) {
        final Object[] table = this.table;
        final Function<Object, Object> keyExtractor = (Function<Object, Object>) ((BitmapPool) storage).keyExtractor;
        final Object key = keyExtractor.apply(value);
        final int hash = key.hashCode();
        final int index = (table.length - 1) & hash;

        Object first = table[index];

        if (first == null) {
            table[index] = value;
            size++;
        } else if (first.getClass() == HashNode.class) {
            HashNode node = (HashNode) first;
            // part 1: find exact match
            while (true) {
                if (node.hash == hash && keyExtractor.apply(node.value).equals(key)) {
                    // The node's stored hash stays valid because the replacing value has an equal
                    // key.
                    node.value = value;
                    return;
                }
                first = node.next;
                if (first.getClass() != HashNode.class) break;
                node = (HashNode) first;
            }
            // part 2: check the last value of the chain
            Object k2 = keyExtractor.apply(first);
            if (k2.equals(key)) {
                node.next = value;
            } else {
                node.next = new HashNode(first, k2.hashCode(), value);

                size++;
                grow();
            }
        } else {
            Object k2 = keyExtractor.apply(first);
            if (k2.equals(key)) {
                table[index] = value;
            } else {
                table[index] = new HashNode(first, k2.hashCode(), value);

                size++;
                grow();
            }
        }
    }

    /**
     * Kind 1 removal of the value whose int hash equals hash, returning it or null if absent.
     * Unlinking a node lowers collisions by one, and each successful path calls shrink once, which
     * is where size drops.
     */
    @SuppressWarnings("unchecked")
    public Object removeByHash(int hash) {
        BitmapPool pool = (BitmapPool) storage;
        Object[] table = this.table;
        int index = (table.length - 1) & hash;
        Object first = table[index];

        if (first != null) {
            if (first.getClass() == IntHashNode.class) {
                IntHashNode node = (IntHashNode) first;
                if (node.hash == hash) {
                    // Head matches: the rest of the chain, node or plain value, becomes the slot.
                    table[index] = node.next;
                    collisions--;
                    shrink();
                    return node.value;
                } else if ((first = node.next).getClass() == IntHashNode.class) {
                    while (true) {
                        IntHashNode next = (IntHashNode) first;
                        if (next.hash == hash) {
                            // A middle node matches: its predecessor skips it, keeping the tail
                            // intact.
                            node.next = next.next;
                            collisions--;
                            shrink();
                            return next.value;
                        }
                        first = next.next;
                        if (first.getClass() != IntHashNode.class) {
                            // the last node collapses to its value
                            if (((ToIntFunction<Object>)pool.keyExtractor).applyAsInt(first) == hash) {
                                // For A(node) → B(node) → C, removing C leaves A → B's plain
                                // value.
                                node.next = next.value;
                                collisions--;
                                shrink();
                                return first;
                            }
                            return null;
                        }
                        node = next;
                    }
                } else if (((ToIntFunction<Object>)pool.keyExtractor).applyAsInt(first) == hash) {
                    // One node plus a tail: removing the tail leaves the node's value alone in the
                    // slot.
                    table[index] = node.value;
                    collisions--;
                    shrink();
                    return first;
                }
            } else if (((ToIntFunction<Object>)pool.keyExtractor).applyAsInt(first) == hash) {
                // A lone value removes no node, so collisions is unchanged.
                table[index] = null;
                shrink();
                return first;
            }
        }

        return null;
    }

    /**
     * Kind 0 counterpart of removeByHash: matches by key equality, using stored hashes to skip
     * nodes, rewires slots and chains the same way, and returns nothing.
     */
    @SuppressWarnings("unchecked")
    public void remove(Object key) {
        Function<Object, Object> keyExtractor = (Function<Object, Object>) ((BitmapPool) storage).keyExtractor;
        Object[] table = this.table;
        int hash = key.hashCode();
        int index = (table.length - 1) & hash;
        Object first = table[index];

        if (first != null) {
            if (first.getClass() == HashNode.class) {
                HashNode node = (HashNode) first;
                if (node.hash == hash && keyExtractor.apply(node.value).equals(key)) {
                    table[index] = node.next;
                    collisions--;
                    shrink();
                } else if ((first = node.next).getClass() == HashNode.class) {
                    while (true) {
                        HashNode next = (HashNode) first;
                        if (next.hash == hash && keyExtractor.apply(next.value).equals(key)) {
                            node.next = next.next;
                            collisions--;
                            shrink();
                            return;
                        }
                        first = next.next;
                        if (first.getClass() != HashNode.class) {
                            // the last node collapses to its value
                            if (keyExtractor.apply(first).equals(key)) {
                                node.next = next.value;
                                collisions--;
                                shrink();
                            }
                            return;
                        }
                        node = next;
                    }
                } else if (keyExtractor.apply(first).equals(key)) {
                    table[index] = node.value;
                    collisions--;
                    shrink();
                }
            } else if (keyExtractor.apply(first).equals(key)) {
                table[index] = null;
                shrink();
            }
        }
    }

    /**
     * Called once per removal: decrements size and, when it falls below threshold while the table
     * is still longer than pool.length, halves the table. Upper slot i merges into i -
     * newCapacity, where the halved mask sends its hashes; shrinking 8 slots to 4, slot 6 joins
     * slot 2.
     */
    @SuppressWarnings("unchecked")
    public final void shrink() {
        switch (kind) {
            case 0 -> {
                BitmapPool pool = (BitmapPool) storage;
                final Function<Object, Object> keyExtractor = (Function<Object, Object>) pool.keyExtractor;
                // Halving stops once length is at most pool.length; with pool.length 64 a 128-slot
                // table halves to 64 and then stays.
                if (--size < threshold && table.length > pool.length) {
                    final Object[] oldTable = table;
                    final int oldCapacity = oldTable.length;
                    final int newCapacity = oldCapacity >> 1;

                    final Object[] newTable = new Object[newCapacity];
                    // Starts from the old count because existing nodes move by reference; only the
                    // node created when joining two slots is added.
                    int newCollisions = collisions;
                    // Lower slots keep their contents at the same index.
                    System.arraycopy(oldTable, 0, newTable, 0, newCapacity);

                    for (int i = newCapacity; i < oldCapacity; i++) {
                        Object v = oldTable[i];
                        if (v == null) continue;
                        int position = i - newCapacity;
                        Object first = newTable[position];
                        if (first == null) {
                            newTable[position] = v;
                        } else {
                            if (first.getClass() == HashNode.class) {
                                HashNode node = (HashNode) first;
                                // Walks to the last node so the moved content attaches after this
                                // chain's final value.
                                while ((first = node.next).getClass() == HashNode.class) {
                                    node = (HashNode) first;
                                }
                                // The target's final value is wrapped into a node with its hash,
                                // and the moved slot's content, plain value or whole chain,
                                // becomes its continuation.
                                node.next = new HashNode(first, keyExtractor.apply(first).hashCode(), v);
                            } else {
                                newTable[position] = new HashNode(first, keyExtractor.apply(first).hashCode(), v);
                            }
                            newCollisions++;
                        }
                    }

                    table = newTable;
                    collisions = newCollisions;
                    threshold = (int) (newCapacity * 0.25F);
                }
            }
            // Kind 1 path, the same merge using IntHashNode and the ToIntFunction hash.
            default -> {
                BitmapPool pool = (BitmapPool) storage;
                if (--size < threshold && table.length > pool.length) {
                    final Object[] oldTable = table;
                    final int oldCapacity = oldTable.length;
                    final int newCapacity = oldCapacity >> 1;

                    final Object[] newTable = new Object[newCapacity];
                    int newCollisions = collisions;
                    System.arraycopy(oldTable, 0, newTable, 0, newCapacity);
                    final ToIntFunction<Object> intKeyExtractor = (ToIntFunction<Object>) pool.keyExtractor;

                    for (int i = newCapacity; i < oldCapacity; i++) {
                        Object v = oldTable[i];
                        if (v == null) continue;
                        int position = i - newCapacity;
                        Object first = newTable[position];
                        if (first == null) {
                            newTable[position] = v;
                        } else {
                            if (first.getClass() == IntHashNode.class) {
                                IntHashNode node = (IntHashNode) first;
                                while ((first = node.next).getClass() == IntHashNode.class) {
                                    node = (IntHashNode) first;
                                }
                                node.next = new IntHashNode(first, intKeyExtractor.applyAsInt(first), v);
                            } else {
                                newTable[position] = new IntHashNode(first, intKeyExtractor.applyAsInt(first), v);
                            }
                            newCollisions++;
                        }
                    }
                    table = newTable;
                    collisions = newCollisions;
                    threshold = (int) (newCapacity * 0.25F);
                }
            }
        }
    }

}
