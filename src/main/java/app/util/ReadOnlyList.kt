/*
 * Gives an abstract read-only list value-based equality, hashing and index lookups, with shared
 * helpers that compare and hash any two collections in iteration order.
 */
package app.util

abstract class ReadOnlyList() : AbstractList<Any?>(), List<Any?> {
    // The argument is ignored.
    constructor(variant: Int) : this()

    override fun equals(other: Any?): Boolean { if (other === this) return true; if (other !is List<*>) return false; return listEquals(this, other) }
    override fun hashCode(): Int { return listHashCode(this) }
    override fun indexOf(element: Any?): Int { var i = 0; for (e in iterator()) { if (e == element) return i; i++ }; return -1 }
    /**
     * Walks backward from the end, and after previous() the nextIndex is that element's index,
     * e.g. a match on the last of 3 elements returns 2.
     */
    override fun lastIndexOf(element: Any?): Int { val iterator = listIterator(size); while (iterator.hasPrevious()) { if (iterator.previous() == element) return iterator.nextIndex() }; return -1 }

    companion object {
        private const val maxArraySize = 2147483639

        fun listEquals(list: Collection<*>, other: Collection<*>): Boolean {
            // Checking sizes first keeps the other iterator from running past its end.
            if (list.size != other.size) return false
            val otherIterator = other.iterator()
            for (element in list) {
                if (element != otherIterator.next()) return false
            }
            return true
        }

        fun listHashCode(list: Collection<*>): Int {
            var hash = 1
            // Folds each element in order, with null counted as 0, e.g. [1, 2] gives (31 + 1) * 31
            // + 2 = 994.
            for (element in list) hash = hash * 31 + (element?.hashCode() ?: 0)
            return hash
        }
    }
}
