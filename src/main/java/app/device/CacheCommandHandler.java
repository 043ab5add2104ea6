package app.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltevia.signage.CredentialsRepository;
import com.jaltevia.signage.PlaybackEngine;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CacheCommandHandler {
	public final Context context;
	public final CredentialsRepository store;
	public final PlaybackEngine engine;

	public CacheCommandHandler(Context context, CredentialsRepository store, PlaybackEngine engine) {
		this.context = context;
		this.store = store;
		this.engine = engine;
		CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getIO();
		// getClass() serves only to throw if the dispatcher is null.
		dispatcher.getClass();
	}

	/** The credentials the cache commands read the device id from (the same object as store). */
	public final CredentialsRepository getCredentials() {
		return store;
	}

	/** After clear_cache: the engine polls the manifest again and reloads what it needs. */
	public final void onCacheCleared() {
		triggerRefresh(this);
	}

	public static final void triggerRefresh(CacheCommandHandler handler) {
		// The refresh runs later on the main thread; the log below fires when it is queued, not
		// when it runs.
		new Handler(Looper.getMainLooper()).post(new androidx.activity.b_2(23, handler));
		Log.d("CacheCommandHandler", "engineV2.refresh() triggered");
	}
}
