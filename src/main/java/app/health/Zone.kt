package app.health

/** A renderer shown on screen: released when its layout goes, paused and resumed with the engine. */
interface Zone {
    fun release()

    /** The renderer's current health, as the zone reports it. */
    fun healthStatus(): RendererHealth

    fun onResume() {}

    fun onDetach() {}
}
