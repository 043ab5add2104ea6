/*
 * Bundles the app Context and AssetIndex that the download task reads, plus a Semaphore created
 * with three permits.
 */
package app.download;

import android.content.Context;

import java.util.concurrent.Semaphore;

public final class DownloadContext {
    public final Context appContext;
    public final AssetIndex cacheStore;
    public final Semaphore downloadSemaphore;

    public DownloadContext(Context context, AssetIndex assetIndex) {
        this.appContext = context;
        this.cacheStore = assetIndex;
        this.downloadSemaphore = new Semaphore(3);
    }
}
