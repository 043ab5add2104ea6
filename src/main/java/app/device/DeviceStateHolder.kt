package app.device

import status.DeviceStatus
import status.StatusLight

/** The health agent's name for the device status. */
typealias DeviceState = DeviceStatus

/** The health agent's name for [StatusLight]. */
object DeviceStateHolder {
    val state get() = StatusLight.state
}
