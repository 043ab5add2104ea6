package com.jaltevia.signage

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stub.AndroidKeyStoreStub
import stub.DownloadManagerStub
import stub.FusedLocationStub

/**
 * The start of the app under Robolectric, the host here (not a test): Android starts the
 * manifest's Application, then the launcher activity; this host then starts each activity and
 * service the app starts, types the pairing code (property `start.code`) when the pairing screen
 * shows, keeps the main looper going for `start.seconds`, prints the app's log and writes a PNG of
 * the window at the end (`start.png`). The backend is `lumina.baseUrl` (start.sh points it at
 * the stand-in in stubs/backend). The device parts Robolectric lacks come from stubs/device: the
 * keystore and the download manager are installed here, and the log is also written to
 * `start.logcat`, which the logcat stand-in prints to the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App::class, qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DownloadManagerStub::class, FusedLocationStub::class])
class StartApp {
    companion object {
        /** Before the app starts: the device's keystore, and its log going to this terminal and the logcat file. */
        @BeforeClass
        @JvmStatic
        fun device() {
            AndroidKeyStoreStub.install()
            val logcat = System.getProperty("start.logcat")?.takeIf { it.isNotEmpty() }?.let { FileOutputStream(it) }
            ShadowLog.stream = if (logcat == null) System.out else PrintStream(object : OutputStream() {
                override fun write(b: Int) { System.out.write(b); logcat.write(b) }
                override fun write(b: ByteArray, off: Int, len: Int) { System.out.write(b, off, len); logcat.write(b, off, len) }
                override fun flush() = System.out.flush()
            }, true)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val code = System.getProperty("start.code", "")
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "60").toLong() * 1000
        val services = ArrayList<ServiceController<out Service>>()
        println("[start] ${app.javaClass.name} started; backend ${Constants.BASE_URL}")
        var activity: Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var typed = false
        while (System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedActivity?.let { activity = launch(it) }
            shadowOf(app).nextStartedService?.let { intent ->
                println("[start] service ${intent.component!!.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
            }
            val pairing = activity as? PairingActivity
            if (pairing != null && !pairing.isFinishing && code.isNotEmpty() && !typed) {
                typed = true
                println("[start] typing pairing code $code")
                pairing.codeField.setText(code)
                pairing.pairButton.performClick()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val png = File(System.getProperty("start.png", "target/start/screen.png"))
        png.parentFile?.mkdirs()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] ${activity.javaClass.simpleName} shown; window written to ${png.absolutePath}")
        services.forEach { it.destroy() }
    }

    private fun launch(intent: Intent): Activity {
        println("[start] activity ${intent.component!!.className} ${intent.action ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
