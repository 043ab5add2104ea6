package hashtable

import com.hivemq.client.internal.util.Checks

/**
 * An immutable [IntList] with a single element, held as an unboxed [Int] value.
 */
internal class SingletonIntList(
    private val value: Int
) : IntList {

    override val size: Int get() = 1

    override operator fun get(index: Int): Int {
        Checks.index(index, 1)
        return value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any IntList of size one with the same element is equal, not only another
        // SingletonIntList.
        return other is IntList &&
            other.size == 1 &&
            value == other[0]
    }

    /**
     * Uses the usual list hash for one element, 31 * 1 + value, so [5] hashes to 36.
     */
    override fun hashCode(): Int = 31 + value

    override fun toString(): String = "[$value]"
}
