/*
 * Resolves a play_content payload to an asset id, URI and media type, preferring payload keys and
 * falling back to the engine's current manifest, then starts it on engine or asks for a refresh on
 * the main thread.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltevia.signage.PlaybackEngine;

import app.manifest.DeviceManifest;
import app.manifest.ManifestAsset;

import org.json.JSONObject;

public final class PlaybackHandler {
	public PlaybackEngine engine;

	/**
	 * Trims each value and returns the first that is not blank; nulls count as blank, so
	 * firstNonBlank(null, "  ", " a ") gives "a" and all-blank input gives "".
	 */
	public static String firstNonBlank(String... values) {
		String result = "";
		for (String value : values) {
			String str = value != null ? kotlin.text.StringsKt.trim(value).toString() : null;
			if (str == null) {
				str = "";
			}
			if (!kotlin.text.StringsKt.isBlank(str)) {
				return str;
			}
		}
		return result;
	}

	/**
	 * play_content: the payload's asset (its URL, or the active manifest's asset of that id) plays
	 * now for its time, then the timeline goes on. A payload naming nothing polls the manifest.
	 */
	public final void playContent(JSONObject p) {
		String assetId = firstNonBlank(p.optString("assetId"), p.optString("asset_id"), p.optString("contentId"));
		ManifestAsset asset = null;
		DeviceManifest manifest = engine.getCurrentManifest();
		if (manifest != null) {
			for (ManifestAsset a : manifest.assets) {
				// There is no break, so when ids repeat the last matching asset wins.
				if (a.assetId.equals(assetId)) asset = a;
			}
		}
		String uri = firstNonBlank(p.optString("uri"), p.optString("url"), asset != null ? asset.uri : null);
		if (uri.isEmpty()) {
			if (!assetId.isEmpty()) throw new IllegalArgumentException("play_content: unknown asset " + assetId);
			requestRefresh("play_content");
			return;
		}
		String type = firstNonBlank(p.optString("assetType"), p.optString("mimeType"), asset != null ? asset.mimeType : null, "image");
		Log.i("PlaybackHandler", "play_content: " + assetId + " " + uri);
		// Only the part before the first slash is passed, so "video/mp4" becomes "video" and a
		// bare "image" stays as is.
		engine.playAsset(assetId, type.split("/")[0], uri);
	}

	public final void requestRefresh(String reason) {
		Log.i("PlaybackHandler", reason.concat(" — triggering engineV2.refresh() (V2 poll)"));
		new Handler(Looper.getMainLooper()).post(new androidx.activity.b_2(26, this));
	}
}
