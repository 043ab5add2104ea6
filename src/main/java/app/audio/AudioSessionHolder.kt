package app.audio

/** Holder of the audio session now in use: only what the web zone's volume reads. */
object AudioSessionHolder {
    /** The session now playing; null while none is known. */
    @Volatile
    var current: Session? = null

    class Session(val isMuted: Boolean)
}
