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
import org.robolectric.android.controller.ActivityController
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
 * service the app starts as a device does (see [launch]; a running service gets onStartCommand), types the pairing code (property `start.code`) when the pairing screen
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
        // The running services by class, and the task's activities (the shown one last).
        val services = LinkedHashMap<String, ServiceController<out Service>>()
        var startId = 0
        println("[start] ${app.javaClass.name} started; backend ${Constants.BASE_URL}")
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var typed = false
        while (System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedActivity?.let { launch(it) }
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                // A start of a running service reaches its onStartCommand, as on a device.
                val running = services[name]
                println("[start] service $name${if (running != null) " (running: onStartCommand)" else ""}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name) as Class<Service>
                services[name] = (running?.withIntent(intent) ?: Robolectric.buildService(type, intent).create()).startCommand(0, ++startId)
            }
            shadowOf(app).nextStoppedService?.let { intent ->
                println("[start] service ${intent.component!!.className} stopped")
                services.remove(intent.component!!.className)?.destroy()
            }
            val activity = task.last().get()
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
        val activity = task.last().get()
        val png = File(System.getProperty("start.png", "target/start/screen.png"))
        png.parentFile?.mkdirs()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] ${activity.javaClass.simpleName} shown; window written to ${png.absolutePath}")
        services.values.forEach { it.destroy() }
    }

    /** The task's activities, the shown one last; each controller follows its activity through recreate(). */
    private val task = ArrayList<ActivityController<out Activity>>()

    /**
     * Starts an activity as a device does: SINGLE_TOP onto the same class shown hands the intent to
     * its onNewIntent; otherwise a new one is created, and then CLEAR_TASK destroys the task's others,
     * as it destroys a finished one.
     */
    private fun launch(intent: Intent) {
        val name = intent.component!!.className
        val top = task.lastOrNull()
        if (top != null && top.get().javaClass.name == name && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            println("[start] activity $name ${intent.action ?: ""} (shown: onNewIntent)")
            top.newIntent(intent)
            return
        }
        println("[start] activity $name ${intent.action ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        task.filter { clearTask || it.get().isFinishing }.forEach {
            println("[start] activity ${it.get().javaClass.name} destroyed")
            it.pause().stop().destroy()
            task.remove(it)
        }
        task += controller
    }
}
