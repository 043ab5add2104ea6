package app.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltevia.signage.PlaybackEngine;

public final class PlaybackHandler {
	public PlaybackEngine engine;

	/**
	 * Null entries count as empty; returns "" when no value passes the check.
	 */
	public static String firstNonBlank(String... values) {
		String result = "";
		for (String value : values) {
			String str = value != null ? i7.h_2.N0(value).toString() : null;
			if (str == null) {
				str = "";
			}
			if (!i7.h_2.y0(str)) {
				return str;
			}
		}
		return result;
	}

	public final void requestRefresh(String reason) {
		// reason must not be null, since concat is called on it.
		Log.i("PlaybackHandler", reason.concat(" — triggering engineV2.refresh() (V2 poll)"));
		// Only queues the refresh on the main thread.
		new Handler(Looper.getMainLooper()).post(new androidx.activity.b_2(26, this));
	}
}
