package app.status

/** The player's last sync status and its detail, as the publish-failure handler sets them. */
object DeviceStateStore {
    @Volatile
    var status: SyncStatus? = null
        private set

    @Volatile
    var detail: String? = null
        private set

    fun setStatus(status: SyncStatus, detail: String) {
        this.detail = detail
        this.status = status
    }
}
