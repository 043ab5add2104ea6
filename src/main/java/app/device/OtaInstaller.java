package app.device;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public final class OtaInstaller {

	/**
	 * The SHA-256 fingerprints (colon hex, comma-separated) of the signers an update APK may have.
	 * Read from the system property lumina.otaFingerprints; a run or a test may set it directly.
	 * The placeholder matches no certificate, so every update is refused until it is set.
	 */
	public static volatile String trustedFingerprints = System.getProperty("lumina.otaFingerprints", "AA:BB:CC");

	public final long maxApkBytes;
	public final Context context;
	public final Handler handler;

	public OtaInstaller(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
		// 50 × 1024 × 1024 = 52428800 bytes, that is 50 MiB.
		this.maxApkBytes = 52428800L;
	}

	public final void installApk(File apkFile) {
		Context ctx = this.context;
		Log.i("OtaUpdateHandler", "Installing via ACTION_VIEW dialog");
		try {
			String authority = ctx.getPackageName() + ".provider";
			Uri uri = androidx.core.content.FileProvider.getUriForFile(ctx, authority, apkFile);
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// Flag 1 lets the installer read the content URI.
			intent.addFlags(1);
			// 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when ctx is not an activity.
			intent.addFlags(268435456);
			ctx.startActivity(intent);
		} catch (Exception e) {
			// A failure is only logged; no retry happens.
			Log.e("OtaUpdateHandler", "Install dialog failed", e);
		}
	}

	/**
	 * Downloads the update through DownloadManager; OtaDownloadReceiver checks and installs it when
	 * the download completes, and a still-running download is cancelled after 10 minutes.
	 */
	public final long downloadAndInstall(String apkUrl, String expectedVersion) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota-" + expectedVersion + ".apk");
		apkFile.delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl))
				.setDestinationUri(Uri.fromFile(apkFile))
				.setTitle("Update " + expectedVersion);
		long downloadId = downloadManager.enqueue(request);
		Log.i("OtaUpdateHandler", "OTA download enqueued: id=" + downloadId + " version=" + expectedVersion);
		OtaDownloadReceiver receiver = new OtaDownloadReceiver(downloadId, this, downloadManager, apkFile, expectedVersion, apkUrl);
		androidx.core.content.ContextCompat.registerReceiver(context, receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
		handler.postDelayed(new DownloadTimeoutTask(downloadId, downloadManager, this, apkFile, receiver), 600000L);
		return downloadId;
	}
}
