/*
 * Holds shared empty-array constants and two binary searches over the first n elements of a sorted
 * long or int array. Each search returns the index of a match or, when there is none, the bitwise
 * inverse of the insertion point.
 */
package app.arrays

object ArrayUtils {

    val EMPTY_INTS: IntArray = IntArray(0)

    val EMPTY_OBJECTS: Array<Any?> = arrayOfNulls(0)

    val EMPTY_LONGS: LongArray = LongArray(0)

    fun binarySearch(arr: LongArray, n: Int, element: Long): Int {
        var lo = 0
        var hi = n - 1

        while (lo <= hi) {
            // Shifting without sign keeps the midpoint correct even when lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val midVal = arr[mid]

            if (midVal < element) {
                lo = mid + 1
            } else if (midVal > element) {
                hi = mid - 1
            } else {
                return mid
            }
        }

        // Example: searching 5 in [1, 4, 9] ends with lo = 2 and returns -3; calling inv() on the
        // result gives back the insertion point.
        return lo.inv()
    }

    fun binarySearch(n: Int, element: Int, arr: IntArray): Int {
        var lo = 0
        var hi = n - 1

        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = arr[mid]

            if (midVal < element) {
                lo = mid + 1
            } else if (midVal > element) {
                hi = mid - 1
            } else {
                return mid
            }
        }

        return lo.inv()
    }
}
