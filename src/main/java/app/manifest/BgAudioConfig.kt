package app.manifest

/** The manifest's background-music schedule. */
data class BgAudioConfig(val slots: List<BgAudioSlot>)
