package com.jaltevia.signage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.device.CommandBus
import app.mdm.combine.enqueueCommands
import heartbeat.HeartbeatManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogManager
import logging.LogUploader
import org.json.JSONArray
import org.json.JSONObject
import transport.DeviceTransport

/** ConnectivityCallback's offline task: ServiceActionRunnable kind 2 marks the engine offline. */
typealias CommandServiceTask = ServiceActionRunnable

/**
 * The foreground service that receives the backend's commands: it starts the chosen transport
 * (WebSocket or MQTT), polls GET /api/devices/{id}/commands, queues and runs what arrives through
 * the command bus, and keeps the link healthy (network callback, watchdog, state reconcile,
 * heartbeat loop). Commands left EXECUTING by a crash are put back to PENDING at start.
 */
class DeviceCommandService : HiltDeviceCommandServiceBase() {
    lateinit var deviceStateStore: DeviceStateStore
    lateinit var bus: CommandBus
    lateinit var wsConnection: WebSocketConnection
    lateinit var deviceTransport: DeviceTransport
    lateinit var logUploader: LogUploader
    lateinit var logManager: LogManager
    lateinit var credentials: DeviceCredentials
    lateinit var emergencyManagerObj: EmergencyManager
    lateinit var watchdog: DeviceHealthWatchdog
    lateinit var proofOfPlayRepo: ProofOfPlayRepository
    lateinit var playbackEngineV2: PlaybackEngineV2
    var heartbeatManager: HeartbeatManager? = null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** When the backend was last reached (a push, a poll with the transport up); 0 = never. */
    @Volatile var lastBackendContactAt = 0L

    @Volatile var wasOffline = false

    private val loops = NetworkHealthLoop()
    private var networkCallback: ConnectivityCallback? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        startCommandChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) }
        deviceTransport.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Remote commands", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Signage player")
            .setContentText("Connected to the backend")
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /** Wires the callbacks, starts the transport and the loops. */
    internal fun startCommandChannels() {
        DeviceHealthWatchdog.socket = wsConnection
        DeviceHealthWatchdog.engine = playbackEngineV2
        DeviceHealthWatchdog.appContext = applicationContext
        bus.logUploader = logUploader
        bus.reapplyMaintenance()

        wsConnection.onCommand = CommandCallback(0, this)
        wsConnection.onOrientationLock = CommandHandler(this, 1)
        wsConnection.onEmergencyActivated = CommandHandler(this, 0)
        wsConnection.onEmergencyDeactivated = TransportConnectedAction(this, 1)
        wsConnection.onRefreshManifest = TransportConnectedAction(this, 0)

        deviceTransport.setMessageListener(CommandHandler(this, 0))
        deviceTransport.setStatusListener(RendererRouteFunction(this))
        deviceTransport.setOnConnected(TransportConnectedAction(this, 2))
        deviceTransport.connect(scope)

        networkCallback = ConnectivityCallback(0, this).also {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(it)
        }

        scope.launch(Dispatchers.IO) {
            recoverStuckCommands()
            while (isActive) {
                pollOnce()
                delay(POLL_INTERVAL_MS)
            }
        }
        scope.launch { loops.networkWatchdog(this@DeviceCommandService) }
        scope.launch { loops.deviceHealthWatchdog(credentials.getDeviceId() ?: "") }
        StateReconciler.desiredState = deviceStateStore
        scope.launch { loops.reconcileLoop(applicationContext) }
        // Proof of play goes up at each heartbeat, not only in the 15-minute worker, so the uploads keep pace with the plays.
        loops.afterHeartbeat = { proofOfPlayRepo.sync(this) }
        heartbeatManager?.let { manager -> scope.launch(Dispatchers.IO) { loops.heartbeatLoop(manager) } }
    }

    /** Commands left EXECUTING when the process died go back to PENDING, to run again. */
    suspend fun recoverStuckCommands() {
        val stuck = bus.queueDao().getStuckExecuting()
        if (stuck.isEmpty()) return
        bus.queueDao().resetStuckExecuting()
        Log.w(TAG, "Recovered ${stuck.size} stuck command(s): ${stuck.map { it.serverId }}")
    }

    /** A command pushed on the WebSocket or published on MQTT. */
    suspend fun handleCommand(message: JSONObject) {
        lastBackendContactAt = System.currentTimeMillis()
        loops.pushHandler(this, message)
    }

    /** Fetches the queued commands, enqueues them and runs everything pending. */
    @Suppress("UNCHECKED_CAST")
    suspend fun pollOnce() {
        val deviceId = credentials.getDeviceId() ?: return
        val deviceKey = credentials.getDeviceKey() ?: return
        val commands = withContext(Dispatchers.IO,
            FetchCommandsCoroutine(Constants.BASE_URL, deviceId, deviceKey, null) as suspend CoroutineScope.() -> JSONArray)
        if (deviceTransport.isConnected()) lastBackendContactAt = System.currentTimeMillis()
        val list = List(commands.length()) { commands.optJSONObject(it) }.filterNotNull()
        bus.enqueueCommands(list, source = "poll")
        bus.processPending()
    }

    /** Reconnects the transport and polls at once, e.g. after the network came back. */
    fun triggerRecovery(reason: String) {
        Log.i(TAG, "Recovery triggered ($reason)")
        wasOffline = false
        scope.launch(Dispatchers.IO) {
            deviceTransport.disconnect()
            deviceTransport.connect(scope)
            pollOnce()
        }
        mainHandler.post(ServiceActionRunnable(this, 3))
    }

    /** One heartbeat now (ServiceActionRunnable kind 1). */
    suspend fun sendHeartbeat(a: Any?, b: Any?): Any? {
        val manager = heartbeatManager ?: return null
        manager.sendHeartbeat()
        return null
    }

    companion object {
        private const val TAG = "DeviceCommandService"
        private const val CHANNEL = "lumina_commands"
        private const val NOTIFICATION_ID = 4201
        /** The poll runs beside the push channels, so a missed push is picked up within this time. */
        private const val POLL_INTERVAL_MS = 30_000L

        @JvmStatic
        fun pollCommands(service: DeviceCommandService) {
            service.scope.launch(Dispatchers.IO) { service.pollOnce() }
        }

        @JvmStatic
        fun sendHeartbeat(service: DeviceCommandService) {
            service.scope.launch(Dispatchers.IO) { service.sendHeartbeat(null, null) }
        }
    }
}
