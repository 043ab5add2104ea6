package app.status

/** The publish-failure handler's name for the device status. */
typealias SyncStatus = status.DeviceStatus
