package app.status

import status.StatusLight

/** The publish-failure handler's name for [StatusLight]. */
object DeviceStateStore {
    fun setStatus(status: SyncStatus, detail: String) = StatusLight.update(status, detail)
}
