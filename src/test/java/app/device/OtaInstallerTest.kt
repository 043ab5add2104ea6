/*
 * Robolectric test of OtaInstaller's signer check. Each update() starts a download, marks it
 * successful on the shadow DownloadManager, and writes a file at the request's destination. It
 * then registers archive info for that path, signed by cert, broadcasts the completion and drains
 * the main looper. Whether an install activity is started depends on the trusted SHA-256
 * fingerprint set beforehand.
 */
package app.device

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.jaltevia.signage.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class OtaInstallerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cert = byteArrayOf(1, 2, 3, 4)

    /**
     * Upper-case hex bytes joined by colons; for example, the bytes 0x0A and 0xFF give "0A:FF".
     */
    private fun fingerprint(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(":") { "%02X".format(it) }

    /** Runs an update whose download completes with an APK of this app, version 2.0, signed by [cert]. */
    private fun update(): File {
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = OtaInstaller(app).downloadAndInstall("http://localhost/app.apk", "2.0")
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id))
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The archive info the installer reads for this path comes from setPackageArchiveInfo
        // below, keyed by its absolute path.
        val apk = File(request.destination.path!!).apply { writeBytes(byteArrayOf(0x50, 0x4b)) }
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(cert)))
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
            packageName = "com.jaltevia.signage"; versionName = "2.0"; signingInfo = signing
        })
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The completion broadcast is delivered on the main looper, so idling it runs the
        // installer's handling before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return apk
    }

    @Test
    fun wrongSignerIsRefusedAndTheTrustedOneGoesToTheInstaller() {
        // The trusted fingerprint is that of another certificate, so the downloaded APK is deleted
        // and no install activity starts.
        OtaInstaller.trustedFingerprints = fingerprint(byteArrayOf(9, 9))
        val refused = update()
        assertFalse(refused.exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // With cert's own fingerprint trusted, the same flow hands the APK to the package
        // installer. It is offered as ACTION_VIEW with the package-archive MIME type, through a
        // content URI whose name carries the version, ota-2.0.apk.
        OtaInstaller.trustedFingerprints = fingerprint(cert)
        update()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.jaltevia.signage.provider/ota/ota-2.0.apk", install.data.toString())
    }
}
