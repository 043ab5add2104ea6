package status

/** The playback engine's view of the network, for health reports: "online" or "offline". */
class EngineStatus {
    @JvmField
    @Volatile
    var networkState: String = "online"
}
