/*
 * Sends ACTION_BOOT_COMPLETED to BootReceiver and reads which activity it starts: PairingActivity
 * while no credentials are stored, MainActivity once an id and a key are.
 */
package com.jaltevia.signage

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun bootTarget(): String? {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The started activity's class name, or null if none was started.
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun bootOpensThePlayerWhenPairedAndPairingOtherwise() {
        assertEquals(PairingActivity::class.java.name, bootTarget())
        // Written through CredentialsRepository's own preferences, under the keys that
        // DeviceCredentials uses in the other tests.
        CredentialsRepository(app).getPreferences()!!.edit()
            .putString("device_id", "dev-1").putString("device_key", "key-1").commit()
        assertEquals(MainActivity::class.java.name, bootTarget())
    }
}
