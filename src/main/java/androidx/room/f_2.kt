package androidx.room

import app.render.RenderEngine

/** The media zone's "item shown" action: hands the item's duration to the caller's [onStarted]. */
class f_2(private val engine: RenderEngine, private val onStarted: ((Any?) -> Unit)?) : (Long) -> Unit {
    override fun invoke(durationSec: Long) {
        onStarted?.invoke(durationSec)
    }
}
