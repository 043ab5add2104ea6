/*
 * Copies the foreground Activity's window into a new ARGB_8888 bitmap with PixelCopy and hands the
 * result to a suspended coroutine continuation. The capture can fail early: there is no live
 * Activity, the root view has zero size, or the request throws. In each of these cases the
 * continuation is resumed at once with TaggedHolder.captureScreen's result. Otherwise
 * PixelCopyListener gets the bitmap, continuation and holder, and the copy callback arrives on the
 * service's mainHandler. A cancellation handler then passes the bitmap to BitmapRecycler. The when
 * in run has only an else branch, so every kind takes this capture path.
 */
package app.background

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.PixelCopy
import com.jaltevia.signage.App
import com.jaltevia.signage.BitmapRecycler
import com.jaltevia.signage.PixelCopyListener
import com.jaltevia.signage.ScreenCaptureService
import kotlinx.coroutines.CancellableContinuation as Continuation
import kotlin.coroutines.resume
import app.support.TaggedHolder

/**
 * Kind 1 captures the current window with PixelCopy (kind 0, a library reply task, is not kept).
 */
class ScreenCaptureTask : Runnable {

    val kind: Int
    /**
     * For kind 1, target is the continuation, command is the holder, and taskObject is the
     * service.
     */
    var target: Any? = null
    var command: Any? = null
    var taskObject: Any? = null

    // Kind 0: the caller fills in target, command and taskObject before running.
    constructor() {
        kind = 0
    }

    /**
     * The third argument is the service itself, whose mainHandler field later receives the
     * PixelCopy callback.
     */
    constructor(task: Continuation<Any?>, callback: TaggedHolder, mainHandler: ScreenCaptureService) {
        kind = 1
        target = task
        command = callback
        taskObject = mainHandler
    }

    override fun run() {
        when (kind) {
            else -> {
                val ctx = App.appContext
                // The reference can be null or cleared, which gives a null Activity and the
                // fallback path.
                val activity = App.currentActivityRef?.get() as Activity?

                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    // Each fallback resumes the continuation once with captureScreen's result and
                    // returns before any bitmap is allocated.
                    Log.e(
                        "ScreenCaptureService",
                        "PixelCopy: no foreground Activity — falling back to DrawBitmap",
                    )
                    (target as Continuation<Any?>).resume(
                        TaggedHolder.captureScreen(command as TaggedHolder),
                    )
                    return
                }

                val window = activity.window
                val root = window.decorView.rootView
                // Bitmap.createBitmap rejects a zero width or height, so this case is caught
                // before allocation.
                if (root.width == 0 || root.height == 0) {
                    Log.w(
                        "ScreenCaptureService",
                        "PixelCopy: root view has zero dimensions — falling back",
                    )
                    (target as Continuation<Any?>).resume(
                        TaggedHolder.captureScreen(command as TaggedHolder),
                    )
                    return
                }

                // The bitmap matches the root view's pixel size, so PixelCopy fills it exactly.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                // On success a cancellation handler is registered after the request, so cancelling
                // the coroutine before the copy completes passes the bitmap to BitmapRecycler.
                try {
                    PixelCopy.request(
                        window,
                        bitmap,
                        PixelCopyListener(
                            bitmap,
                            target as Continuation<Any?>,
                            command as TaggedHolder,
                        ),
                        (taskObject as ScreenCaptureService).mainHandler,
                    )
                } catch (e: Exception) {
                    Log.e(
                        "ScreenCaptureService",
                        "PixelCopy.request() threw: ${e.message}",
                        e,
                    )
                    // The bitmap is recycled here because no cancellation handler will ever be
                    // bound to it.
                    bitmap.recycle()
                    (target as Continuation<Any?>).resume(
                        TaggedHolder.captureScreen(command as TaggedHolder),
                    )
                    // Resumed already: no recycler is bound to the freed bitmap.
                    return
                }
                (target as Continuation<Any?>).invokeOnCancellation(
                    { BitmapRecycler(bitmap).invoke(it) },
                )
            }
        }
    }
}
