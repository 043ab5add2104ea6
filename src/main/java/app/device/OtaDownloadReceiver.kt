/*
 * Finishes an over-the-air update once the system download manager reports a download. It ignores
 * broadcasts for other download ids, checks the download status, verifies the APK file and only
 * then installs it. Verification is a chain of checks on the archive's package info: package name,
 * then expected version, then SHA-256 fingerprints of the signer certificates against a
 * comma-separated trusted list from OtaInstaller. Any failure deletes the file and stops. A
 * verified APK is installed silently through a PackageInstaller session when the app is device
 * owner; otherwise, or if that session fails, it goes to OtaInstaller.installApk.
 */
package app.device

import android.app.DownloadManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest

private const val TAG = "OtaUpdateHandler"

class OtaDownloadReceiver(
    private val downloadId: Long,
    private val installer: OtaInstaller,
    private val downloadManager: DownloadManager,
    private val apkFile: File,
    private val expectedVersion: String,
    private val apkUrl: String
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val snapshotContext = installer.context
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Broadcasts for other downloads, or with no id extra (-1), are ignored and leave the
        // receiver registered; the first matching one unregisters it, so it handles a single
        // download.
        if (id != downloadId) return
        snapshotContext.unregisterReceiver(this)

        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        // An empty cursor means the download manager has no row for this id; the file is not
        // deleted on this path.
        if (!cursor.moveToFirst()) {
            Log.e(TAG, "OTA download: no result for id=$downloadId")
            cursor.close()
            return
        }
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        cursor.close()

        // Any status other than successful, such as failed, paused or pending, deletes the file.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.e(TAG, "OTA download failed: status=$status")
            apkFile.delete()
            return
        }

        Log.i(TAG, "OTA download complete — verifying signature before install")

        // ── Security: Package Signature and Fingerprint Verification ──────────────
        var isVerified = false
        // isVerified becomes true only at the end of the full chain below; every earlier exit
        // leaves it false and leads to deletion.
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Log.e(TAG, "Signature check: APK file missing or empty")
        } else {
            val pm = snapshotContext.packageManager
            // From API 28 the signing-certificate flag fills signingInfo; older releases fill the
            // deprecated signatures array instead, and the reading branch below makes the same
            // version split.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                PackageManager.GET_SIGNING_CERTIFICATES
            else
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            
            var parseFailed = false
            // A parse exception and a null result are kept apart only for logging; both leave
            // packageInfo null and fail verification.
            val packageInfo = try {
                pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            } catch (e: Exception) {
                Log.e(TAG, "Signature check: PackageManager cannot parse APK: ${e.message}")
                parseFailed = true
                null
            }
            
            if (packageInfo == null) {
                // A parse failure has already been logged above
                if (!parseFailed) Log.e(TAG, "Signature check: getPackageArchiveInfo returned null")
            } else {
                // 1. Package name check
                val targetPackage = "com.jaltevia.signage"
                if (packageInfo.packageName != targetPackage) {
                    Log.e(TAG, "Signature check FAILED: package name mismatch. Expected=$targetPackage Got=${packageInfo.packageName}")
                } else {
                    // 2. Version check
                    val actualVersion = packageInfo.versionName ?: ""
                    if (actualVersion != expectedVersion) {
                        Log.e(TAG, "Signature check FAILED: version mismatch. Expected=$expectedVersion Got=$actualVersion")
                    } else {
                        // 3. Certificate fingerprint check
                        val trustedFingerprintsRaw = OtaInstaller.trustedFingerprints
                        // Example: a raw value of " ab:cd , ,EF:01" gives the set {AB:CD, EF:01}.
                        // Trimming, upper-casing and dropping blanks let the list match the
                        // upper-case, colon-separated form computed below.
                        val trustedFingerprints = trustedFingerprintsRaw.split(",")
                            .map { it.trim().uppercase() }
                            .filter { it.isNotEmpty() }
                            .toSet()
                        
                        if (trustedFingerprints.isEmpty()) {
                            Log.e(TAG, "Signature check FAILED: TRUSTED_APK_FINGERPRINTS is empty — cannot verify. Ensure LUMINA_APK_FINGERPRINTS is set in CI secrets.")
                        } else {
                            var actualFingerprints = emptyList<String>()
                            // One digest instance is reused; digest() resets it after each call,
                            // so each certificate is hashed on its own. Each fingerprint is the 32
                            // SHA-256 bytes as two-digit upper-case hex joined by colons, 95
                            // characters in all.
                            val md = MessageDigest.getInstance("SHA-256")
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                val signingInfo = packageInfo.signingInfo
                                if (signingInfo != null) {
                                    // With several signers, the current content signers are
                                    // checked. With one signer, the whole certificate history is
                                    // checked, so every past certificate in a rotated lineage must
                                    // also be in the trusted list.
                                    val signers = if (signingInfo.hasMultipleSigners()) {
                                        signingInfo.apkContentsSigners
                                    } else {
                                        signingInfo.signingCertificateHistory
                                    }
                                    if (signers != null) {
                                        actualFingerprints = signers.map { sig ->
                                            md.digest(sig.toByteArray()).joinToString(":") { "%02X".format(it) }
                                        }
                                    }
                                }
                            } else {
                                val signatures = @Suppress("DEPRECATION") packageInfo.signatures
                                if (signatures != null) {
                                    actualFingerprints = signatures.map { sig ->
                                        md.digest(sig.toByteArray()).joinToString(":") { "%02X".format(it) }
                                    }
                                }
                            }
                            
                            if (actualFingerprints.isEmpty()) {
                                Log.e(TAG, "Signature check FAILED: could not extract signer certificates from APK")
                            } else {
                                // Every signer must be trusted: the first fingerprint missing from
                                // the set rejects the APK, even if the others match.
                                val untrusted = actualFingerprints.firstOrNull { it !in trustedFingerprints }
                                if (untrusted != null) {
                                    Log.e(TAG, "Signature check FAILED: untrusted signer fingerprint detected. " +
                                        "Fingerprint=$untrusted is not in TRUSTED_APK_FINGERPRINTS.")
                                } else {
                                    Log.i(TAG, "Signature check PASSED: ${actualFingerprints.size} signer(s) all trusted. " +
                                        "Package=${packageInfo.packageName} Version=$actualVersion")
                                    isVerified = true
                                }
                            }
                        }
                    }
                }
            }
        }

        // After deleting the file, rejection logs a separate security-event line that carries the
        // expected version and the source URL.
        if (!isVerified) {
            Log.e(TAG, "OTA REJECTED: signature verification failed — APK deleted")
            apkFile.delete()
            Log.w(TAG, "SECURITY EVENT: type=ota_signature_mismatch apkVersion=$expectedVersion apkUrl=$apkUrl")
            return
        }

        Log.i(TAG, "OTA signature verified — installing $expectedVersion")

        // Integrity check: verify APK exists and is non-empty
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Log.e(TAG, "OTA install: APK file missing or empty")
            return
        }

        val dpm = snapshotContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Silent install needs the app to be device owner; without it, installApk is used as the
        // install-dialog route.
        val isDeviceOwner = dpm.isDeviceOwnerApp(snapshotContext.packageName)

        if (!isDeviceOwner) {
            Log.w(TAG, "Not Device Owner — falling back to install dialog")
            installer.installApk(apkFile)
            return
        }

        // Silent install via PackageInstaller Session API (Device Owner)
        Log.i(TAG, "Installing silently via PackageInstaller (Device Owner)")
        // The session while it is open: abandoned if writing or committing fails.
        var openSession: PackageInstaller.Session? = null
        try {
            val packageInstaller = snapshotContext.packageManager.packageInstaller
            // The session is tied to this app's own package name, which the verified APK was
            // already checked against.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(snapshotContext.packageName)

            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            openSession = session

            // The APK is streamed into the session under one entry name. fsync forces the bytes to
            // storage before the stream closes and the session is committed.
            apkFile.inputStream().use { input ->
                session.openWrite("base.apk", 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }

            // PackageInstaller requires FLAG_MUTABLE on API 31+
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every install,
            // and the install result is delivered to OtaInstallResultReceiver.
            val intent = PendingIntent.getBroadcast(
                snapshotContext, 0,
                Intent("com.jaltevia.signage.OTA_INSTALL_RESULT").setClass(snapshotContext, OtaInstallResultReceiver::class.java),
                pendingFlags
            )
            session.commit(intent.intentSender)
            // Clearing the reference after commit keeps the catch block from abandoning a session
            // that has already been committed.
            openSession = null
            session.close()
            Log.i(TAG, "PackageInstaller session committed — install in progress")

            // Delete the APK after a delay
            installer.handler.postDelayed({
                apkFile.delete()
                Log.i(TAG, "Delayed OTA APK file deleted after installation commit")
            }, 30000)
        } catch (e: Exception) {
            Log.e(TAG, "Silent install failed", e)
            // Abandon errors are swallowed so the fallback install still runs; the delayed delete
            // has not been posted yet, so the APK is still on disk.
            runCatching { openSession?.abandon() }
            installer.installApk(apkFile)
        }
    }
}
