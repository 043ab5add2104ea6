/*
 * Exercises ChainedHashTable in two forms chosen by constructor. One is given a BitmapPool built
 * from a start size and a key Function; the other a BitmapPool built from a ToIntFunction, plus a
 * byte argument. Both are filled with 300 entries keyed by multiples of 7, enough to grow the
 * table past its starting slot count. Both are then emptied to show the table falls back to that
 * count. The second test checks that clear() and first() keep to the power-of-two slot layout.
 */
package hashtable

import app.background.BitmapPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.function.Function
import java.util.function.ToIntFunction

class ChainedHashTableTest {
    private class Entry(val key: Int)

    @Test
    fun indexAndIntIndexAddFindAndRemoveAcrossResizes() {
        /**
         * The keys run 0, 7, 14, up to 2093, all distinct.
         */
        val entries = List(300) { Entry(it * 7) }

        // Index: keyed through a Function, starting at 4 slots
        val index = ChainedHashTable(BitmapPool(4, Function<Entry, Any> { it.key }))
        entries.forEach { index.add(it) }
        assertEquals(300, index.size)
        assertEquals(true, index.table.size > 4)
        entries.forEach { assertSame(it, index.get(it.key)) }
        /**
         * Key 14 already belongs to the third entry, so add replaces it: the size stays 300 and
         * get returns the new entry.
         */
        val replacement = Entry(14)
        index.add(replacement)
        assertEquals(300, index.size)
        assertSame(replacement, index.get(14))
        entries.forEach { index.remove(it.key) }
        assertEquals(0, index.size)
        assertEquals(4, index.table.size)
        assertNull(index.get(7))

        // IntIndex: keyed through a ToIntFunction, starting at 16 slots
        val intIndex = ChainedHashTable(BitmapPool(ToIntFunction<Entry> { it.key }), 0.toByte())
        /**
         * put returns null for a new key, and the entry it displaced for an existing key, as the
         * next line checks with fresh entries of the same keys.
         */
        entries.forEach { assertNull(intIndex.put(it, false)) }
        assertEquals(300, intIndex.size)
        entries.forEach { assertSame(it, intIndex.put(Entry(it.key), false)) }
        entries.forEach { assertSame(it, intIndex.removeByHash(it.key)) }
        /**
         * A key that was removed once gives null rather than failing.
         */
        assertNull(intIndex.removeByHash(7))
        assertEquals(0, intIndex.size)
        assertEquals(16, intIndex.table.size)
    }

    @Test
    fun clearKeepsAPowerOfTwoTableAndFirstUnwrapsAnIntChain() {
        // A pool of 100 gives 128 slots, and so does clear(): the index mask keeps every entry findable.
        val entries = List(300) { Entry(it * 7) }
        val index = ChainedHashTable(BitmapPool(100, Function<Entry, Any> { it.key }))
        entries.forEach { index.add(it) }
        index.clear()
        assertEquals(128, index.table.size)
        entries.forEach { index.add(it) }
        entries.forEach { assertSame(it, index.get(it.key)) }

        // Keys 0 and 16 share the first of 16 slots, which then holds a chain.
        val intIndex = ChainedHashTable(BitmapPool(ToIntFunction<Entry> { it.key }), 0.toByte())
        val head = Entry(0)
        // With 16 slots, 0 & 15 and 16 & 15 are both 0, and first() returns the entry put first,
        // the head of that chain.
        intIndex.put(head, false)
        intIndex.put(Entry(16), false)
        assertSame(head, intIndex.first())
    }
}
