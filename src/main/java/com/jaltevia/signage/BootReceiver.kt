/*
 * Injects the credentials repository by hand on the first broadcast, then, for boot-completed
 * only, opens the screen matching the pairing state in a new task; injection must come first,
 * since reading the lateinit credentials before it throws.
 */
package com.jaltevia.signage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager

/** At boot, opens the player when the device is paired and the pairing screen otherwise. */
class BootReceiver : BroadcastReceiver() {
    lateinit var credentials: CredentialsRepository

    /**
     * Set only after injection returns, so a failed injection retries on the next broadcast.
     */
    @Volatile private var injected = false

    override fun onReceive(context: Context, intent: Intent) {
        if (!injected) {
            (BroadcastReceiverComponentManager.generatedComponent(context) as BootReceiver_GeneratedInjector)
                .injectBootReceiver(this)
            injected = true
        }
        // Other actions return here, after injection, opening nothing.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val target = if (credentials.isPaired()) MainActivity::class.java else PairingActivity::class.java
        Log.i("BootReceiver", "Boot completed — starting ${target.simpleName}")
        // A receiver's context has no activity task, hence FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
