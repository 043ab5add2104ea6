/*
 * A one-shot Runnable that OtaInstaller posts ten minutes after enqueuing a download; it looks the
 * download up by id and, only while it is running, removes it, deletes the target file and
 * unregisters the completion receiver.
 */
package app.device;

import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;

import java.io.File;

// Cancels an OTA download that is still running when the timeout fires.
public final class DownloadTimeoutTask implements Runnable {

	public final long downloadId;
	public final DownloadManager downloadManager;
	public final OtaInstaller handler;
	public final File file;
	public final OtaDownloadReceiver receiver;

	public DownloadTimeoutTask(long downloadId, DownloadManager downloadManager,
			OtaInstaller otaInstaller, File file, OtaDownloadReceiver receiver) {
		this.downloadId = downloadId;
		this.downloadManager = downloadManager;
		this.handler = otaInstaller;
		this.file = file;
		this.receiver = receiver;
	}

	@Override
	public void run() {
		OtaDownloadReceiver receiver = this.receiver;

		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(new long[]{this.downloadId});

		Cursor cursor = this.downloadManager.query(query);
		boolean timedOut = false;
		// Status 2 is DownloadManager.STATUS_RUNNING; a pending, paused, finished or no longer
		// listed download is left untouched.
		if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("status")) == 2) {
			timedOut = true;
		}
		cursor.close();

		if (timedOut) {
			OtaInstaller installer = this.handler;
			installer.getClass();
			Log.w("OtaUpdateHandler", "OTA download timeout after 10 min — cancelling");
			this.downloadManager.remove(this.downloadId);
			this.file.delete();
			try {
				// Unregistering a receiver that is no longer registered throws; any exception is
				// dropped so the cancel still counts as done.
				installer.context.unregisterReceiver(receiver);
			} catch (Exception ignored) {
			}
		}
	}
}
