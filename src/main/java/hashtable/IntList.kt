package hashtable

/**
 * A read-only list of unboxed [Int] values.
 */
interface IntList {
    val size: Int

    operator fun get(index: Int): Int
}
