/*
 * Builds and caches OkHttpClient instances for the backend, and every client it builds gets a
 * certificate pinner made from the compiled-in pin list plus pins added at runtime. get() lazily
 * builds one shared client through build(), which adds timeouts, an auth interceptor, a bandwidth
 * network interceptor, pinning and, when device.p12 and its password are present, a client
 * certificate. refreshPinsFromBackend() fetches extra pins at most once a day and hands them to
 * updatePins(), which grows runtimePins and calls reset() so the next get() rebuilds with the
 * larger set. credentials should be set before mTLS or pin refresh run, and buildForWebSocket()
 * returns a separate, uncached client.
 */
package com.jaltevia.signage.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.jaltevia.signage.Constants
import com.jaltevia.signage.DeviceCredentials
import datausage2.BandwidthInterceptor
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import okhttp3.CertificatePinner

/**
 * HttpClientProvider — shared OkHttpClient singleton, thread-safe (double-checked lock).
 * Every client it builds is certificate-pinned.
 */
object HttpClientProvider {

    private const val TAG = "HttpClientProvider"
    /**
     * Read by tryEnableMtls for the p12 password and by refreshPinsFromBackend for device id and
     * key; while null, the password falls back to the encrypted prefs and pin refresh is skipped.
     */
    var credentials: DeviceCredentials? = null

    /**
     * Volatile so the unlocked first read in get() sees a client published by another thread
     * inside the synchronized block.
     */
    @Volatile
    private var singleton: OkHttpClient? = null

    private fun applyPinner(builder: OkHttpClient.Builder) {
        val raw = "sha256/T4eoRdbfIYF3G9IOGamqR3Vgye2bNLHQTSCOY8u3y5w=,sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4="
            .split(",").map { it.trim() }
        // The prefix "sha256/" is 7 characters, so length > 8 needs at least two more: "sha256/A"
        // (8) is dropped, "sha256/AB" (9) is kept.
        val configuredPins = raw.filter { it.startsWith("sha256/") && it.length > 8 }

        if (configuredPins.isEmpty()) {
            val msg = "CERTIFICATE_PINS_ENABLED=true but no pins configured. " +
                      "Refusing to build unpinned client."
            Log.e(TAG, msg)
            // Thrown out of build(), buildForWebSocket() and get(); inside refreshPinsFromBackend
            // it is caught by the surrounding try.
            throw IllegalStateException("Certificate pinning is enabled but CERTIFICATE_PINS is empty. Set lumina.certificatePins in local.properties or CI secrets.")
        }

        // Built-in pins plus any pins added at runtime
        val allPins     = configuredPins.toSet() + runtimePins
        val backendHost = extractHostname(Constants.BASE_URL)

        val bindings = CertificatePinner.Builder()
        for (pin in allPins) {
            bindings.add(backendHost, pin)
            val wsHost = extractHostname(Constants.BASE_URL.replaceFirst("http", "ws") + "/ws")
            // Both URLs here give the same host, so each pin gets a single binding. A
            // second binding is added only when the hosts differ.
            if (wsHost != backendHost) bindings.add(wsHost, pin)
        }

        // With this pinner, OkHttp rejects a connection to a bound host whose certificate chain
        // matches none of that host's pins.
        builder.certificatePinner(bindings.build())
        Log.i(TAG, "Certificate pinner applied: ${allPins.size} pin(s) for $backendHost")
    }

    /**
     * Every early return and the catch leave the builder's default TLS setup in place, so the
     * client is still built, just without a client certificate.
     */
    private fun tryEnableMtls(builder: OkHttpClient.Builder, context: Context) {
        /**
         * Loads a PKCS12 client certificate from the app files dir and builds a
         * TrustManager-backed SSLContext for mutual TLS.
         */
        val p12File = File(context.filesDir, "device.p12")
        if (!p12File.exists()) {
            Log.w(TAG, "mTLS enabled but device.p12 not found in filesDir")
            return
        }
        // Password lookup order: the credentials preferences first, with a blank value counted as
        // missing, then the encrypted "device_auth" preferences.
        val pwd     = credentials?.preferences?.getString("p12_password", null)
            ?.takeIf { it.isNotBlank() }
            ?: EncryptedSharedPreferences.create(
                context,
                "device_auth",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).getString("p12_password", null)

        if (pwd.isNullOrBlank()) {
            Log.w(TAG, "mTLS enabled but p12 password not set")
            return
        }

        try {
            val ks = KeyStore.getInstance("PKCS12")
            // use closes the file stream even when load throws on a wrong password or bad file.
            FileInputStream(p12File).use { stream -> ks.load(stream, pwd.toCharArray()) }

            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The same password opens the keystore and recovers the private key inside it.
            kmf.init(ks, pwd.toCharArray())

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trust anchors, so the
            // server is still checked against system CAs, with pinning applied on top.
            tmf.init(null as KeyStore?)
            val trustManager = tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?: run {
                    val errMsg = "mTLS enabled but no X509TrustManager available"
                    Log.w(TAG, errMsg)
                    return
                }

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(kmf.keyManagers, arrayOf<TrustManager>(trustManager), SecureRandom())
            // The builder is changed only here, at the end, so a failure in any earlier step
            // leaves it untouched.
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            Log.i(TAG, "mTLS enabled using device.p12")
        } catch (e: Exception) {
            Log.e(TAG, "mTLS setup failed: ${e.message}")
        }
    }

    /**
     * Pinning is applied before mTLS, so missing pins throw before any keystore work starts.
     */
    fun build(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(DeviceAuthInterceptor(context))
            .addNetworkInterceptor(BandwidthInterceptor())
        applyPinner(builder)
        tryEnableMtls(builder, context)
        return builder.build()
    }

    /**
     * Build a client for WebSocket use (no read timeout, 25 s ping interval).
     */
    fun buildForWebSocket(context: Context): OkHttpClient {
        // A read timeout of 0 means no timeout, and the 25 s pings keep an idle socket alive; this
        // client gets no bandwidth interceptor and no client certificate.
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .addInterceptor(DeviceAuthInterceptor(context))
        applyPinner(builder)
        return builder.build()
    }

    /**
     * extractHostname() — Defensive hostname parser.
     *
     * Accepts http, https, ws and wss schemes and strips port and path. On parse failure
     * the entire input is returned as the "hostname" instead of throwing.
     */
    internal fun extractHostname(url: String): String {
        return try {
            url.removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("wss://")
                .removePrefix("ws://")
                .split("/")
                .first()
                .split(":")
                .first()
                .trim()
        } catch (e: Exception) {
            Log.e(TAG, "extractHostname failed for url=$url: ${e.message}")
            url // safe fail: return whole string
        }
    }

    fun get(context: Context): OkHttpClient {
        // The context is only used when the first client is built; later calls return the cached
        // client and ignore their context.
        return singleton ?: synchronized(this) {
            singleton ?: build(context).also { singleton = it }
        }
    }

    /**
     * Fetches updated pins from the backend **at most once per 24 hours** and adds them
     * to the runtime pin set. Skipped while the device is not paired.
     */
    suspend fun refreshPinsFromBackend(context: Context) {
        // Only the last fetch time is stored here; fetched pins are kept in memory in runtimePins.
        val prefs: SharedPreferences = context.getSharedPreferences("lumina_cert_pins", Context.MODE_PRIVATE)
        val lastFetch: Long = prefs.getLong("pins_fetched_at", 0L)
        val now: Long       = System.currentTimeMillis()

        // ── Enforce 24-hour refresh interval ─────────────────────────
        if (now - lastFetch < 24 * 60 * 60 * 1000L) {
            Log.d(TAG, "Pin refresh skipped — fetched ${(now - lastFetch) / 3600_000}h ago")
            return
        }

        // execute() blocks, so the call runs on the IO dispatcher instead of the caller's thread.
        withContext(Dispatchers.IO) {
            try {
                val deviceKey = credentials?.getDeviceKey()?.takeIf { it.isNotBlank() }
                val deviceId  = credentials?.getDeviceId()?.takeIf  { it.isNotBlank() }

                if (deviceId == null) {
                    Log.d(TAG, "Pin refresh skipped — device not paired (no deviceId)")
                    return@withContext
                }

                // This one-off client is pinned with the current pin set but has no auth
                // interceptor, so the bearer header is added by hand below.
                val http = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .also { applyPinner(it) }
                    .build()

                val pinUrl = Constants.BASE_URL.trimEnd('/') + "/api/device/${deviceId}/cert-pins"
                val req = Request.Builder()
                    .url(pinUrl)
                    .apply { if (!deviceKey.isNullOrBlank()) header("Authorization", "Bearer $deviceKey") }
                    .build()

                // Non-success codes return without updating the timestamp, so the next call tries
                // again.
                val resp = http.newCall(req).execute()
                if (!resp.isSuccessful) {
                    Log.w(TAG, "Pin refresh failed: HTTP ${resp.code}")
                    return@withContext
                }

                val body = resp.body?.string() ?: return@withContext
                // Expects a JSON object with a "pins" array of strings; a missing key or bad JSON
                // throws and is caught below.
                val pinsArray = JSONObject(body).getJSONArray("pins")
                val newPins   = (0 until pinsArray.length()).map { pinsArray.getString(it) }
                    .filter { it.startsWith("sha256/") && it.length > 8 }

                if (newPins.isEmpty()) {
                    Log.w(TAG, "Backend returned empty pin list — keeping existing pins")
                    return@withContext
                }

                val hostname = extractHostname(Constants.BASE_URL)
                updatePins(hostname, newPins)
                // The timestamp is written only after pins were added, so every failed or empty
                // attempt is retried on the next call.
                prefs.edit().putLong("pins_fetched_at", now).apply()
                Log.i(TAG, "Pin refresh complete: ${newPins.size} pin(s) received from backend")

            } catch (e: Exception) {
                Log.w(TAG, "Pin refresh failed (existing pins remain active): ${e.message}")
                // Non-fatal: existing pins continue to work
            }
        }
    }

    /**
     * reset() — Clear the Singleton.
     *
     * After reset(), the next get() call will rebuild the client.
     */
    fun reset() {
        // Clients already handed out stay usable; only later get() calls build a new one with the
        // current pins.
        singleton = null
        Log.i(TAG, "HttpClient singleton reset — new client will be built on next request")
    }

    /** Runtime pin additions stored as a set of "sha256/XXX" strings */
    @Volatile
    private var runtimePins: Set<String> = emptySet()

    /**
     * Adds valid pins at runtime for rotation scenarios and resets the client.
     */
    fun updatePins(hostname: String, newPins: List<String>) {
        // hostname is used only in the log message; added pins are bound to hosts in applyPinner.
        if (newPins.isEmpty()) return
        val valid = newPins.filter { it.startsWith("sha256/") && it.length > 8 }
        if (valid.isEmpty()) {
            Log.w(TAG, "updatePins: all provided pins are malformed — ignoring")
            return
        }
        // Set union drops duplicates: {a, b} plus [b, c] gives {a, b, c}, a total of 3.
        runtimePins = runtimePins + valid
        Log.i(TAG, "Pin rotation: added ${valid.size} pin(s) for $hostname — total runtime pins: ${runtimePins.size}")
        reset()
    }
}

/** The credentials set in the call form the DI graph uses. */
fun HttpClientProvider.setCredentials(credentials: DeviceCredentials?) {
    this.credentials = credentials
}
