package app.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public final class OtaInstaller {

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
			Uri uri = u.c_2.b(ctx, authority, apkFile);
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
}
