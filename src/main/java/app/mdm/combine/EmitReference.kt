/*
 * Function object that passes a value to the collector's emit and suspends until it returns.
 */
package app.mdm.combine

import kotlinx.coroutines.flow.FlowCollector

internal object EmitReference : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        collector.emit(value)
    }
}
