package imageloading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.c_2
import collections.toImmutableList
import decode.BitmapFactoryDecoderFactory
import fetch.DefaultFetcherFactory
import fetch.HttpUriFetcherFactory
import intercept.EngineInterceptor
import intercept.InterceptorChain
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import key.FileKeyer
import key.UriKeyer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lifecycles.awaitStarted
import map.DefaultMapper
import memory.MemoryCache
import okhttp3.HttpUrl
import request.BaseRequestDelegate
import request.DefaultRequestOptions
import request.ErrorResult
import request.ImageRequest
import request.ImageRequestBuilder
import request.ImageResult
import request.NullRequestDataException
import request.RequestDelegate
import request.RequestHandle
import request.SuccessResult
import request.ViewTargetRequestDelegate
import target.Target
import target.ViewTarget
import transition.NoneTransition
import util.ImageLoaderOptions
import util.SystemCallbacks
import util.requestManager

internal class RealImageLoader(
    val context: Context,
    val defaults: DefaultRequestOptions,
    val memoryCache: Lazy<MemoryCache?>,
    diskCache: Lazy<*>,
    callFactory: Lazy<*>,
    componentRegistry: ComponentRegistry,
    val options: ImageLoaderOptions,
) {

    /**
     * SupervisorJob keeps one failed request from cancelling the others. The empty handler
     * swallows any exception that escapes a launched request.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, _ -> }
    )
    val requestService: c_2
    val components: ComponentRegistry
    val interceptors: List<Any>

    init {
        val systemCallbacks = SystemCallbacks(this)
        requestService = c_2(this, systemCallbacks)

        // Built-in mappers, keyers, fetchers and the bitmap decoder are added to the caller's components.
        val builder = ComponentRegistryBuilder(componentRegistry)
        builder.addMapper(DefaultMapper(2), HttpUrl::class.java)
        builder.addMapper(DefaultMapper(5), String::class.java)
        builder.addMapper(DefaultMapper(1), Uri::class.java)
        builder.addMapper(DefaultMapper(4), Uri::class.java)
        builder.addMapper(DefaultMapper(3), Int::class.javaObjectType)
        builder.addMapper(DefaultMapper(0), ByteArray::class.java)
        builder.keyers.add(Pair(UriKeyer(), Uri::class.java))
        builder.keyers.add(Pair(FileKeyer(options.addLastModifiedToFileCacheKey), File::class.java))
        builder.addFetcherFactory(HttpUriFetcherFactory(callFactory, diskCache, options.respectCacheHeaders), Uri::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(5), File::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(0), Uri::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(3), Uri::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(6), Uri::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(4), Drawable::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(1), Bitmap::class.java)
        builder.addFetcherFactory(DefaultFetcherFactory(2), ByteBuffer::class.java)
        builder.decoderFactories.add(
            BitmapFactoryDecoderFactory(options.bitmapFactoryMaxParallelism, options.bitmapFactoryExifOrientationPolicy)
        )
        // Caller-registered interceptors keep their order and run ahead of the engine interceptor
        // appended below.
        val registeredInterceptors = builder.interceptors.toImmutableList()
        components = ComponentRegistry(
            registeredInterceptors,
            builder.mappers.toImmutableList(),
            builder.keyers.toImmutableList(),
            builder.fetcherFactories.toImmutableList(),
            builder.decoderFactories.toImmutableList(),
        )
        // The engine interceptor always comes last, so every caller interceptor sees the request
        // first. It is kept out of components, so it is not visible in the registry.
        interceptors = registeredInterceptors + EngineInterceptor(this, systemCallbacks, requestService)
    }

    private val pendingFlag = AtomicBoolean(false)

    /**
     * The handle is returned without waiting for execute; the request's result reaches the target,
     * not the handle.
     */
    fun enqueue(request: ImageRequest): RequestHandle {
        scope.launch { execute(request) }
        val target = request.target
        if (target is ViewTarget) {
            val manager = requestManager(target.view)
            // Locked on the view's manager because enqueue may be called from any thread.
            return synchronized(manager) {
                val current = manager.currentDisposable
                // A restarted request on the main thread reuses the current handle.
                if (current != null && Looper.myLooper() == Looper.getMainLooper() && manager.isRestart) {
                    manager.isRestart = false
                    current
                } else {
                    // A scheduled clear from an earlier request is cancelled before the new handle
                    // replaces the current one.
                    manager.pendingClear?.cancel(null)
                    manager.pendingClear = null
                    RequestHandle(2).also { manager.currentDisposable = it }
                }
            }
        }
        // Targets that are not views get a fresh handle that no manager tracks.
        return RequestHandle(1)
    }

    private suspend fun execute(initialRequest: ImageRequest): ImageResult {
        val job = coroutineContext.job
        val lifecycle = initialRequest.lifecycle
        val initialTarget = initialRequest.target
        val requestDelegate: RequestDelegate = if (initialTarget is ViewTarget) {
            ViewTargetRequestDelegate(requestService.f as RealImageLoader, initialRequest, initialTarget, lifecycle, job)
        } else {
            BaseRequestDelegate(lifecycle, job)
        }
        // Fails fast when the delegate is no longer active, before any request work starts.
        requestDelegate.assertActive()

        val builder = ImageRequestBuilder(initialRequest, initialRequest.context)
        builder.defaults = defaults
        // The scale is reset to null so the rebuilt request resolves it again.
        builder.resolvedScale = null
        val request = builder.build()
        val eventListener = EventListener.NONE

        try {
            // The sentinel is compared by identity. Throwing here lands in the catch below, so the
            // target still gets an error result.
            if (request.data === RequestHandle.NULL_DATA) {
                throw NullRequestDataException("The request's data is null.")
            }
            requestDelegate.start()
            // Suspends until the request's lifecycle has started.
            awaitStarted(request.lifecycle)

            // Initializes the memory cache before the request goes through the interceptors.
            memoryCache.value
            val placeholderBitmap: Bitmap? = null
            request.target?.onStart(null)
            // The size is resolved on the scope's main dispatcher, before the switch to the
            // interceptor dispatcher.
            val size = request.sizeResolver.size()

            // Only the interceptor chain runs on the interceptor dispatcher; the target callbacks
            // below run back on the scope's dispatcher.
            val result = withContext(request.interceptorDispatcher) {
                // Index 0 starts at the first interceptor. The last flag is always false because
                // the placeholder bitmap is always null.
                InterceptorChain(request, interceptors, 0, request, size, eventListener, placeholderBitmap != null)
                    .proceed(request)
            }

            when (result) {
                is SuccessResult -> {
                    val successTarget = request.target
                    val successRequest = result.request
                    val drawable = result.drawable
                    if (successTarget !is ViewTarget) {
                        successTarget?.onSuccess(drawable)
                    } else {
                        val transition = successRequest.transitionFactory.create(successTarget, result)
                        // With no transition the drawable is set directly on the view target.
                        if (transition is NoneTransition) {
                            successTarget.setDrawable(drawable)
                        } else {
                            transition.transition()
                        }
                    }
                }
                is ErrorResult -> onError(result, request.target, eventListener)
            }
            return result
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so the coroutine ends cancelled and no error drawable is
            // delivered.
            if (throwable is CancellationException) {
                throw throwable
            }
            val result = c_2.v(request, throwable)
            onError(result, request.target, eventListener)
            return result
        } finally {
            // The delegate is completed on success, on error and on cancellation alike.
            requestDelegate.complete()
        }
    }

    /**
     * Errors are delivered the same way as successes: view targets go through the transition
     * factory, other targets get onError.
     */
    private fun onError(result: ErrorResult, target: Target?, eventListener: EventListener) {
        val request = result.request
        val drawable = result.drawable
        if (target !is ViewTarget) {
            target?.onError(drawable)
        } else {
            val transition = request.transitionFactory.create(target, result)
            if (transition is NoneTransition) {
                target.setDrawable(drawable)
            } else {
                transition.transition()
            }
        }
    }
}
