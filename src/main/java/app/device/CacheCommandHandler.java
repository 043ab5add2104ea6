package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltevia.signage.CredentialsRepository;
import com.jaltevia.signage.PlaybackEngine;

import k7.e0_2;
import k7.n0_2;
import k7.x1_2;

public final class CacheCommandHandler {
	public final Context context;
	public final CredentialsRepository store;
	public final PlaybackEngine engine;
	public final p7.e_2 scope;

	public CacheCommandHandler(Context context, CredentialsRepository store, PlaybackEngine engine) {
		this.context = context;
		this.store = store;
		this.engine = engine;
		r7.d_2 dispatcher = n0_2.b;
		x1_2 job = e0_2.c();
		// getClass() serves only to throw if the dispatcher is null.
		dispatcher.getClass();
		this.scope = e0_2.a(c8.d_2.M(dispatcher, job));
	}

	public static final void triggerRefresh(CacheCommandHandler handler) {
		// The refresh runs later on the main thread; the log below fires when it is queued, not
		// when it runs.
		new Handler(Looper.getMainLooper()).post(new androidx.activity.b_2(23, handler));
		Log.d("CacheCommandHandler", "engineV2.refresh() triggered");
	}
}
