/*
 * Checks that TakeIterable yields at most its count of elements from an IterableAdapter source. It
 * stops early on an endless generator, ends short on a short source, is empty at zero, and rejects
 * a negative count.
 */
package app.sequence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TakeIterableTest {
    @Test
    fun takeStopsAtItsCountEvenOnAnEndlessSequence() {
        var next = 0
        // any kind above 3 generates elements from a function until it returns null
        val endless = IterableAdapter(4, { ++next })
        assertEquals(listOf(1, 2, 3), TakeIterable(endless, 3).toList())
        // Three calls to the generator mean the take never pulled a fourth element from the
        // endless source.
        assertEquals(3, next)

        assertEquals(listOf('a', 'b'), TakeIterable(IterableAdapter(2, "abc"), 2).toList())
        // A count of 5 over a two-element list yields just those two, with no error.
        assertEquals(listOf(1, 2), TakeIterable(IterableAdapter(3, listOf(1, 2)), 5).toList())
        assertEquals(emptyList<Any>(), TakeIterable(IterableAdapter(3, listOf(1)), 0).toList())
        assertThrows(IllegalArgumentException::class.java) { TakeIterable(endless, -1) }
    }
}
