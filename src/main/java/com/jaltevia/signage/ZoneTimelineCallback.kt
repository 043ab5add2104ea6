/*
 * A callback that takes a zone id, the zone's left, top, width and height, and a local path. Kind
 * 0 posts a ZoneStarter to the zone host's handler. Any other kind calls playNativePlaylistZone
 * directly on the calling thread.
 */
package com.jaltevia.signage

import app.render.RenderEngine
import app.render.ZoneStarter

class ZoneTimelineCallback(
    private val timeline: RenderEngine,
    private val kind: Int,
) : (String, Int, Int, Int, Int, String) -> Unit {
    override fun invoke(zoneId: String, left: Int, top: Int, width: Int, height: Int, localPath: String) {
        when (kind) {
            0 -> {
                val zoneHost = timeline.zoneHost
                zoneHost.handler.post(
                    ZoneStarter(zoneHost, zoneId, left, top, width, height, localPath),
                )
            }
            else -> timeline.playNativePlaylistZone(zoneId, left, top, width, height, localPath)
        }
    }
}
