/*
 * Coroutine body that fetches one manifest asset into the AssetIndex cache and can resume a
 * partial download. It first asks the index for the asset id and returns success with that path
 * when found. Otherwise it streams the HTTP body into a ".tmp" file, sending a Range header when
 * that file already holds bytes, then registers the file with the index. HTTP errors, an empty
 * body, a null registration and any Exception all come back as a failed DownloadResult with a
 * message instead of being thrown. There is no suspension point, so the whole body runs
 * synchronously on the calling thread.
 */
package app.download;

import android.util.Log;

import kotlin.jvm.functions.Function2;

import com.jaltevia.signage.network.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import okhttp3.internal.connection.RealCall;

import kotlin.ResultKt;

import kotlin.io.ByteStreamsKt;

import kotlin.io.CloseableKt;

import app.manifest.ManifestAsset;

public final class AssetDownloadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DownloadContext $downloadEnv;
    public final ManifestAsset $request;

    public AssetDownloadTask(DownloadContext downloadContext, ManifestAsset manifestAsset, Continuation continuation) {
        // Arity 2 matches Function2: the scope and the continuation.
        super(2, continuation);
        this.$downloadEnv = downloadContext;
        this.$request = manifestAsset;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AssetDownloadTask(this.$downloadEnv, this.$request, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invocation runs a new copy, so this instance's fields are never changed.
        return ((AssetDownloadTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows when the coroutine was resumed with a failure, before any work starts.
        ResultKt.throwOnFailure(obj);
        DownloadContext downloadContext = this.$downloadEnv;
        AssetIndex assetIndex = downloadContext.cacheStore;
        ManifestAsset manifestAsset = this.$request;
        String lookupId = manifestAsset.assetId;
        String url = manifestAsset.uri;
        String assetId = manifestAsset.assetId;
        // A non-null path means the asset is already registered, so no request is made.
        String cachedPath = assetIndex.lookup(lookupId);
        if (cachedPath != null) {
            Log.d("AssetDownloader", "Already cached: ".concat(assetId));
            return new DownloadResult(assetId, true, cachedPath, null, 8);
        }
        // The partial file is the converted name plus ".tmp" in the index directory, so a later
        // run for the same asset finds it again.
        File file = new File(assetIndex.directory, AssetIndex.toFileName(assetId).concat(".tmp"));
        boolean exists = file.exists();
        long offset = 0L;
        // Only a non-empty leftover gives an offset; for example a 4096-byte temp file sends
        // "Range: bytes=4096-".
        if (exists && file.length() > 0L) {
            offset = file.length();
        }
        try {
            HttpClientProvider httpClientProvider = HttpClientProvider.INSTANCE;
            OkHttpClient client = httpClientProvider.get(downloadContext.appContext);
            Request.Builder builder = new Request.Builder().url(url).get();
            // offset is never negative here, so a positive sign means "resume".
            int offsetSign = offset < 0L ? -1 : (offset == 0L ? 0 : 1);
            if (offsetSign > 0) {
                builder.addHeader("Range", "bytes=" + offset + "-");
                Log.d("AssetDownloader", "Resuming " + assetId + " from byte " + offset);
            }
            // Blocks until the response headers arrive.
            Response response = ((RealCall) client.newCall(builder.build())).execute();
            DownloadResult failedResult;
            // the response is closed afterwards; a close failure after an error is added as suppressed
            try {
                if (!response.isSuccessful() && response.code() != 206) {
                    failedResult = new DownloadResult(assetId, false, null, "HTTP " + response.code() + " for " + url, 4);
                } else {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        failedResult = new DownloadResult(assetId, false, null, "Empty response body", 4);
                    } else {
                        FileOutputStream stream;
                        // append only when the server honoured the range request
                        if (offsetSign > 0 && response.code() == 206) {
                            stream = new FileOutputStream(file, true);
                        } else {
                            // The server sent the whole file (for example 200 despite the Range),
                            // so the old partial is dropped and rewriting starts at byte zero.
                            file.delete();
                            stream = new FileOutputStream(file, false);
                        }
                        try {
                            // Copies in 32 KiB chunks; on failure the stream is closed and the
                            // error rethrown, leaving the partial file for a later resume.
                            ByteStreamsKt.copyTo(responseBody.byteStream(), stream, 32768);
                        } catch (Throwable throwable) {
                            CloseableKt.closeFinally(stream, throwable);
                            throw throwable;
                        }
                        stream.close();
                        // A null failedResult marks success for the steps after the response is
                        // closed.
                        failedResult = null;
                    }
                }
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(response, throwable);
                throw throwable;
            }
            response.close();
            if (failedResult != null) {
                return failedResult;
            }
            String mimeType = manifestAsset.mimeType;
            // Hands the temp file and MIME type to the index; a null return means it could not be
            // stored.
            String storedPath = assetIndex.register(assetId, mimeType, file);
            if (storedPath == null) {
                return new DownloadResult(assetId, false, null, "Registration failed", 4);
            }
            Log.i("AssetDownloader", "Downloaded: " + assetId + " \u2192 " + storedPath);
            return new DownloadResult(assetId, true, storedPath, null, 8);
        } catch (Exception exception) {
            // getMessage() may be null, and that value becomes the result's message.
            Log.e("AssetDownloader", "Download failed for " + assetId + ": " + exception.getMessage());
            return new DownloadResult(assetId, false, null, exception.getMessage(), 4);
        }
    }
}
