package app.background

import actionmenu.ActionMenuHost
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.appcompat.widget.Toolbar
import fling.FlingController
import list.SwipeListView
import menu.MenuBuilder
import render.MusicZone
import app.render.NativePlaylistZone
import app.support.TaggedHolder
import task.TaskDispatcher
import task.TaskTracer
import app.zone.WeatherZone
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level

/**
 * One Runnable whose behaviour is picked by kind; target is cast to the type that kind expects, so
 * a mismatched pair throws ClassCastException when run.
 */
class DeferredAction(val kind: Int, val target: Any) : Runnable {

    constructor(task: TaggedHolder, unused: Int) : this(0, task)

    override fun run() {
        when (kind) {
            0 -> (target as TaggedHolder).target
            1 -> {
                val host = target as ActionMenuHost
                val callback = host.windowCallback
                val menu = host.menu

                val builder = menu as? MenuBuilder
                // Updates stay suspended while the menu is cleared and refilled; the finally block
                // resumes them even if a callback throws.
                builder?.suspendUpdates()

                try {
                    menu.clear()
                    // onPreparePanel is skipped when onCreatePanelMenu returns false; if either
                    // returns false the menu is left empty rather than half built.
                    if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) menu.clear()
                } finally {
                    builder?.resumeUpdates()
                }
            }
            2 -> {
                val controller = target as FlingController
                val lv = controller.targetView
                val scroller = controller.scroller

                if (!controller.animating) return
                // On the first frame after a reset, the start time and the delta baseline both
                // become now, and a stopTime of -1 means no stop has been requested.
                if (controller.needsReset) {
                    controller.needsReset = false
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    scroller.startTime = now
                    scroller.stopTime = -1
                    scroller.deltaTime = now
                    scroller.stopValue = 0.5f
                }

                // Frames continue while no stop is set, or until rampDownDuration past stopTime,
                // and only while shouldAnimate() agrees.
                if ((scroller.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.stopTime + scroller.rampDownDuration) && controller.shouldAnimate()) {
                    if (controller.needsCancel) {
                        controller.needsCancel = false
                        val now = SystemClock.uptimeMillis()
                        // A synthetic ACTION_CANCEL is sent once, so the view ends any touch
                        // gesture it is tracking before it is scrolled from code.
                        MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0).apply {
                            lv.onTouchEvent(this)
                            recycle()
                        }
                    }
                    if (scroller.deltaTime == 0L) {
                        throw RuntimeException("Cannot compute scroll delta before calling start()")
                    }
                    val currentTime = AnimationUtils.currentAnimationTimeMillis()
                    val pct = scroller.valueAt(currentTime)
                    val elapsed = currentTime - scroller.deltaTime
                    scroller.deltaTime = currentTime
                    // The factor -4p²+4p is 0 at p=0 and p=1 and peaks at 1 when p=0.5; for
                    // example 16 ms elapsed, p=0.5 and velocity 2 give 32 px. toInt() truncates
                    // toward zero.
                    val y = (elapsed * (-4.0f * pct * pct + pct * 4.0f) * scroller.targetVelocity).toInt()
                    controller.listView.scrollListBy(y)
                    // The action reposts itself every frame; the loop ends only through the else
                    // branch, which clears animating.
                    lv.postOnAnimation(this)
                } else {
                    controller.animating = false
                }
            }
            3 -> {
                val zone = target as MusicZone
                zone.evaluateSchedule()
                // This reposts every 60 s with no stop check, so it repeats until the handler's
                // callbacks are removed.
                zone.handler.postDelayed(this, 60_000)
            }
            4 -> {
                val zone = target as NativePlaylistZone
                // Returning without reposting ends the heartbeat once the zone is released.
                if (zone.released) return
                val now = SystemClock.uptimeMillis()
                // A time of zero or less counts as unset and is logged as "—"; an overdue time
                // logs a negative remainder.
                val advanceRemaining = if (zone.advanceAt > 0L) zone.advanceAt - now else null
                val preloadRemaining = if (zone.preloadAt > 0L) zone.preloadAt - now else null
                Log.d(
                    "NativePlaylistZone",
                    "Zone ${zone.zoneId} heartbeat: idx=${zone.index}/${zone.items.size} advanceIn=${advanceRemaining?.let { "${it}ms" } ?: "—"} preloadIn=${preloadRemaining?.let { "${it}ms" } ?: "—"} preloadedIdx=${zone.preloadedIndex} activeSlot=${zone.activeSlot} musicDucked=${zone.musicDucked}",
                )
                zone.handler.postDelayed(this, 30_000)
            }
            5 -> {
                val list = target as SwipeListView
                list.stateResetRunnable = null
                list.drawableStateChanged()
            }
            6 -> {
                val view = target as SearchAutoComplete
                if (view.j) {
                    (view.context.getSystemService("input_method") as InputMethodManager).showSoftInput(view, 0)
                    // The flag is cleared so one setting of it shows the keyboard only once.
                    view.j = false
                }
            }
            7 -> (target as Toolbar).u()
            8 -> {
                val zone = target as WeatherZone
                if (!zone.stopped) {
                    zone.fetchWeather()
                    // The delay is 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes; setting stopped
                    // ends the chain on the next run.
                    zone.handler.postDelayed(this, 30 * 60 * 1000L)
                }
            }
            else -> {
                // Runs queued tasks until none is left; a failing task hands the loop to a fresh worker.
                val dispatcher = target as TaskDispatcher
                while (true) {
                    // The next task is taken under the dispatcher's lock; null means the queue is
                    // drained and this worker exits.
                    val task = synchronized(dispatcher) { dispatcher.nextTask() } ?: return
                    val queue = task.queue!!
                    val timing = TaskDispatcher.logger.isLoggable(Level.FINE)
                    var start: Long = -1
                    if (timing) {
                        start = System.nanoTime()
                        TaskTracer.log(task, queue, "starting")
                    }

                    try {
                        TaskDispatcher.runTask(dispatcher, task)
                    } catch (e: Throwable) {
                        try {
                            (dispatcher.backend.executor as ThreadPoolExecutor).execute(this)
                            throw e
                        } finally {
                            if (timing) {
                                val elapsed = System.nanoTime() - start
                                TaskTracer.log(task, queue, "failed a run in " + TaskTracer.formatDuration(elapsed))
                            }
                        }
                    }
                    if (timing) {
                        val elapsed = System.nanoTime() - start
                        TaskTracer.log(task, queue, "finished run in ${TaskTracer.formatDuration(elapsed)}")
                    }
                }
            }
        }
    }
}
