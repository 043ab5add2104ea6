/*
 * Runs DeviceCommandService as the app creates it and feeds it commands from the HTTP poll, pushed
 * WebSocket messages, an MQTT broker and direct handleCommand calls. Each test then checks what
 * the command types changed on the device. The MockWebServer dispatcher logs every path, collects
 * acked ids, keeps each opened WebSocket so tests can push on it, and stores screenshot uploads.
 * setUp pairs the device and empties the command queue, and run() waits on command_queue rows
 * until they end as DONE or FAILED. tearDown destroys every started service before the sockets and
 * the server close.
 */
package com.jaltevia.signage

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.audio.AudioSessionHolder
import app.cache.dao.TemplateCache
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.mdm.CommandEntity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Commands from the WebSocket, the poll and MQTT, through the service as the app starts it, and what each type does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class CommandServiceTest {
    private val server = MockWebServer()
    /**
     * Command ids taken from acknowledgement paths, in arrival order, with duplicates kept.
     */
    private val acks = CopyOnWriteArrayList<String>()
    private val paths = CopyOnWriteArrayList<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val screenshots = CopyOnWriteArrayList<JSONObject>()
    /**
     * The first poll gets this maintenance command; the dispatcher then sets it to an empty list
     * from its own thread, hence Volatile.
     */
    @Volatile private var polled = """[{"id":"c-poll","type":"set_maintenance_mode","behavior":"screen","note":"Back soon"}]"""
    /**
     * A getter, so each read returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val png = smallPng()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                paths.add(path)
                return when {
                    path == "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
                    })
                    path.endsWith("/commands") -> MockResponse().setBody(polled).also { polled = "[]" }
                    // For /api/devices/dev-1/commands/c1/ack, dropping the last segment leaves c1
                    // as the last.
                    path.endsWith("/ack") -> MockResponse().also { acks.add(path.split("/").dropLast(1).last()) }
                    path == "/api/devices/dev-1/screenshot" -> MockResponse().also { screenshots.add(JSONObject(request.body.readUtf8())) }
                    // Any .png path is answered with the same image bytes.
                    path.endsWith(".png") -> MockResponse().setBody(okio.Buffer().write(png))
                    // Manifest requests get 204, so no manifest change is ever applied.
                    path.contains("/manifest") -> MockResponse().setResponseCode(204)
                    else -> MockResponse().setBody("{}")
                }
            }
        }
        server.start()
        Constants.BASE_URL = server.url("/").toString().trimEnd('/')
        // HTTP transport unless a test sets another; the MQTT test sets it back in its finally.
        Constants.TRANSPORT = "http"
        DeviceCredentials(app).preferences!!.edit().putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        // The DAO calls suspend, so they run under runBlocking.
        runBlocking { dao().clearAll() }
    }

    /**
     * Every service a test starts, so tearDown can destroy all of them.
     */
    private val services = CopyOnWriteArrayList<ServiceController<DeviceCommandService>>()

    @After
    fun tearDown() {
        // Services go first; idling then runs what their teardown posted to the main looper, and
        // only after that are the sockets and the server closed.
        services.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        sockets.forEach { it.close(1000, null) }
        server.shutdown()
    }

    /**
     * A 15 s limit, since commands pass through real threads and the network.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = com.jaltevia.signage.waitFor(what, timeoutMs = 15_000, done = condition)

    private fun dao() = LuminaDatabase.getInstance(app).commandQueueDao()

    /** The queue row of a command, finished or not (the DAO's reads leave finished ones out). */
    private fun row(id: String): CommandEntity? =
        LuminaDatabase.getInstance(app).openHelper.readableDatabase
            .query("SELECT type, status, attemptCount, maxRetries, isFatal, errorMessage, resultPayload FROM command_queue WHERE serverId = ?", arrayOf(id))
            .use { c ->
                if (!c.moveToFirst()) null
                else CommandEntity(serverId = id, type = c.getString(0), payloadJson = "", status = c.getString(1), attemptCount = c.getInt(2),
                    maxRetries = c.getInt(3), isFatal = c.getInt(4) != 0, errorMessage = c.getString(5), resultPayload = c.getString(6))
            }

    /**
     * Only onCreate runs; the controller is kept in services for tearDown.
     */
    private fun startService(): DeviceCommandService =
        Robolectric.buildService(DeviceCommandService::class.java).create().also { services.add(it) }.get()

    /** Hands [commands] to the service as a push does and waits until each has finished; returns them by id. */
    private fun run(service: DeviceCommandService, vararg commands: String): Map<String, CommandEntity> {
        val list = commands.map { JSONObject(it) }
        // All commands go in one object under commands and run on Dispatchers.IO inside the
        // service's own scope, as a push would.
        service.scope.launch(Dispatchers.IO) { service.handleCommand(JSONObject().put("commands", org.json.JSONArray(list))) }
        val ids = list.map { it.getString("id") }
        // A missing row gives a null status, which is in neither state, so the wait goes on until
        // the row exists and has finished.
        waitFor("commands $ids") { ids.all { row(it)?.status in setOf("DONE", "FAILED") } }
        // Each finished row, read again after the wait.
        return ids.associateWith { row(it)!! }
    }

    /**
     * The failure message names the command type and its stored error.
     */
    private fun assertDone(rows: Map<String, CommandEntity>) =
        rows.values.forEach { assertEquals("${it.type}: ${it.errorMessage}", "DONE", it.status) }

    @Test
    fun polledPushedAndStuckCommandsRunOnceAndAreAckedWhileTheLoopsRun() {
        // A command left EXECUTING by a crash is put back and run at start.
        runBlocking { dao().insert(CommandEntity(serverId = "c-stuck", type = "ping", payloadJson = "{}", status = "EXECUTING", attemptCount = 1)) }
        val plays = LuminaDatabase.getInstance(app).playEventDao()
        // One recorded play, so the heartbeat's proof-of-play upload has something to send and
        // delete.
        runBlocking { plays.insert(PlayEventEntity(deviceId = "dev-1", mediaId = 1, mediaName = "m1", mediaType = "image", playlistId = null, durationMs = 4_000L, playedAt = System.currentTimeMillis())) }
        val service = startService()
        // Both the polled c-poll and the recovered c-stuck must be acknowledged.
        waitFor("the polled and the recovered command") { "c-poll" in acks && "c-stuck" in acks }
        // The maintenance command reaches the overlay as a broadcast that carries its note.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY" && it.getStringExtra("note") == "Back soon" })
        // The heartbeat loop sends at once.
        waitFor("the heartbeat") { paths.any { it.endsWith("/heartbeat") } }
        // The heartbeat loop uploads the recorded plays.
        waitFor("the proof-of-play upload") { "/api/devices/dev-1/proof-of-play/batch" in paths && runBlocking { plays.count() } == 0 }

        // WebSocket push, twice with the same id: runs once.
        waitFor("the socket") { sockets.isNotEmpty() }
        repeat(2) { sockets[0].send("""{"type":"set_volume","id":"c-ws","value":40}""") }
        sockets[0].send("""{"type":"set_date_format","id":"c-date","value":"YYYY-MM-DD"}""")
        waitFor("the pushed commands") { "c-date" in acks && "c-ws" in acks }
        shadowOf(Looper.getMainLooper()).idle()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 40 percent of the stream maximum, truncated by toInt.
        assertEquals((0.4f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(1, acks.count { it == "c-ws" })
        // The duplicate did not count as a second attempt.
        assertEquals(1, row("c-ws")!!.attemptCount)

        // An emergency pushed on the socket shows the override; its deactivation clears it.
        sockets[0].send("""{"type":"emergency_activated","override":{"id":7,"title":"Storm"}}""")
        // The activation carries no command id; the emergency comes from its override object.
        waitFor("the emergency") { EmergencyManager.activeEmergency?.id == 7 }
        sockets[0].send("""{"type":"emergency_deactivated"}""")
        waitFor("the emergency cleared") { EmergencyManager.activeEmergency == null }

        // Unknown type: fatal FAILED, the next command still runs.
        sockets[0].send("""{"type":"warp_drive","id":"c-unk"}""")
        sockets[0].send("""{"type":"clear_template_cache","id":"c-cache"}""")
        // Each pushed message is handled on its own, so the unknown one may run just after the next.
        waitFor("the command after the unknown one") { "c-cache" in acks && row("c-unk")?.status == "FAILED" }
        val unknown = row("c-unk")!!
        assertEquals("FAILED", unknown.status)
        assertTrue(unknown.isFatal)

        // A failing command is retried while attempts remain, then stays FAILED, never acked.
        sockets[0].send("""{"type":"set_volume","id":"c-bad","value":"loud"}""")
        // loud is not a number, so the first run of set_volume fails.
        waitFor("the first failure") { row("c-bad")?.status == "FAILED" }
        // Retries by hand: each pass asks getRetryable, with Long.MAX_VALUE as its argument, for
        // c-bad and runs it again through the service's bus, until no c-bad row comes back.
        while (true) {
            val retry = runBlocking { dao().getRetryable(Long.MAX_VALUE) }.filter { it.serverId == "c-bad" }
            if (retry.isEmpty()) break
            retry.forEach { runBlocking { service.bus.executeCommand(it) } }
        }
        val bad = row("c-bad")!!
        assertEquals("FAILED", bad.status)
        // The loop ended when attempts reached maxRetries.
        assertEquals(bad.maxRetries, bad.attemptCount)
        assertTrue("c-bad" !in acks)

        // Network watchdog: the backend unheard of for a minute while the network is up → reconnect and poll.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as having internet, so the network counts as up.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The poll count before the watchdog acts, to detect a new poll.
        val polls = paths.count { it.endsWith("/commands") }
        // The tag holds the URL the overlay is expected to load again.
        val overlay = android.webkit.WebView(app).apply { tag = "https://ticker.test/a" }
        ZoneDispatcher.overlays["ticker"] = overlay
        // Two minutes without backend contact.
        service.lastBackendContactAt = System.currentTimeMillis() - 120_000
        // Advances the main looper by 15 s so the scheduled checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("the recovery poll") { paths.count { it.endsWith("/commands") } > polls }
        // The overlays' pages are loaded again.
        waitFor("the overlay reloaded") { shadowOf(overlay).lastLoadedUrl == "https://ticker.test/a" }
        // The overlay map is shared state and is emptied for later tests.
        ZoneDispatcher.overlays.clear()
    }

    @Test
    fun mqttCommandRunsAndIsAcked() {
        // Binds port 0 to get a free port, then closes it so the broker can take it.
        val port = ServerSocket(0).use { it.localPort }
        // A plain listener on that port, with anonymous clients allowed and no persistence.
        val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port\nallow_anonymous true\npersistence false\n") }
        // Needs a mosquitto executable on the path; its output goes to a temporary log file.
        val broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("mosquitto", ".log")).start()
        try {
            // Waits until the broker accepts TCP connections.
            waitFor("the broker") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            Constants.TRANSPORT = "mqtt"
            // This machine, under an address the client does not refuse as "localhost".
            Constants.MQTT_HOST = "127.0.0.2"
            Constants.MQTT_PORT = port
            Constants.MQTT_TLS = false
            val service = startService()
            // The service's transport must be connected before anything is published.
            waitFor("the broker link") { service.deviceTransport.isConnected() }
            // A separate MQTT 5 client publishes on the same broker.
            val publisher = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1").serverPort(port).buildBlocking()
            publisher.connect()
            // Published again until it arrives: the device subscribes just after its connect (the id makes it run once).
            waitFor("the mqtt command") {
                // Published with QoS 1 to the device's command topic.
                publisher.publishWith().topic("lumina/devices/dev-1/commands")
                    .payload("""{"type":"mute","id":"c-mqtt"}""".toByteArray()).qos(MqttQos.AT_LEAST_ONCE).send()
                // Gives the delivery time to arrive before acks are checked.
                Thread.sleep(200)
                "c-mqtt" in acks
            }
            // Runs the mute posted to the main looper before the stream is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
            publisher.disconnect()
        } finally {
            // TRANSPORT goes back to http and the broker process is killed, whatever the outcome.
            Constants.TRANSPORT = "http"
            broker.destroy()
            broker.waitFor(5, TimeUnit.SECONDS)
        }
    }

    @Test
    fun displayCommandsReachTheSystemSettings() {
        val service = startService()
        // Permissions for the secure and system settings writes below.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS", "android.permission.WRITE_SETTINGS")
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Made device owner; the time zone is later read back from the device policy manager.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        val brightness = CopyOnWriteArrayList<Any?>()
        @Suppress("UNCHECKED_CAST")
        (ProgressNotifier.listeners as MutableSet<Any>).add({ v: Any? -> brightness.add(v) } as (Any?) -> Unit)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The type may come in a nested command object.
        val rows = run(service,
            """{"id":"d1","type":"set_brightness","value":0.3}""",
            """{"id":"d2","command":{"type":"volume","value":40}}""",
            """{"id":"d3","type":"mute"}""")
        assertDone(rows)
        shadowOf(Looper.getMainLooper()).idle()
        // Brightness 0.3 reaches the listeners as 30.
        assertEquals(listOf<Any?>(30), brightness)
        val volume40 = (0.4f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt()
        assertEquals(volume40, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // Stored for the heartbeat, the web zones and the reconcile loop, which sets a drifted volume back.
        val status = service.deviceStateStore.getStatusSnapshot()
        // Volume 40, brightness 30 and muted, in both the store and the current audio session.
        assertEquals(listOf<Any?>(40, 30, true, true), listOf(status["volume"], status["brightness"], status["isMuted"], AudioSessionHolder.current?.isMuted))
        // A volume drifted to 0 is set back to 40 percent by one reconcile pass.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        StateReconciler.reconcile(app)
        assertEquals(volume40, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertDone(run(service, """{"id":"d4","type":"unmute"}""",
            """{"id":"d5","type":"set_orientation","value":"portrait"}""",
            """{"id":"d6","type":"set_auto_time","value":false}""",
            """{"id":"d7","type":"set_timezone","value":"Europe/Paris"}""",
            """{"id":"d8","type":"set_font_scale","value":1.3}""",
            """{"id":"d9","type":"screen_off"}""", """{"id":"d10","type":"screen_on"}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(service.deviceStateStore.isMuted || AudioSessionHolder.current!!.isMuted)
        // portrait is stored as rotation 1.
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.USER_ROTATION))
        // set_auto_time false writes 0 to AUTO_TIME.
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.AUTO_TIME))
        assertEquals("Europe/Paris", shadowOf(dpm).timeZone)
        assertEquals(1.3f, Settings.System.getFloat(app.contentResolver, Settings.System.FONT_SCALE), 0.001f)
        // MainActivity turns the screen off and on for these actions.
        assertEquals(setOf("com.jaltevia.signage.ACTION_SCREEN_OFF", "com.jaltevia.signage.ACTION_SCREEN_ON"), startedActions().toSet())
    }

    /**
     * generateSequence stops at the first null, so this drains every activity started so far and
     * returns the intents' actions.
     */
    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    /** The device owner's reboot: the process ends inside the call, before the command's dispatch returns. */
    @Implements(DevicePolicyManager::class)
    class RebootingDevicePolicyManager : ShadowDevicePolicyManager() {
        @Implementation
        protected fun reboot(admin: ComponentName): Unit = throw ProcessEnded()
    }

    /**
     * An Error rather than an Exception, so catch blocks for Exception do not stop it on its way
     * out of the reboot call.
     */
    class ProcessEnded : Error()

    @Test
    @Config(shadows = [RebootingDevicePolicyManager::class])
    fun systemCommandsRestartGuardTheKioskAndScheduleThePower() {
        /**
         * The activity is started first, so the kiosk exit dialog has a host.
         */
        val activity = startMainActivity()
        val service = startService()
        /**
         * s2 runs while no device owner is set.
         */
        assertDone(run(service,
            """{"id":"s1","type":"restart_app"}""", """{"id":"s2","type":"reboot"}""",
            """{"id":"s3","type":"set_pin","pin":"246810"}""",
            """{"id":"s4","type":"enable_kiosk"}""", """{"id":"s5","type":"kiosk_off"}""",
            """{"id":"s6","type":"set_power_schedule","schedule":{"onTime":"08:00","offTime":"20:00","activeDays":["1","2","3","4","5"],"timezone":"UTC","enabled":true}}"""))
        /**
         * Runs the posted starts; the actions are then sorted so the check does not depend on the
         * order the commands started activities.
         */
        shadowOf(Looper.getMainLooper()).idle()
        // Not device owner: reboot restarts the app.
        assertEquals(listOf("ACTION_DISABLE_KIOSK", "ACTION_ENABLE_KIOSK", "ACTION_RESTART_APP", "ACTION_RESTART_APP"),
            startedActions().map { it!!.removePrefix("com.jaltevia.signage.") }.sorted())
        // The PIN that set_pin gave opens the kiosk exit dialog.
        var unlocked = false
        KioskManager.showExitPinDialog(activity) { unlocked = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        /**
         * The dialog's only EditText gets the PIN that s3 set.
         */
        dialog.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText("246810")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(unlocked)
        // On and off, weekly, for each of the five days.
        assertEquals(10, shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.size)
        /**
         * set_pin without a pin fails.
         */
        assertEquals("FAILED", run(service, """{"id":"s7","type":"set_pin"}""").getValue("s7").status)
        // Device owner: the device reboots during the command; the stuck-command recovery at the next start does not run it again.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)!!).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        val reboot = CommandEntity(serverId = "s8", type = "reboot", payloadJson = "{}")
        /**
         * Inserted first, so the command has a queue row for the recovery to find.
         */
        runBlocking { dao().insert(reboot) }
        /**
         * executeCommand is called directly, and the throw leaves it in the middle of its
         * dispatch.
         */
        assertTrue(runCatching { runBlocking { service.bus.executeCommand(reboot) } }.exceptionOrNull() is ProcessEnded)
        runBlocking { service.recoverStuckCommands() }
        assertEquals("DONE", row("s8")!!.status)
    }

    @Test
    fun cachePlaybackAndDiagnosticsCommands() {
        val activity = startMainActivity()
        val service = startService()
        val engine = service.playbackEngineV2
        // The engine gets an id and a container shown in the activity, as the playback commands
        // need.
        engine.deviceId = "dev-1"
        engine.container = FrameLayout(activity).also { activity.setContentView(it) }
        // ScreenCaptureService is created before the screenshot command runs.
        Robolectric.buildService(ScreenCaptureService::class.java).create()
        TemplateCache.cacheDir.mkdirs()
        // A file in the template cache, so clear_template_cache can be seen to remove it.
        File(TemplateCache.cacheDir, "t.html").writeText("<html/>")
        // The sync_play start time is a minute ahead, so the tile does not start during the test.
        val rows = run(service,
            """{"id":"p1","type":"clear_cache"}""", """{"id":"p2","type":"clear_template_cache"}""",
            """{"id":"p3","type":"force_refresh"}""", """{"id":"p4","type":"prefetch"}""",
            """{"id":"p5","type":"reload_playlist"}""", """{"id":"p6","type":"refresh_playlist"}""",
            """{"id":"p7","type":"load_template"}""", """{"id":"p8","type":"play_content"}""", """{"id":"p9","type":"refresh"}""",
            """{"id":"p10","type":"sync_play","wallId":"wall-1","tileUrl":"${server.url("/tile.mp4")}","startAtUnixMs":${System.currentTimeMillis() + 60_000}}""",
            """{"id":"g1","type":"ping"}""", """{"id":"g2","type":"get_logs"}""", """{"id":"g3","type":"screenshot"}""")
        assertDone(rows)
        assertTrue(TemplateCache.cacheDir.listFiles().isNullOrEmpty())
        // One of the refresh commands leads to a request for the active manifest.
        waitFor("the manifest poll") { paths.any { it == "/api/device/dev-1/manifest/active" } }
        // sync_play records the wall id, and sync_stop clears it.
        assertEquals("wall-1", service.deviceStateStore.currentWallId)
        assertDone(run(service, """{"id":"p11","type":"sync_stop"}"""))
        assertNull(service.deviceStateStore.currentWallId)
        // The ping result stored on the row holds a pong entry.
        assertTrue(JSONObject(rows.getValue("g1").resultPayload!!).has("pong"))
        // get_logs posts to the logs route.
        assertTrue(paths.contains("/api/devices/dev-1/logs"))
        // The screenshot upload carries a non-empty image field.
        assertTrue(screenshots.single().getString("image").isNotEmpty())
    }

    @Test
    fun playContentShowsItsAssetAndTheWallTileStartsAtItsTimeUntilSyncStop() {
        // No polled command, so maintenance mode does not interfere.
        polled = "[]"
        startMainActivity()
        val service = startService()
        val engine = service.playbackEngineV2
        // The session the engine renders in; its views and players are checked below.
        val render = engine.session()
        // play_content: the payload's asset is shown now, and the timeline goes on after its time.
        assertDone(run(service, """{"id":"pc","type":"play_content","assetId":"a1","url":"${server.url("/a1.png")}","mimeType":"image/png"}"""))
        // Coil's result for the image view names the asset URL from the payload.
        waitFor("the asset") { coil.util.CoilUtils.result(render.views.imageView())?.request?.data == server.url("/a1.png").toString() }
        // An advance is scheduled, so the timeline resumes after the item.
        assertTrue(engine.releaser.advanceRunnable != null)

        // sync_play: the tile is prepared at once, paused and muted, and started at its time.
        val startAt = System.currentTimeMillis() + 1_500
        assertDone(run(service, """{"id":"sp1","type":"sync_play","wallId":"w","tileUrl":"${server.url("/tile.mp4")}","startAtUnixMs":$startAt}"""))
        val wall = render.wallSyncPlayer!!
        // Prepared, but paused and muted until the start time.
        assertFalse(wall.playWhenReady)
        assertEquals(0f, wall.volume)
        waitFor("the start") { wall.playWhenReady }
        // Playback did not begin before startAtUnixMs.
        assertTrue(System.currentTimeMillis() >= startAt)

        // sync_stop before the start: the wall player goes, and the zones held for it play on.
        val items = org.json.JSONArray((1..2).map { JSONObject().put("uri", server.url("/$it.png")).put("mimeType", "image/png").put("duration", 1) })
        render.playNativePlaylistZone("pl", 0, 0, 320, 180, items.toString())
        val zone = render.playlistZones.getValue("pl")
        // A minute ahead, so the stop arrives before the start.
        assertDone(run(service, """{"id":"sp2","type":"sync_play","wallId":"w","tileUrl":"${server.url("/tile.mp4")}","startAtUnixMs":${startAt + 60_000}}"""))
        val held = zone.currentIndex
        // Three seconds would pass through several 1 s items if the zone were not held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(held, zone.currentIndex)
        assertDone(run(service, """{"id":"ss","type":"sync_stop"}"""))
        assertNull(render.wallSyncPlayer)
        // After sync_stop the index moves again.
        com.jaltevia.signage.waitFor("the zones resumed", advanceMs = 100) { zone.currentIndex != held }
    }

    @Test
    fun maintenanceModeIsReappliedAtStartUntilCleared() {
        polled = "[]"
        val activity = startMainActivity()
        val service = startService()
        assertDone(run(service, """{"id":"m1","type":"set_maintenance_mode","behavior":"screen","note":"Back at 5"}"""))
        waitFor("the overlay") { activity.maintenanceView.visibility == View.VISIBLE }
        assertTrue(activity.maintenanceView.text.contains("Back at 5"))
        // Hidden by hand, so the next service start is what shows it again.
        activity.hideMaintenanceOverlay()
        // A restart of the service applies the stored mode again.
        startService()
        waitFor("the overlay again") { activity.maintenanceView.visibility == View.VISIBLE }
        assertTrue(activity.maintenanceView.text.contains("Back at 5"))
        assertDone(run(service, """{"id":"m2","type":"clear_maintenance_mode"}"""))
        waitFor("the overlay hidden") { activity.maintenanceView.visibility == View.GONE }
        // The broadcasts so far, to check that the next start adds none.
        val shows = shadowOf(app).broadcastIntents.count { it.action == "com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY" }
        startService()
        shadowOf(Looper.getMainLooper()).idle()
        // After clear_maintenance_mode, a start sends no show broadcast.
        assertEquals(shows, shadowOf(app).broadcastIntents.count { it.action == "com.jaltevia.signage.SHOW_MAINTENANCE_OVERLAY" })
    }

    @Test
    fun freezeAndScreenPauseThePlayingZonesUntilMaintenanceIsCleared() {
        polled = "[]"
        val activity = startMainActivity()
        val service = startService()
        val engine = activity.playbackEngine.session()
        val items = org.json.JSONArray((1..2).map { JSONObject().put("uri", server.url("/$it.png")).put("mimeType", "image/png").put("duration", 1) })
        engine.playNativePlaylistZone("pl", 0, 0, 320, 180, items.toString())
        val zone = engine.playlistZones.getValue("pl")
        // Waits until the playlist has advanced once, so it is known to be moving.
        com.jaltevia.signage.waitFor("the playlist playing", advanceMs = 100) { zone.currentIndex == 1 }
        for (behavior in listOf("freeze", "screen")) {
            assertDone(run(service, """{"id":"m-$behavior","type":"set_maintenance_mode","behavior":"$behavior"}"""))
            val frozenAt = zone.currentIndex
            // Five seconds of 1 s items, yet the index stays where the mode froze it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals(behavior, frozenAt, zone.currentIndex)
            // Manifest requests before the clear.
            val polls = paths.count { it.contains("/manifest") }
            assertDone(run(service, """{"id":"c-$behavior","type":"clear_maintenance_mode"}"""))
            com.jaltevia.signage.waitFor("$behavior resumed", advanceMs = 100) { zone.currentIndex != frozenAt }
            // The freeze stopped the manifest polling; the clear starts it again.
            if (behavior == "freeze") waitFor("the manifest polled again") { paths.count { it.contains("/manifest") } > polls }
        }
    }

    @Test
    fun unpairTellsTheBackendWipesTheCredentialsAndOpensPairing() {
        polled = "[]"
        val activity = startMainActivity()
        val service = startService()
        // A single command object, not wrapped under commands.
        service.scope.launch(Dispatchers.IO) { service.handleCommand(JSONObject("""{"id":"u1","type":"unpair"}""")) }
        waitFor("pairing") { shadowOf(app).nextStartedActivity?.component?.className == PairingActivity::class.java.name }
        // The backend was told, with the device's id, before the credentials were wiped.
        assertTrue("/api/devices/dev-1/unpair" in paths)
        // The stored id is gone after the wipe.
        assertNull(CredentialsRepository(app).getDeviceId())
        // MainActivity finishes as pairing opens.
        assertTrue(activity.isFinishing)
    }
}
