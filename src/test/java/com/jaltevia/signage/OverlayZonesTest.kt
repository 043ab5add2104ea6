/*
 * Exercises the overlay zones a template asks for through LuminaPlayerBridge.onNativeOverlayZone.
 * The bridge's work runs on the main looper, so each call is followed by idle() before
 * ZoneDispatcher.overlays or the container are read. TemplateBridgeController.container and
 * appContext are set before the first call. OverlayAction(ZoneDispatcher, 0).run() removes every
 * overlay. tearDown runs it as well, so the shared ZoneDispatcher state does not carry into other
 * tests.
 */
package com.jaltevia.signage

import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import render.OverlayAction

/** Overlay zones a template asks for through the "LuminaPlayer" bridge: created, capped, refreshed, destroyed. */
@RunWith(RobolectricTestRunner::class)
class OverlayZonesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val container = FrameLayout(ctx)
    private val bridge = TemplateBridgeController.LuminaPlayerBridge(ctx)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        OverlayAction(ZoneDispatcher, 0).run()
    }

    @Test
    fun overlayZonesAreLaidOutCappedAtFourRefreshedAndDestroyed() {
        TemplateBridgeController.container = container
        TemplateBridgeController.appContext = ctx
        // The arguments are the zone id, then x=100, y=900, width=1720 and height=120. They become
        // the left and top margins and the size of the layout params.
        bridge.onNativeOverlayZone("equiti", 100, 900, 1720, 120, "https://ticker.test/a")
        idle()
        val ticker = ZoneDispatcher.overlays.getValue("equiti")
        assertSame(container, ticker.parent)
        val lp = ticker.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(100, 900, 1720, 120), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals("https://ticker.test/a", shadowOf(ticker).lastLoadedUrl)
        assertTrue(shadowOf(ticker).webViewClient is MuteMediaWebViewClient)

        // The same zone and URL again is a no-op; a new URL recreates the view.
        bridge.onNativeOverlayZone("equiti", 100, 900, 1720, 120, "https://ticker.test/a")
        idle()
        assertSame(ticker, ZoneDispatcher.overlays["equiti"])
        bridge.onNativeOverlayZone("equiti", 100, 900, 1720, 120, "https://ticker.test/b")
        idle()
        val ticker2: WebView = ZoneDispatcher.overlays.getValue("equiti")
        assertNotSame(ticker, ticker2)
        // The replaced view is removed, so the container still holds a single overlay.
        assertEquals(1, container.childCount)

        // At most four overlays; a fifth is refused.
        for (i in 1..4) bridge.onNativeOverlayZone("z$i", 0, 0, 10, 10, "https://o.test/$i")
        idle()
        assertEquals(4, ZoneDispatcher.overlays.size)
        assertTrue("z4" !in ZoneDispatcher.overlays)

        // "equiti" reloads every 300 s, while it stays in the map.
        ticker2.loadUrl("about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300))
        assertEquals("https://ticker.test/b", shadowOf(ticker2).lastLoadedUrl)

        // A template change destroys them all.
        OverlayAction(ZoneDispatcher, 0).run()
        assertEquals(0, ZoneDispatcher.overlays.size)
        assertEquals(0, container.childCount)
    }
}
