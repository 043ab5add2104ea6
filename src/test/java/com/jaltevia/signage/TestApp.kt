package com.jaltevia.signage

import android.security.keystore.KeyGenParameterSpec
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
 * Test application: the app itself, with its real DI graph, plus an in-memory AndroidKeyStore,
 * which Robolectric lacks.
 */
class TestApp : App() {
    override fun onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeKeyStoreProvider())
        // An earlier test's player would go on polling whatever BASE_URL this test sets.
        players.forEach { it.pausePolling() }
        players.clear()
        super.onCreate()
    }

    /** No background loops here: each test starts what it tests. */
    override fun startBackgroundJobs() {}

    companion object {
        val players = ArrayList<PlaybackEngine>()
    }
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

/** Pairs the device with test credentials, then starts MainActivity as a launch does. */
fun startMainActivity(): MainActivity {
    DeviceCredentials(App.appContext).preferences!!.edit()
        .putString("device_id", "dev-1").putString("device_key", "key-1").commit()
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { TestApp.players.add(it.playbackEngine) }
}

/**
 * Runs the main looper until [done] holds, letting the app's own threads (OkHttp, Coil, coroutines)
 * work meanwhile; [advanceMs] > 0 also moves the looper's clock that far each round, for timers and
 * animations. Fails with [what] once [timeoutMs] has passed.
 */
fun waitFor(what: String = "", timeoutMs: Long = 10_000, advanceMs: Long = 0, done: () -> Boolean) {
    // Counted rounds of real sleep, not a clock deadline, so its length does not depend on the looper clock that idleFor moves.
    // [done] is asked once a round, as it may consume what it checks (e.g. the next started activity).
    var rounds = timeoutMs / 20
    var met = done()
    while (!met && rounds-- > 0) {
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        if (advanceMs > 0) looper.idleFor(java.time.Duration.ofMillis(advanceMs)) else looper.idle()
        Thread.sleep(20)
        met = done()
    }
    org.junit.Assert.assertTrue("timed out: $what", met)
}
