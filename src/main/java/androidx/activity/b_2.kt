package androidx.activity

import actions.ScheduledAction
import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.util.Log
import android.webkit.WebView
import android.widget.ImageView
import androidx.fragment.app.i0_2
import androidx.lifecycle.p0_2
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.video.CompositingVideoSinkProvider
import androidx.room.RoomTrackingLiveData
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import buffers.ResultUtils
import com.jaltevia.signage.ConnectionState
import com.jaltevia.signage.MainActivity
import com.jaltevia.signage.WebSocketConnection
import app.device.CacheCommandHandler
import app.device.CommandBus
import app.device.PlaybackHandler
import dispatch.Dispatcher
import emoji.FontMetadataLoader
import logging.LogFormat
import metadata.EmojiMetadata
import recreation.RecreateCallbacks
import recreation.RecreateSupport
import app.render.TimelineExecutor
import app.render.ZoneRenderEngine
import requests.PendingRequest
import runnables.PairRunnable
import signals.Signal
import tasks.RebuildTask
import trace.TraceConfig
import typeface.TypefaceFactory
import ui.UiTarget
import app.util.Defaults
import app.util.SignageUtils
import app.health.Zone
import java.io.File

/**
 * Runnable that performs one of several small deferred actions on [f], chosen by [e].
 */
public class b_2(@JvmField public val e: Int, @JvmField public val f: Any?) : java.lang.Runnable {

    /**
     * Selects action 11, with the request as target.
     */
    constructor(dispatcher: Dispatcher, request: PendingRequest) : this(11, request)

    /**
     * Selects action 12, with the dispatcher as target.
     */
    constructor(dispatcher: Dispatcher, signal: Signal) : this(12, dispatcher)

    override fun run() {
        when (e) {
            0 -> { ((f as i0_2).invalidateMenu()) }
            1 -> {
                val s = f as m_2
                // The action is cleared after running, so a repeated run of this runnable does
                // nothing.
                s.f?.run()
                s.f = null
            }
            2 -> { p_2.a((f as p_2)) }
            3 -> {
                val owner = f as p0_2
                val registry = owner.j
                // ON_PAUSE is sent only while owner.f is zero, and it sets owner.g.
                if (owner.f == 0) {
                    owner.g = true
                    registry.f(androidx.lifecycle.p_2.ON_PAUSE)
                }
                // ON_STOP needs owner.g, which the branch above sets, so stop is never sent before
                // pause has been.
                if (owner.e == 0 && owner.g) {
                    registry.f(androidx.lifecycle.p_2.ON_STOP)
                    owner.h = true
                }
            }
            4 -> { DefaultAnalyticsCollector.Q((f as DefaultAnalyticsCollector)) }
            5 -> { PreloadMediaSource.b((f as PreloadMediaSource)) }
            6 -> { CompositingVideoSinkProvider.c((f as CompositingVideoSinkProvider)) }
            7 -> { androidx.room.`RoomTrackingLiveData$observer$1`.a((f as RoomTrackingLiveData)) }
            8 -> { CoroutineWorker.a((f as CoroutineWorker)) }
            9 -> { MainActivity.hideMaintenanceView((f as MainActivity)) }
            10 -> {
                val connection = f as WebSocketConnection
                // Checked when this runs, so a connection that dropped earlier keeps its attempt
                // count.
                if (connection.state == ConnectionState.CONNECTED) {
                    connection.reconnectAttempts.set(0L)
                    Log.d("WsConnection", "WS stable — backoff counter reset")
                }
            }
            11 -> {
                val payload = (f as PendingRequest).payload
                throw NullPointerException()
            }
            12 -> { ((f as Dispatcher).javaClass)
                throw NullPointerException()
            }
            13 -> { ConstraintTrackingWorker.b((f as ConstraintTrackingWorker)) }
            14 -> { ConstraintTrackingWorker.a((f as RebuildTask)) }
            15 -> {
                // Loads the font, builds the emoji metadata and reports the outcome to the callback
                val loader = f as FontMetadataLoader
                val lock = loader.lock
                synchronized(lock) {
                    // With no callback there is nobody to report to, so the font work is skipped.
                    if (loader.callback == null) return
                }
                var failure: Throwable? = null
                try {
                    val fontInfo = loader.fetchFontInfo()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        val resultLock = loader.lock
                        synchronized(resultLock) { }
                    }
                    if (resultCode == 0) {
                        val metadata = try {
                            val traceLevel = TraceConfig.level
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                            val helper = loader.helper
                            val context = loader.context
                            helper.javaClass
                            val fonts = arrayOf(fontInfo)
                            val factory = TypefaceFactory.impl
                            SignageUtils.beginTrace("TypefaceCompat.createFromFontInfo")
                            val typeface: Typeface? = try {
                                TypefaceFactory.impl.createFromFontInfo(context, fonts, 0)
                            } finally {
                                Trace.endSection()
                            }
                            val buffer = ResultUtils.mapFile(loader.context, fontInfo.location)
                            // A missing file buffer or typeface becomes a failure reported through
                            // onFailed.
                            if (buffer == null || typeface == null) throw java.lang.RuntimeException("Unable to open file.")
                            val repo = try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                                EmojiMetadata(typeface, SignageUtils.readMetadataRepo(buffer))
                            } catch (createError: Throwable) {
                                val createTraceLevel = TraceConfig.level
                                Trace.endSection()
                                throw createError
                            }
                            Trace.endSection()
                            repo
                        } catch (buildError: Throwable) {
                            val buildTraceLevel = TraceConfig.level
                            Trace.endSection()
                            throw buildError
                        }
                        Trace.endSection()
                        val loadedLock = loader.lock
                        synchronized(loadedLock) {
                            // The callback is called under the lock, so it cannot be swapped or
                            // cleared mid-call.
                            loader.callback?.onLoaded(metadata)
                        }
                        // cleanUp runs after both success and failure, and the early return keeps
                        // onFailed from also firing.
                        loader.cleanUp()
                        return
                    } else throw java.lang.RuntimeException("fetchFonts result is not OK. ($resultCode)")
                } catch (error: Throwable) {
                    failure = error
                }
                val failedLock = loader.lock
                synchronized(failedLock) {
                    loader.callback?.onFailed(failure)
                }
                loader.cleanUp()
            }
            // Alpha goes back to 1 after hiding, so the next show is not left at a faded value.
            16 -> { ((f as ImageView)).setVisibility(android.view.View.GONE)
                 ((f as ImageView)).setAlpha(1.0f)
            }
            17 -> { ((f as c_2)).invoke() }
            18 -> {
                val executor = f as TimelineExecutor
                // A tick that arrives after playback stopped does not advance the timeline.
                if (executor.playing) executor.advance()
            }
            19 -> {
                val webView = (f as ZoneRenderEngine).zones as WebView?
                if (webView != null) {
                    // Only media that is paused and not ended is restarted; a failing play() is
                    // caught per element so the rest still run.
                    webView.evaluateJavascript("""(function() {
    document.querySelectorAll('video,audio').forEach(function(el) {
        if (el.paused && !el.ended) {
            try { el.play(); } catch(e) {}
        }
    });
})();""", null)
                }
            }
            // The window flag and per-element flag stop listeners being attached twice when this
            // script is injected again.
            20 -> { ((f as WebView)).evaluateJavascript("""(function() {
    if (window.__luminaVideoHooked) return;
    window.__luminaVideoHooked = true;
    function hookVideo(v) {
        if (v.__luminaHooked) return;
        v.__luminaHooked = true;
        v.addEventListener('playing', function() {
            var isSilent = v.getAttribute('data-lumina-silent') === 'true';
            if (!isSilent) {
                try { LuminaPlayer.onVideoPlaying(); } catch(e) {}
            }
        });
        v.addEventListener('pause',  function() {
            try { LuminaPlayer.onVideoPaused(); } catch(e) {}
        });
        v.addEventListener('ended',  function() {
            try { LuminaPlayer.onVideoPaused(); } catch(e) {}
        });
    }
    document.querySelectorAll('video').forEach(hookVideo);
    new MutationObserver(function(ms) {
        ms.forEach(function(m) {
            m.addedNodes.forEach(function(n) {
                if (n.tagName === 'VIDEO') hookVideo(n);
                if (n.querySelectorAll) n.querySelectorAll('video').forEach(hookVideo);
            });
        });
    }).observe(document.body, { childList: true, subtree: true });
})();""", null)
            }
            21 -> {
                val engine = f as ZoneRenderEngine
                val zones = engine.zones as LinkedHashMap<*, *>
                // Each zone is released before the map is cleared, because clearing first would
                // drop the references.
                for (entry in zones.values) {
                    (entry as Zone).release()
                }
                zones.clear()
                engine.extras = Defaults.EMPTY
                Log.i("ZoneRenderEngine", "ZoneRenderEngine: all zones released")
            }
            22 -> { ((f as ScheduledAction)).perform() }
            23 -> {
                val engine = (f as CacheCommandHandler).engine
                if (engine != null) {
                    engine.refresh()
                } else {
                    Log.w("CacheCommandHandler", "refresh: engineV2 not set")
                }
            }
            24 -> {
                val bus = f as CommandBus
                try {
                    // Playback is stopped before the reset; a failure is only logged and not
                    // rethrown.
                    bus.playbackEngine.stop(0L)
                    SignageUtils.factoryReset(bus.appContext)
                } catch (error: java.lang.Exception) {
                    LogFormat.log("Unpair/factoryReset failed: ", error.message, "MDMCommandBus")
                }
            }
            25 -> { ((f as File).delete()) }
            26 -> {
                val engine = (f as PlaybackHandler).engine
                if (engine != null) {
                    engine.refresh()
                } else {
                    Log.w("PlaybackHandler", "refresh: engineV2 not set")
                }
            }
            27 -> {
                val activity = f as Activity
                // A finishing activity is left alone instead of being rebuilt.
                if (!activity.isFinishing) {
                    val handler = RecreateSupport.mainHandler
                    val relaunchMethod = RecreateSupport.relaunchMethod
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // Relaunch through reflection; any failure falls back to recreate()
                        var relaunched = false
                        // Below API 28 the reflective relaunch is tried only when a stop method
                        // was found; on API 26 and 27 it also needs the relaunch method.
                        if ((sdkInt != 26 && sdkInt != 27 || relaunchMethod != null) &&
                            (RecreateSupport.stopMethod != null || RecreateSupport.legacyStopMethod != null)
                        ) {
                            try {
                                val token = RecreateSupport.tokenField.get(activity)
                                // A null token or thread skips the reflective path and falls back
                                // to recreate().
                                if (token != null) {
                                    val thread = RecreateSupport.threadField.get(activity)
                                    if (thread != null) {
                                        val application = activity.application
                                        val callbacks = RecreateCallbacks(activity)
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        // Callbacks are registered before the relaunch so they see
                                        // the activity's lifecycle events during it.
                                        handler.post(PairRunnable(callbacks, 6, token))
                                        val useRelaunchMethod = sdkInt == 26 || sdkInt == 27
                                        try {
                                            if (useRelaunchMethod) {
                                                // On API 26 and 27 the relaunch goes through the
                                                // reflective method; other levels below 28 call
                                                // recreate() with the callbacks registered.
                                                relaunchMethod.invoke(thread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // Posted from finally, so this second action is queued
                                            // even when the relaunch throws.
                                            handler.post(PairRunnable(application, 7, callbacks))
                                        }
                                        relaunched = true
                                    }
                                }
                            } catch (error: Throwable) {
                            }
                        }
                        if (!relaunched) {
                            activity.recreate()
                        }
                    }
                }
            }
            else -> { ((f as UiTarget)).javaClass }
        }
    }
}
