/*
 * Provides system commands with a main-thread handler, a parser that turns a JSON "value" into a
 * whole percentage, and a launcher that brings MainActivity up with a chosen intent action;
 * session stays null until its creator assigns it.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltevia.signage.DeviceSettings;
import com.jaltevia.signage.MainActivity;
import com.jaltevia.signage.PlaybackEngine;

import org.json.JSONObject;

public final class SystemCommandHandler {
	public final Context context;
	public final PlaybackEngine engine;
	public final Handler handler;
	public final String tag;
	public DeviceSettings session;

	public SystemCommandHandler(Context context, PlaybackEngine playbackEngine) {
		this.context = context;
		this.engine = playbackEngine;
		this.handler = new Handler(Looper.getMainLooper());
		this.tag = "SystemHandler";
	}

	// Reads "value" as a percentage; fractions strictly between 0 and 1 are scaled to 0..100.
	public static Integer parsePercent(JSONObject jSONObject) {
		double d;
		Object opt = jSONObject.opt("value");
		// A missing key gives null; JSONObject.NULL and any other type fall to the final else and
		// also give null.
		if (opt == null) {
			return null;
		}
		if (opt instanceof Integer) {
			d = ((Integer) opt).intValue();
		} else if (opt instanceof Long) {
			d = ((Long) opt).longValue();
		} else if (opt instanceof Double) {
			d = ((Double) opt).doubleValue();
		} else if (opt instanceof Float) {
			d = ((Float) opt).floatValue();
		} else if (opt instanceof String) {
			String str = (String) opt;
			Double d2 = null;
			try {
				i7.f_2 f2 = i7.g_2.a;
				f2.getClass();
				// A string is parsed only if it matches the pattern first, so text that fails it
				// yields null without an exception.
				if (f2.e.matcher(str).matches()) {
					d2 = Double.parseDouble(str);
				}
			} catch (NumberFormatException e) {
			}
			if (d2 == null) {
				return null;
			}
			d = d2.doubleValue();
		} else {
			return null;
		}
		if (Double.isNaN(d)) {
			return null;
		}
		// Scaled fractions are truncated: 0.5 gives 50 and 0.257 gives 25; 0, 1, negatives and
		// values above 1 go to c8.l_2.h with 100 instead.
		int i = 0 <= d && d <= 1.0d && d != 0.0d && d != 1.0d
				? (int) (d * 100.0d)
				: (int) c8.l_2.h(d, 100.0d);
		return Integer.valueOf(i);
	}

	public final void launchActivity(String action) {
		Context ctx = this.context;
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setAction(action);
		intent.addFlags(872415232);
		ctx.startActivity(intent);
	}
}
