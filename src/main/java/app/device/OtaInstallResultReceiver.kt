/*
 * Handles the result broadcast of a PackageInstaller session: when the system asks for user
 * confirmation, its dialog is started; success and failure are only logged, with the status code
 * and message on failure.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Receives OTA_INSTALL_RESULT, the outcome of a silent PackageInstaller session. */
class OtaInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no status falls back to STATUS_FAILURE, so it is logged as a failed
        // install.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks for a confirmation: show its dialog.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to
            // start the confirmation activity from here.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i("OtaUpdateHandler", "OTA install succeeded")
        } else {
            Log.e("OtaUpdateHandler", "OTA install failed: status=$status $message")
        }
    }
}
