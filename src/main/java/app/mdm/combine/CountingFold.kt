/*
 * Folded over a CoroutineContext from zero, counts its elements.
 */
package app.mdm.combine

import kotlin.coroutines.CoroutineContext

internal object CountingFold : (Int, CoroutineContext.Element) -> Int {
    override fun invoke(acc: Int, e: CoroutineContext.Element): Int = acc + 1
}
