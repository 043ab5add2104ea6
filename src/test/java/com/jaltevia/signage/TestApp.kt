package com.jaltevia.signage

import stub.AndroidKeyStoreStub

/**
 * Test application: the app itself, with its real DI graph, plus the keystore stand-in
 * (stubs/device), which Robolectric lacks.
 */
class TestApp : App() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        // An earlier test's player would go on polling whatever BASE_URL this test sets, and its zones playing.
        players.forEach { it.stop2(0L) }
        players.clear()
        // Each test is a fresh install: its own database, not the rows an earlier test left.
        com.jaltevia.signage.cache.LuminaDatabase.INSTANCE = null
        super.onCreate()
    }

    /** No background loops here: each test starts what it tests. */
    override fun startBackgroundJobs() {}

    companion object {
        val players = ArrayList<PlaybackEngine>()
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

/** A 4x4 PNG, for the tests' servers to answer image requests with. */
fun smallPng(): ByteArray = java.io.ByteArrayOutputStream().also {
    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()
