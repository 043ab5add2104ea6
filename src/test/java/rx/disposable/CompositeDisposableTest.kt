/*
 * Checks CompositeDisposable for both storage kinds. Members taken out by delete or remove end up
 * treated differently on dispose, a second dispose does nothing more, and an add after disposal is
 * refused and disposes the added item at once.
 */
package rx.disposable

import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompositeDisposableTest {
    private class Counting : Disposable {
        var count = 0
        override fun dispose() { count++ }
        override fun isDisposed() = count > 0
    }

    @Test
    fun compositeIsDisposedOnceWithAllItsMembersAndRefusesLaterOnes() {
        // kind 0 keeps its members in a list, any other kind in an OpenHashSet
        for (kind in listOf(0, 1)) {
            val composite = CompositeDisposable(kind)
            val members = List(20) { Counting() }
            members.forEach { assertTrue(composite.add(it)) }
            // Per the counts checked below, members[3] ends up disposed once and members[4] never;
            // a second remove of the same member returns false.
            assertTrue(composite.delete(members[3]))
            assertTrue(composite.remove(members[4]))
            assertFalse(composite.remove(members[4]))

            composite.dispose()
            composite.dispose()

            assertTrue(composite.isDisposed)
            // Two dispose calls still leave every other member with a count of exactly 1.
            members.forEachIndexed { i, m -> assertEquals("kind $kind member $i", if (i == 4) 0 else 1, m.count) }
            val late = Counting()
            assertFalse(composite.add(late))
            // The refused member is disposed at once instead of being dropped silently.
            assertEquals(1, late.count)
        }
    }
}
