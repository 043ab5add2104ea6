package s5

import status.DeviceStatus
import status.StatusLight

/** The publish sync's name for the device status. */
typealias PlayerState = DeviceStatus

/** PublishSyncJob's name for [StatusLight]. */
object StatusReporter {
    fun report(state: PlayerState, message: String) = StatusLight.update(state, message)
}
