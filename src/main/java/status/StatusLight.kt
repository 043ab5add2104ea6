package status

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the current [DeviceStatus]; the engine and the publish sync set it, the heartbeat reads it. */
object StatusLight {
    private val _state = MutableStateFlow(DeviceStatus.IDLE)
    val state: StateFlow<DeviceStatus> = _state

    fun update(status: DeviceStatus, reason: String) {
        if (_state.value != status) Log.i("StatusLight", "${_state.value} → $status ($reason)")
        _state.value = status
    }
}
