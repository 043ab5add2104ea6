package app.background

import android.graphics.Bitmap
import cache.CacheEntry
import cache.CacheKey
import io.netty.buffer.ByteBufAllocator
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.function.ToIntFunction

// Depending on the constructor, storage holds a fixed object array, a map of weak bitmap entries, a list or another object.
class BitmapPool {
    val storage: Any?
    var count: Int = 0

    constructor(count: Int, storage: Any?) {
        this.storage = storage
        this.count = count
    }

    constructor(allocator: ByteBufAllocator) {
        count = 268435460
        storage = allocator
    }

    /**
     * A ToIntFunction pool starts with count 16.
     */
    constructor(function: ToIntFunction<*>) : this(16, function)

    /**
     * This backs an array pool used by release() and acquire(); count starts at 0, so the pool
     * begins empty.
     */
    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        storage = arrayOfNulls<Any>(maxPoolSize)
    }

    constructor(kind: Int, flag: Boolean) {
        when (kind) {
            5 -> storage = LinkedHashMap<CacheKey, ArrayList<CacheEntry>>()
            else -> {
                count = 1
                // This form holds a one-element list containing null, with count 1.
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

    /**
     * Releasing the same instance twice throws IllegalStateException; when the array is full, the
     * item is silently dropped.
     */
    fun release(item: Any) {
        @Suppress("UNCHECKED_CAST")
        val pool = storage as Array<Any?>
        for (i in 0 until count) {
            check(pool[i] !== item) { "Already in the pool!" }
        }

        if (count < pool.size) {
            pool[count] = item
            count++
        }
    }

    @Synchronized
    fun put(cacheKey: CacheKey, bitmap: Bitmap, extras: Map<*, *>, size: Int) {
        @Suppress("UNCHECKED_CAST")
        val cache = storage as LinkedHashMap<CacheKey, ArrayList<CacheEntry>>
        val pool2 = cache.getOrPut(cacheKey) { ArrayList() }
        val key = System.identityHashCode(bitmap)
        val entry = CacheEntry(key, WeakReference(bitmap), extras, size)
        // Entries stay ordered by descending size; the same bitmap replaces its old entry.
        var i = 0
        while (true) {
            if (i >= pool2.size) {
                pool2.add(entry)
                break
            }
            val tag = pool2[i]
            // Example: with sizes [300, 200, 100], inserting 150 skips the first two entries and
            // lands at index 2.
            if (size < tag.size) {
                i++
                continue
            }
            if (tag.identityHash == key && tag.bitmapRef.get() === bitmap) {
                pool2[i] = entry
            } else {
                pool2.add(i, entry)
            }
            break
        }

        // count is compared before it is incremented and evictCleared() resets it to 0, so the
        // sweep runs on every 11th put.
        if (count++ >= 10) evictCleared()
    }

    fun evictCleared() {
        count = 0
        @Suppress("UNCHECKED_CAST")
        val iter = (storage as LinkedHashMap<CacheKey, ArrayList<CacheEntry>>).values.iterator()
        while (iter.hasNext()) {
            val entries = iter.next()
            // A list with zero or one entry is removed whole when it is empty or its only bitmap
            // has been collected.
            if (entries.size <= 1) {
                val el = entries.firstOrNull()
                if (el?.bitmapRef?.get() == null) {
                    iter.remove()
                }
                continue
            }
            val originalSize = entries.size
            var removed = 0
            for (cur in 0 until originalSize) {
                // Each removal shifts later entries left, so idx subtracts removed; with [a, x, b]
                // where x is cleared, cur 2 reads index 1, which is b.
                val idx = cur - removed
                if (entries[idx].bitmapRef.get() == null) {
                    entries.removeAt(idx)
                    removed++
                }
            }
            if (entries.isEmpty()) {
                iter.remove()
            }
        }
    }

    /**
     * The pool hands out the last released item first (LIFO) and returns null when empty; the slot
     * is nulled so the pool no longer references the object.
     */
    fun acquire(): Any? {
        @Suppress("UNCHECKED_CAST")
        val pool = storage as Array<Any?>
        if (count > 0) {
            count--
            val obj = pool[count]
            pool[count] = null
            return obj
        }
        return null
    }

    fun hasCapacity(): Boolean {
        // This works only for list-backed instances; any other storage throws ClassCastException.
        return count < (storage as ArrayList<*>).size
    }
}
