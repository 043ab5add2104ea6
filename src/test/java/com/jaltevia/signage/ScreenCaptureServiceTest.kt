/*
 * Checks that a created ScreenCaptureService publishes itself as ScreenCaptureService.instance,
 * and that capture() returns a bitmap the size of the activity's root view.
 */
package com.jaltevia.signage

import android.graphics.Bitmap
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ScreenCaptureServiceTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun captureReturnsABitmapOfTheScreen() {
        val activity = startMainActivity()
        val service = Robolectric.buildService(ScreenCaptureService::class.java).create().get()
        assertSame(service, ScreenCaptureService.instance)

        // The Unconfined dispatcher runs capture on this thread up to its first suspension. Idling
        // the main looper then runs the posted work that resumes it, so getCompleted() can be read
        // without blocking; it would throw if the coroutine were still suspended.
        val shot = CoroutineScope(Dispatchers.Unconfined).async { ScreenCaptureService.instance!!.capture() }
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap: Bitmap = shot.getCompleted()!!
        val root = activity.window.decorView.rootView
        assertEquals(root.width, bitmap.width)
        assertEquals(root.height, bitmap.height)
    }
}
