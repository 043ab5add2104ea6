/*
 * Keeps a pool whose storage depends on the constructor. The maxPoolSize constructor makes a fixed
 * array that release and acquire use as a stack, with count as its top. Other constructors store a
 * list, an allocator or a function, and the (count, storage) one also copies both values into
 * length and keyExtractor. acquire and release cast storage to an array, so they fail with
 * ClassCastException unless the maxPoolSize constructor was used. hasCapacity casts it to
 * ArrayList instead.
 */
package app.background

import io.netty.buffer.ByteBufAllocator
import java.util.Collections
import java.util.function.ToIntFunction

// Depending on the constructor, storage holds a fixed object array, a list or another object.
class BitmapPool {
    val storage: Any?
    var count: Int = 0

    /** The index spec's minimum capacity and key function, under the names the hash tables read. */
    @JvmField var length: Int = 0
    @JvmField var keyExtractor: Any? = null

    constructor(count: Int, storage: Any?) {
        this.storage = storage
        this.count = count
        // Only this constructor sets length and keyExtractor, so the other constructors leave them
        // at 0 and null.
        length = count
        keyExtractor = storage
    }

    constructor(allocator: ByteBufAllocator) {
        count = 268435460
        storage = allocator
    }

    /**
     * Delegates with count 16, so length becomes 16 and keyExtractor holds the function.
     */
    constructor(function: ToIntFunction<*>) : this(16, function)

    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        // count stays 0, so the pool starts empty and release fills slots upward from index 0.
        storage = arrayOfNulls<Any>(maxPoolSize)
    }

    constructor(kind: Int, flag: Boolean) {
        when (kind) {
            else -> {
                // The when has only an else branch, so every kind gives count 1 and a one-element
                // list holding null.
                count = 1
                storage = Collections.singletonList<Any?>(null)
            }
        }
    }

    constructor(kind: Int, pool: ArrayList<*>) {
        when (kind) {
            6 -> storage = pool
            else -> {
                count = 0
                storage = pool
            }
        }
    }

    fun release(item: Any) {
        @Suppress("UNCHECKED_CAST")
        val pool = storage as Array<Any?>
        // Identity scan over the filled slots, so releasing the same object twice throws
        // IllegalStateException.
        for (i in 0 until count) {
            check(pool[i] !== item) { "Already in the pool!" }
        }

        // When every slot is full, the item is dropped without error.
        if (count < pool.size) {
            pool[count] = item
            count++
        }
    }

    fun acquire(): Any? {
        @Suppress("UNCHECKED_CAST")
        val pool = storage as Array<Any?>
        // Last in, first out. The slot is nulled so the array no longer references the returned
        // object, and an empty pool returns null.
        if (count > 0) {
            count--
            val obj = pool[count]
            pool[count] = null
            return obj
        }
        return null
    }

    fun hasCapacity(): Boolean {
        return count < (storage as ArrayList<*>).size
    }
}
