/*
 * Exposes EmitReference as a static field holding the emit function.
 */
package app.mdm.combine

import kotlinx.coroutines.flow.FlowCollector

internal object EmitFunctions {
    @JvmField
    val EMIT_FUNCTION: suspend (FlowCollector<Any?>, Any?) -> Unit = EmitReference
}
