/*
 * A Runnable that performs one action on a PlaybackEngine, chosen by kind. Kind 0 applies the
 * manifest. Kind 1 checks for an active engine that has a web zone. Any other value restarts the
 * releaser timeline with this manifest.
 */
package com.jaltevia.signage

import android.util.Log
import app.manifest.DeviceManifest

class TimelineTask(
    private val executor: PlaybackEngine,
    private val manifest: DeviceManifest,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> executor.applyManifest(manifest)
            1 -> {
                val engine = executor.activeEngine
                if (engine != null && engine.webZone != null) {
                    val assets = manifest.assets
                }
            }
            else -> {
                executor.releaser.stop()
                val timeline = executor.releaser
                timeline.stop()
                // The manifest and the playing flag are set before playCurrentItem and
                // scheduleNextCheck are called, in that order.
                timeline.manifest = manifest
                timeline.playing = true
                Log.i("TimelineExecutor", "Timeline started: publishId=${manifest.publishId} windows=${manifest.windows.size}")
                timeline.playCurrentItem()
                timeline.scheduleNextCheck()
            }
        }
    }
}
