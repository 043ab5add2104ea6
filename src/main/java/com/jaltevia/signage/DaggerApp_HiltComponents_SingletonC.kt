/*
 * Assembles the app's object graph by hand-wiring Hilt component interfaces: one application-wide
 * SingletonCImpl creates each shared service lazily and at most once, and the shorter-lived
 * activity, fragment, view, view-model, retained-activity and service components hold a reference
 * to it and copy its instances into the fields of the classes they inject. Control enters through
 * builder(), then applicationContextModule(), then build(); child components are reached only
 * through the builder methods of their parents. Each shared service sits behind a DoubleCheck
 * around a SwitchingProvider whose integer id picks the construction code. The chosen device
 * transport is decided on first request from Constants.TRANSPORT and Constants.MQTT_HOST.
 */
package com.jaltevia.signage

import android.app.Activity
import android.app.Service
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.jaltevia.signage.cache.LuminaDatabase
import com.jaltevia.signage.network.HttpClientProvider
import com.jaltevia.signage.network.setCredentials
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.builders.ViewComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import dagger.internal.Provider
import app.device.CommandBus
import app.download.AssetCacheHolder
import app.download.AssetIndex
import app.download.AssetManager
import app.download.AssetSource
import app.download.DownloadContext
import heartbeat.HeartbeatManager
import logging.LogManager
import logging.LogUploader
import app.manifest.ManifestStore
import app.mqtt.MqttDeviceClient
import okhttp3.OkHttpClient
import transport.DeviceTransport
import transport.WsTransportAdapter
import worker.LuminaWorkerFactory
import java.util.Locale

/**
 * The private constructor means no instance of this outer class is ever made; it only groups the
 * component classes and exposes builder() as the way in.
 */
class DaggerApp_HiltComponents_SingletonC private constructor() {
  companion object {
    @JvmStatic
    fun builder(): Builder = Builder()
  }

  /**
   * Collects the one required input, the application context module, before the singleton
   * component can exist.
   */
  class Builder {
    private var applicationContextModule: ApplicationContextModule? = null

    /**
     * Preconditions.checkNotNull throws at once on a null module; a second call replaces the first
     * value, and returning this lets the calls chain.
     */
    fun applicationContextModule(applicationContextModule: ApplicationContextModule): Builder {
      Preconditions.checkNotNull(applicationContextModule)
      this.applicationContextModule = applicationContextModule
return this
}

    /**
     * checkBuilderRequirement throws IllegalStateException if applicationContextModule() was never
     * called, so the !! after it cannot fail on a missing module.
     */
    fun build(): App_HiltComponents.SingletonC {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule::class.java)
      return SingletonCImpl(applicationContextModule!!)
}
}

  /**
   * Each builder here follows one pattern: a setter stores the platform object, and build()
   * refuses to run until it has been set, then passes the parent components down so the child can
   * reach singletons.
   */
  class ActivityCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
  ) : App_HiltComponents.ActivityC.Builder {
    private var activity: Activity? = null

    override fun activity(activity: Activity): ActivityCBuilder {
      Preconditions.checkNotNull(activity)
      this.activity = activity
return this
}

    override fun build(): App_HiltComponents.ActivityC {
      Preconditions.checkBuilderRequirement(activity, Activity::class.java)
      // Every call to build() makes a new ActivityCImpl, but all of them share the same
      // singletonCImpl, so injected services are the same objects across activities.
      return ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity!!)
}
}

  /**
   * Injects activities and hands out the view-model factory and the builders for fragment and view
   * components, all bound to this activity's retained component.
   */
  class ActivityCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    activity: Activity,
  ) : App_HiltComponents.ActivityC() {
    /**
     * Holds this so child builders can be given the enclosing activity component by name; it is
     * set before any method can run.
     */
    private val activityCImpl: ActivityCImpl = this

    /**
     * Every field is filled from a singleton provider, so the first activity to be injected may
     * trigger construction of the whole playback chain, and later activities get the same cached
     * objects.
     */
    private fun injectMainActivity2(instance: MainActivity): MainActivity {
      instance.playbackEngine = singletonCImpl.playbackEngineV2Provider.get()
      instance.emergencyManager = singletonCImpl.provideEmergencyManagerProvider.get()
      instance.brightnessDispatcherObj = singletonCImpl.provideBrightnessDispatcherProvider.get()
      instance.kioskManagerObj = singletonCImpl.provideKioskManagerProvider.get()
      instance.credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
      instance.deviceStateStore = singletonCImpl.deviceStateStoreProvider.get()
      return instance
}

    /**
     * PairingActivity only needs the shared DeviceCredentials instance, the same one MainActivity
     * and the services receive.
     */
    private fun injectPairingActivity2(instance: PairingActivity): PairingActivity {
      instance.credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
      return instance
}

    /**
     * The public inject methods delegate to private helpers that return the instance, keeping one
     * place per class where its fields are set.
     */
    override fun injectMainActivity(mainActivity: MainActivity) {
      injectMainActivity2(mainActivity)
}

    override fun injectPairingActivity(pairingActivity: PairingActivity) {
      injectPairingActivity2(pairingActivity)
}

    /**
     * Builds the view-model factory from the key map below together with a fresh ViewModelCBuilder
     * bound to this activity's retained component.
     */
    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(),
        ViewModelCBuilder(singletonCImpl, activityRetainedCImpl))

    override fun getViewModelComponentBuilder(): ViewModelComponentBuilder =
        ViewModelCBuilder(singletonCImpl, activityRetainedCImpl)

    /**
     * An empty key map means this component declares no Hilt-injected view models.
     */
    override fun getViewModelKeys(): Map<Class<*>, Boolean> = ImmutableMap.of()

    /**
     * A new builder is returned on each call, so each fragment or view gets its own child
     * component.
     */
    override fun fragmentComponentBuilder(): FragmentComponentBuilder = FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl)

    override fun viewComponentBuilder(): ViewComponentBuilder = ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl)
}

  class FragmentCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
  ) : App_HiltComponents.FragmentC.Builder {
    private var fragment: Fragment? = null

    override fun fragment(fragment: Fragment): FragmentCBuilder {
      Preconditions.checkNotNull(fragment)
      this.fragment = fragment
return this
}

    override fun build(): App_HiltComponents.FragmentC {
      Preconditions.checkBuilderRequirement(fragment, Fragment::class.java)
      return FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment!!)
}
}

  /**
   * Fragments reuse the activity's view-model factory rather than building their own, so both
   * levels see the same empty set of injected view models.
   */
  class FragmentCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
    fragment: Fragment,
  ) : App_HiltComponents.FragmentC() {
    private val fragmentCImpl: FragmentCImpl = this

    override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory =
        activityCImpl.getHiltInternalFactoryFactory()

    override fun viewWithFragmentComponentBuilder(): ViewWithFragmentComponentBuilder =
        ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl)
}

  class ViewCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
  ) : App_HiltComponents.ViewC.Builder {
    private var view: View? = null

    override fun view(view: View): ViewCBuilder {
      Preconditions.checkNotNull(view)
      this.view = view
return this
}

    override fun build(): App_HiltComponents.ViewC {
      Preconditions.checkBuilderRequirement(view, View::class.java)
      return ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view!!)
}
}

  /**
   * Views attached directly to an activity get a component with no injections of its own.
   */
  class ViewCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
    view: View,
  ) : App_HiltComponents.ViewC() {
    private val viewCImpl: ViewCImpl = this
  }

  class ViewWithFragmentCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
    private val fragmentCImpl: FragmentCImpl,
  ) : App_HiltComponents.ViewWithFragmentC.Builder {
    private var view: View? = null

    override fun view(view: View): ViewWithFragmentCBuilder {
      Preconditions.checkNotNull(view)
      this.view = view
return this
}

    override fun build(): App_HiltComponents.ViewWithFragmentC {
      Preconditions.checkBuilderRequirement(view, View::class.java)
      return ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view!!)
}
}

  /**
   * Views inside a fragment get a component that keeps references to every ancestor component but
   * injects nothing itself.
   */
  class ViewWithFragmentCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    private val activityCImpl: ActivityCImpl,
    private val fragmentCImpl: FragmentCImpl,
    view: View,
  ) : App_HiltComponents.ViewWithFragmentC() {
    private val viewWithFragmentCImpl: ViewWithFragmentCImpl = this
  }

  /**
   * Both the saved state handle and the view-model lifecycle are required; build() checks each one
   * and throws if either setter was skipped.
   */
  class ViewModelCBuilder(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
  ) : App_HiltComponents.ViewModelC.Builder {
    private var savedStateHandle: SavedStateHandle? = null

    private var viewModelLifecycle: ViewModelLifecycle? = null

    override fun savedStateHandle(handle: SavedStateHandle): ViewModelCBuilder {
      Preconditions.checkNotNull(handle)
      this.savedStateHandle = handle
return this
}

    override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelCBuilder {
      Preconditions.checkNotNull(viewModelLifecycle)
      this.viewModelLifecycle = viewModelLifecycle
return this
}

    override fun build(): App_HiltComponents.ViewModelC {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle::class.java)
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle::class.java)
      return ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle!!, viewModelLifecycle!!)
}
}

  /**
   * Returns empty maps for plain and assisted view models alike, matching the empty key map that
   * ActivityCImpl reports.
   */
  class ViewModelCImpl(
    private val singletonCImpl: SingletonCImpl,
    private val activityRetainedCImpl: ActivityRetainedCImpl,
    savedStateHandle: SavedStateHandle,
    viewModelLifecycle: ViewModelLifecycle,
  ) : App_HiltComponents.ViewModelC() {
    private val viewModelCImpl: ViewModelCImpl = this

    override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = ImmutableMap.of()

    override fun getHiltViewModelMap(): Map<Class<*>, javax.inject.Provider<ViewModel>> = ImmutableMap.of()
}

  class ActivityRetainedCBuilder(
    private val singletonCImpl: SingletonCImpl,
  ) : App_HiltComponents.ActivityRetainedC.Builder {
    private var savedStateHandleHolder: SavedStateHandleHolder? = null

    override fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder):
        ActivityRetainedCBuilder {
      Preconditions.checkNotNull(savedStateHandleHolder)
      this.savedStateHandleHolder = savedStateHandleHolder
return this
}

    override fun build(): App_HiltComponents.ActivityRetainedC {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder::class.java)
      return ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder!!)
}
}

  /**
   * Lives as long as an activity across configuration changes and owns the retained-activity
   * lifecycle object, created lazily and kept once made.
   */
  class ActivityRetainedCImpl(
    private val singletonCImpl: SingletonCImpl,
    savedStateHandleHolder: SavedStateHandleHolder,
  ) : App_HiltComponents.ActivityRetainedC() {
    /**
     * This reference must be declared above the init block: Kotlin runs initializers top to
     * bottom, so moving it below would hand a null component to the SwitchingProvider made in
     * initialize.
     */
    private val activityRetainedCImpl: ActivityRetainedCImpl = this

    /**
     * lateinit because it is assigned in initialize, called from init; reading it before that
     * would throw UninitializedPropertyAccessException.
     */
    internal lateinit var provideActivityRetainedLifecycleProvider: Provider<ActivityRetainedLifecycle>

    private fun initialize(savedStateHandleHolder: SavedStateHandleHolder) {
      // DoubleCheck caches the first result, so getActivityRetainedLifecycle returns the same
      // lifecycle object on every call for this retained component.
      this.provideActivityRetainedLifecycleProvider =
          DoubleCheck.provider(SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0))
}

    override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle =
        provideActivityRetainedLifecycleProvider.get()

    override fun activityComponentBuilder(): ActivityComponentBuilder =
        ActivityCBuilder(singletonCImpl, activityRetainedCImpl)

    init {
      initialize(savedStateHandleHolder)
}

    /**
     * Id 0 is the only case; any other id throws AssertionError, so a new binding needs both a new
     * id here and a provider field that uses it.
     */
    class SwitchingProvider<T>(
      private val singletonCImpl: SingletonCImpl,
      private val activityRetainedCImpl: ActivityRetainedCImpl,
      private val id: Int,
    ) : Provider<T> {
      @Suppress("UNCHECKED_CAST")
      override fun get(): T = when (id) {
            0 -> ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle() as T
            else -> throw AssertionError(id)
}
}
}

  /**
   * Services get their own builder straight from the singleton component, with no activity or
   * retained component in between.
   */
  class ServiceCBuilder(
    private val singletonCImpl: SingletonCImpl,
  ) : App_HiltComponents.ServiceC.Builder {
    private var service: Service? = null

    override fun service(service: Service): ServiceCBuilder {
      Preconditions.checkNotNull(service)
      this.service = service
return this
}

    override fun build(): App_HiltComponents.ServiceC {
      Preconditions.checkBuilderRequirement(service, Service::class.java)
      return ServiceCImpl(singletonCImpl, service!!)
}
}

  /**
   * Injects the app's services; every value comes from a singleton provider, so a service and the
   * activities share the same engine, credentials and state store.
   */
  class ServiceCImpl(
    private val singletonCImpl: SingletonCImpl,
    service: Service,
  ) : App_HiltComponents.ServiceC() {
    private val serviceCImpl: ServiceCImpl = this

    /**
     * First injection can set off a long construction chain: the command bus needs the playback
     * engine, which needs the asset manager, heartbeat manager and others, all built on this call
     * if not already cached.
     */
    private fun injectDeviceCommandService2(instance: DeviceCommandService): DeviceCommandService {
      instance.deviceStateStore = singletonCImpl.deviceStateStoreProvider.get()
      instance.bus = singletonCImpl.provideMDMCommandBusProvider.get()
      instance.wsConnection = singletonCImpl.provideWsConnectionProvider.get()
      instance.deviceTransport = singletonCImpl.provideDeviceTransportProvider.get()
      instance.logUploader = singletonCImpl.logUploaderProvider.get()
      instance.logManager = singletonCImpl.logManagerProvider.get()
      instance.credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
      instance.emergencyManagerObj = singletonCImpl.provideEmergencyManagerProvider.get()
      instance.watchdog = singletonCImpl.provideDeviceHealthWatchdogProvider.get()
      instance.proofOfPlayRepo = singletonCImpl.provideProofOfPlayRepositoryProvider.get()
      instance.playbackEngineV2 = singletonCImpl.playbackEngineV2Provider.get()
      instance.heartbeatManager = singletonCImpl.provideHeartbeatManagerProvider.get()
      return instance
}

    /**
     * ScreenCaptureService receives only the shared credentials instance.
     */
    private fun injectScreenCaptureService2(instance: ScreenCaptureService): ScreenCaptureService {
      instance.credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
      return instance
}

    override fun injectDeviceCommandService(deviceCommandService: DeviceCommandService) {
      injectDeviceCommandService2(deviceCommandService)
}

    override fun injectScreenCaptureService(screenCaptureService: ScreenCaptureService) {
      injectScreenCaptureService2(screenCaptureService)
}

    override fun injectLocationService(locationService: LocationService) {
    }
}

  /**
   * Owns every application-wide instance; each field is a caching provider, so nothing is built
   * until first requested and each object is then reused for the life of this component.
   */
  class SingletonCImpl(
    private val applicationContextModule: ApplicationContextModule,
  ) : App_HiltComponents.SingletonC() {
    /**
     * Declared above the init block on purpose: initialize passes singletonCImpl to each
     * SwitchingProvider, and Kotlin would still see it as null if it came later.
     */
    private val singletonCImpl: SingletonCImpl = this

    /**
     * All provider fields are lateinit and set only in initialize; any get() before init finishes
     * would fail.
     */
    internal lateinit var provideDeviceCredentialsRepositoryProvider: Provider<DeviceCredentials>

    internal lateinit var provideProofOfPlayRepositoryProvider: Provider<ProofOfPlayRepository>

    internal lateinit var provideLuminaDatabaseProvider: Provider<LuminaDatabase>

    internal lateinit var provideOkHttpClientProvider: Provider<OkHttpClient>

    internal lateinit var luminaWorkerFactoryProvider: Provider<LuminaWorkerFactory>

    internal lateinit var deviceStateStoreProvider: Provider<DeviceStateStore>

    internal lateinit var logManagerProvider: Provider<LogManager>

    internal lateinit var logUploaderProvider: Provider<LogUploader>

    internal lateinit var provideManifestStoreProvider: Provider<ManifestStore>

    internal lateinit var provideAssetIndexProvider: Provider<AssetIndex>

    internal lateinit var provideAssetDownloaderProvider: Provider<DownloadContext>

    internal lateinit var provideAssetVerifierProvider: Provider<AssetSource>

    internal lateinit var provideAssetGarbageCollectorProvider: Provider<AssetCacheHolder>

    internal lateinit var providePublishSwitcherProvider: Provider<AssetManager>

    internal lateinit var provideHeartbeatManagerProvider: Provider<HeartbeatManager>

    internal lateinit var playbackEngineV2Provider: Provider<PlaybackEngine>

    internal lateinit var provideEmergencyManagerProvider: Provider<EmergencyManager>

    internal lateinit var provideBrightnessDispatcherProvider: Provider<BrightnessDispatcher>

    internal lateinit var provideKioskManagerProvider: Provider<KioskManager>

    internal lateinit var provideMDMCommandBusProvider: Provider<CommandBus>

    internal lateinit var provideWsConnectionProvider: Provider<WebSocketConnection>

    internal lateinit var mqttDeviceClientProvider: Provider<MqttDeviceClient>

    internal lateinit var wsTransportAdapterProvider: Provider<WsTransportAdapter>

    internal lateinit var provideDeviceTransportProvider: Provider<DeviceTransport>

    internal lateinit var provideDeviceHealthWatchdogProvider: Provider<DeviceHealthWatchdog>

    init {
      initialize(applicationContextModule)
    }

    /**
     * Assignment order here does not need to follow dependency order, because SwitchingProvider
     * reads the other fields only inside get(), after every field has been set; the id numbers
     * likewise need not match field order, only the cases in SwitchingProvider.get().
     */
    private fun initialize(applicationContextModule: ApplicationContextModule) {
      this.provideDeviceCredentialsRepositoryProvider =
          DoubleCheck.provider(SwitchingProvider<DeviceCredentials>(singletonCImpl, 1))
      this.provideProofOfPlayRepositoryProvider =
          DoubleCheck.provider(SwitchingProvider<ProofOfPlayRepository>(singletonCImpl, 2))
      this.provideLuminaDatabaseProvider =
          DoubleCheck.provider(SwitchingProvider<LuminaDatabase>(singletonCImpl, 3))
      this.provideOkHttpClientProvider =
          DoubleCheck.provider(SwitchingProvider<OkHttpClient>(singletonCImpl, 4))
      this.luminaWorkerFactoryProvider =
          DoubleCheck.provider(SwitchingProvider<LuminaWorkerFactory>(singletonCImpl, 0))
      this.deviceStateStoreProvider =
          DoubleCheck.provider(SwitchingProvider<DeviceStateStore>(singletonCImpl, 7))
      this.logManagerProvider = DoubleCheck.provider(SwitchingProvider<LogManager>(singletonCImpl, 6))
      this.logUploaderProvider =
          DoubleCheck.provider(SwitchingProvider<LogUploader>(singletonCImpl, 5))
      this.provideManifestStoreProvider =
          DoubleCheck.provider(SwitchingProvider<ManifestStore>(singletonCImpl, 9))
      this.provideAssetIndexProvider =
          DoubleCheck.provider(SwitchingProvider<AssetIndex>(singletonCImpl, 12))
      this.provideAssetDownloaderProvider =
          DoubleCheck.provider(SwitchingProvider<DownloadContext>(singletonCImpl, 11))
      this.provideAssetVerifierProvider =
          DoubleCheck.provider(SwitchingProvider<AssetSource>(singletonCImpl, 13))
      this.provideAssetGarbageCollectorProvider =
          DoubleCheck.provider(SwitchingProvider<AssetCacheHolder>(singletonCImpl, 14))
      this.providePublishSwitcherProvider =
          DoubleCheck.provider(SwitchingProvider<AssetManager>(singletonCImpl, 10))
      this.provideHeartbeatManagerProvider =
          DoubleCheck.provider(SwitchingProvider<HeartbeatManager>(singletonCImpl, 15))
      this.playbackEngineV2Provider =
          DoubleCheck.provider(SwitchingProvider<PlaybackEngine>(singletonCImpl, 8))
      this.provideEmergencyManagerProvider =
          DoubleCheck.provider(SwitchingProvider<EmergencyManager>(singletonCImpl, 16))
      this.provideBrightnessDispatcherProvider =
          DoubleCheck.provider(SwitchingProvider<BrightnessDispatcher>(singletonCImpl, 17))
      this.provideKioskManagerProvider =
          DoubleCheck.provider(SwitchingProvider<KioskManager>(singletonCImpl, 18))
      this.provideMDMCommandBusProvider =
          DoubleCheck.provider(SwitchingProvider<CommandBus>(singletonCImpl, 19))
      this.provideWsConnectionProvider =
          DoubleCheck.provider(SwitchingProvider<WebSocketConnection>(singletonCImpl, 20))
      this.mqttDeviceClientProvider =
          DoubleCheck.provider(SwitchingProvider<MqttDeviceClient>(singletonCImpl, 22))
      this.wsTransportAdapterProvider =
          DoubleCheck.provider(SwitchingProvider<WsTransportAdapter>(singletonCImpl, 23))
      this.provideDeviceTransportProvider =
          DoubleCheck.provider(SwitchingProvider<DeviceTransport>(singletonCImpl, 21))
      this.provideDeviceHealthWatchdogProvider =
          DoubleCheck.provider(SwitchingProvider<DeviceHealthWatchdog>(singletonCImpl, 24))
}

    /**
     * The application only receives its worker factory; that first get() builds credentials, the
     * proof-of-play repository, the database and the HTTP client in turn.
     */
    private fun injectApp2(app: App): App {
      app.workerFactory = luminaWorkerFactoryProvider.get()
      return app
    }

    /**
     * The boot receiver gets the same DeviceCredentials object as every other consumer.
     */
    private fun injectBootReceiver2(receiver: BootReceiver): BootReceiver {
      receiver.credentials = provideDeviceCredentialsRepositoryProvider.get()
      return receiver
    }

    override fun injectApp(app: App) {
      injectApp2(app)
    }

    override fun injectBootReceiver(bootReceiver: BootReceiver) {
      injectBootReceiver2(bootReceiver)
    }

    override fun injectAdminReceiver(adminReceiver: AdminReceiver) {
    }

    override fun getDisableFragmentGetContextFix(): Set<Boolean> = ImmutableSet.of()

    /**
     * Direct accessors give code outside injection, such as entry points, the same cached
     * instances the injected classes see.
     */
    override fun credentials(): DeviceCredentials = provideDeviceCredentialsRepositoryProvider.get()

    override fun logUploader(): LogUploader = logUploaderProvider.get()

    /**
     * Each call makes a fresh builder, so every retained activity scope gets its own
     * ActivityRetainedCImpl over this shared singleton component.
     */
    override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder =
        ActivityRetainedCBuilder(singletonCImpl)

    override fun serviceComponentBuilder(): ServiceComponentBuilder =
        ServiceCBuilder(singletonCImpl)

    /**
     * One class stands in for every binding: the id picks a construction branch, and since each
     * instance is wrapped in DoubleCheck, each branch runs at most once per component.
     */
    class SwitchingProvider<T>(
      private val singletonCImpl: SingletonCImpl,
      private val id: Int,
    ) : Provider<T> {
      @Suppress("UNCHECKED_CAST")
      override fun get(): T = when (id) {
          // Example: the first get() on luminaWorkerFactoryProvider runs this branch, which calls
          // get() on providers 1, 2, 3 and 4; each of those builds once and caches, so later
          // consumers of credentials reuse the object made here.
          0 -> LuminaWorkerFactory(singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
          singletonCImpl.provideProofOfPlayRepositoryProvider.get(),
          singletonCImpl.provideLuminaDatabaseProvider.get(),
          singletonCImpl.provideOkHttpClientProvider.get()) as T
          // The context comes from the application context module, so credentials never hold an
          // activity context.
          1 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
            DeviceCredentials(context) as T
          }
          // ProofOfPlayRepository is a single object; this branch sets its credentials property
          // and returns the object itself, so the assignment happens once, on first request.
          2 -> {
            val credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
            ProofOfPlayRepository.credentials = credentials
            ProofOfPlayRepository as T
          }
          // The database comes from LuminaDatabase.getInstance; checkNotNullFromProvides throws a
          // NullPointerException if that returns null, rather than caching a null.
          3 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
            val database = LuminaDatabase.getInstance(context)
            Preconditions.checkNotNullFromProvides(database)
            database as T
          }
          // Credentials are set on HttpClientProvider before build is called so the built client
          // can use them; swapping those two lines would build the client before the credentials
          // are in place.
          4 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
            val credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
            val provider = HttpClientProvider
            provider.setCredentials(credentials)
            val client = provider.build(context)
            Preconditions.checkNotNullFromProvides(client)
            client as T
          }
          // LogUploader and LogManager both depend on the state store, and the uploader also on
          // the log manager; all three are fetched through their caching providers, so no
          // duplicates are made.
          5 -> LogUploader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.logManagerProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get(),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()) as T
          6 -> LogManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.deviceStateStoreProvider.get()) as T
          // The state store needs only the context and is a leaf shared by logging, heartbeat,
          // transport and playback.
          7 -> DeviceStateStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)) as T
          // The playback engine pulls in seven dependencies; asking for it first forces the
          // manifest store, asset manager, heartbeat manager and asset index into being.
          8 -> PlaybackEngine(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideManifestStoreProvider.get(),
              singletonCImpl.providePublishSwitcherProvider.get(),
              singletonCImpl.provideHeartbeatManagerProvider.get(),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get(),
              singletonCImpl.provideAssetIndexProvider.get()) as T
          9 -> ManifestStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)) as T
          // The asset manager needs the downloader, verifier, index and garbage collector; the
          // downloader and collector both take the same cached AssetIndex, so every asset
          // component works on one index.
          10 -> AssetManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideManifestStoreProvider.get(),
              singletonCImpl.provideAssetDownloaderProvider.get(),
              singletonCImpl.provideAssetVerifierProvider.get(),
              singletonCImpl.provideAssetIndexProvider.get(),
              singletonCImpl.provideAssetGarbageCollectorProvider.get(),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()) as T
          11 -> DownloadContext(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideAssetIndexProvider.get()) as T
          12 -> AssetIndex(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)) as T
          // AssetSource is referenced as a Kotlin object, so the object itself is returned and no
          // new instance is made.
          13 -> AssetSource as T
          14 -> AssetCacheHolder(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideAssetIndexProvider.get()) as T
          15 -> HeartbeatManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get()) as T
          // EmergencyManager is taken from its INSTANCE field; BrightnessDispatcher, KioskManager
          // and DeviceHealthWatchdog below are likewise returned as existing objects.
          16 -> EmergencyManager.INSTANCE as T
          17 -> BrightnessDispatcher as T
          18 -> KioskManager as T
          // The command bus holds the playback engine, so requesting the bus from
          // DeviceCommandService also builds the full playback chain if nothing has yet.
          19 -> CommandBus(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get(),
              singletonCImpl.playbackEngineV2Provider.get()) as T
          // The connection's constructor takes only credentials and the state store; the
          // application context is assigned after construction through its context property.
          20 -> {
            val credentials = singletonCImpl.provideDeviceCredentialsRepositoryProvider.get()
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule)
            val deviceStateStore = singletonCImpl.deviceStateStoreProvider.get()
            val connection = WebSocketConnection(credentials, deviceStateStore)
            connection.context = context
            connection as T
          }
          // Both transports are fetched before the choice is made, so after this branch runs both
          // the MQTT client and the WebSocket adapter exist as singletons, whichever one is
          // returned.
          21 -> {
            val mqttDeviceClient = singletonCImpl.mqttDeviceClientProvider.get()
            val wsTransportAdapter = singletonCImpl.wsTransportAdapterProvider.get()
            // MQTT is only used when a usable broker host is configured; otherwise HTTP/WebSocket is used
            var transport = "http"
            // Trimmed and lowercased with Locale.ROOT so values such as " MQTT " compare equal to
            // "mqtt" whatever the device locale is.
            val requested = Constants.TRANSPORT.trim().lowercase(Locale.ROOT)
            // Example: TRANSPORT "mqtt" with MQTT_HOST "" or only spaces logs a warning and keeps
            // "http"; with MQTT_HOST "localhost" it also stays "http"; with any other non-blank
            // host it falls through to the last branch and becomes "mqtt".
            if (requested == "mqtt" && Constants.MQTT_HOST.trim().isBlank()) {
              Log.w("Config",
                  "ACTIVE_TRANSPORT=mqtt but MQTT_HOST is empty \u2014 falling back to http")
            } else if (requested == "mqtt" && Constants.MQTT_HOST.trim() == "localhost") {
              Log.w("Config",
                  "ACTIVE_TRANSPORT=mqtt but MQTT_HOST=localhost in release \u2014 falling back to http")
            } else if (!requested.isBlank()) {
              // Any other non-blank value is copied as is, and a blank value leaves "http"; since
              // only the exact string "mqtt" is tested below, values such as "ws" or "http" all
              // select the WebSocket adapter.
              transport = requested
            }
            // The result is cached by DoubleCheck, so the transport is decided once per component;
            // changing the constants later has no effect until a new singleton component is built.
            if (transport == "mqtt") {
              Log.i("LuminaNetworkModule", "Transport: MQTT (MqttDeviceClient)")
              mqttDeviceClient as T
            } else {
              Log.i("LuminaNetworkModule", "Transport: WebSocket (WsTransportAdapter)")
              wsTransportAdapter as T
            }
          }
          // The MQTT client shares credentials and the state store with the rest of the graph.
          22 -> MqttDeviceClient(singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get()) as T
          // The adapter wraps the same cached WebSocketConnection that DeviceCommandService
          // receives directly, so both act on a single connection.
          23 -> WsTransportAdapter(singletonCImpl.provideWsConnectionProvider.get(),
              singletonCImpl.provideDeviceCredentialsRepositoryProvider.get(),
              singletonCImpl.deviceStateStoreProvider.get()) as T
          // Ids 0 to 24 each have a branch; any other id reaches the else branch and throws
          // AssertionError.
          24 -> DeviceHealthWatchdog as T
          else -> throw AssertionError(id)
}
}
}
}
