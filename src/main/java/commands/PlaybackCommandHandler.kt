package commands

import app.render.RenderEngine
import com.jaltevia.signage.PlaybackEngine

/**
 * The wall-sync side of playback commands: NetworkHealthLoop.showWallSync prepares the tile player
 * on the render engine that is showing now.
 */
class PlaybackCommandHandler(val controller: Controller) {
    constructor(playbackEngine: PlaybackEngine) : this(Controller(playbackEngine))

    class Controller(val playbackEngine: PlaybackEngine) {
        val engine: RenderEngine? get() = playbackEngine.activeEngine
    }
}
