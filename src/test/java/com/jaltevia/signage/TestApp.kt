package com.jaltevia.signage

import android.app.Activity
import android.app.Service
import android.security.keystore.KeyGenParameterSpec
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test application: the app with a hand-written stand-in for the Hilt graph (the generated one
 * compiles with issue 12) and an in-memory AndroidKeyStore, which Robolectric lacks.
 */
class TestApp : App(), GeneratedComponentManager<Any> {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeKeyStoreProvider())
        registerActivityLifecycleCallbacks(ActivityTracker())
    }

    override fun generatedComponent(): Any = TestGraph

    /** No background loops here: each test starts what it tests. */
    override fun startBackgroundJobs() {}
}

object TestGraph : GeneratedComponent, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    ActivityRetainedComponentBuilder, ActivityRetainedComponent, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
    ActivityComponentManager.ActivityComponentBuilderEntryPoint, ActivityComponentBuilder, ActivityComponent,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint, ServiceComponentBuilder, ServiceComponent,
    MainActivity_GeneratedInjector, PairingActivity_GeneratedInjector, ScreenCaptureService_GeneratedInjector,
    LocationService_GeneratedInjector, AdminReceiver_GeneratedInjector, BootReceiver_GeneratedInjector,
    DeviceCommandService_GeneratedInjector {
    override fun retainedComponentBuilder() = this
    override fun savedStateHandleHolder(holder: SavedStateHandleHolder) = this
    override fun build() = this
    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = RetainedLifecycleImpl()
    override fun activityComponentBuilder() = this
    override fun activity(activity: Activity) = this
    override fun serviceComponentBuilder() = this
    override fun service(service: Service) = this

    override fun injectMainActivity(mainActivity: MainActivity) {
        mainActivity.emergencyManager = EmergencyManager.INSTANCE
        mainActivity.kioskManagerObj = KioskManager
        mainActivity.credentials = CredentialsRepository(mainActivity.applicationContext)
        mainActivity.deviceStateStore = DeviceSettings(mainActivity.applicationContext)
        mainActivity.playbackEngine = engine(mainActivity.applicationContext)
    }
    override fun injectPairingActivity(pairingActivity: PairingActivity) {}
    override fun injectScreenCaptureService(screenCaptureService: ScreenCaptureService) {
        screenCaptureService.credentials = CredentialsRepository(screenCaptureService.applicationContext)
    }
    override fun injectLocationService(locationService: LocationService) {}
    override fun injectAdminReceiver(adminReceiver: AdminReceiver) {}
    override fun injectBootReceiver(bootReceiver: BootReceiver) {
        bootReceiver.credentials = CredentialsRepository(App.appContext)
    }

    /** As the generated graph builds the service's fields; the transport follows Constants.TRANSPORT. */
    override fun injectDeviceCommandService(service: DeviceCommandService) {
        val ctx = service.applicationContext
        val credentials = CredentialsRepository(ctx)
        val settings = DeviceSettings(ctx)
        val engine = engine(ctx)
        val ws = WebSocketConnection(credentials, settings).also { it.context = ctx }
        service.deviceStateStore = settings
        service.bus = app.device.CommandBus(ctx, credentials, settings, engine)
        service.wsConnection = ws
        service.deviceTransport = if (Constants.TRANSPORT == "mqtt") app.mqtt.MqttDeviceClient(credentials, settings)
            else transport.WsTransportAdapter(ws, credentials, settings)
        service.logManager = logging.LogManager(ctx, settings)
        service.logUploader = logging.LogUploader(ctx, service.logManager, settings, credentials)
        service.credentials = credentials
        service.emergencyManagerObj = EmergencyManager.INSTANCE
        service.watchdog = DeviceHealthWatchdog
        service.proofOfPlayRepo = ProofOfPlayRepository
        service.playbackEngineV2 = engine
        service.heartbeatManager = heartbeat.HeartbeatManager(ctx, credentials, settings)
    }

    private var engine: Pair<Any, PlaybackEngine>? = null

    /** One engine per application, as the graph's singleton. */
    private fun engine(ctx: android.content.Context): PlaybackEngine = engine?.takeIf { it.first === ctx }?.second ?: run {
        val credentials = CredentialsRepository(ctx)
        val settings = DeviceSettings(ctx)
        val store = app.manifest.ManifestStore(ctx)
        val assetIndex = app.download.AssetIndex(ctx)
        PlaybackEngine(ctx, store, app.download.AssetManager(ctx, store, null, null, assetIndex, null, null),
            heartbeat.HeartbeatManager(ctx, credentials, settings), credentials, settings, assetIndex)
    }.also { engine = ctx to it }
}

/** In-memory "AndroidKeyStore": AES keys made by its KeyGenerator, kept by alias. */
class FakeKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "test keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES").apply { init(spec!!.keySize) }.generateKey()
            keys[spec!!.keystoreAlias] = key
            return key
        }
    }

    companion object {
        val keys = HashMap<String, Key>()
    }
}

/** Starts MainActivity as a launch does, with an AppCompat theme (its manifest entry comes with issue 12). */
fun startMainActivity(): MainActivity =
    org.robolectric.Robolectric.buildActivity(MainActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar) }
        .setup().get()
