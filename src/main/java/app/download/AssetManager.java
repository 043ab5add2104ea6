package app.download;

import android.content.Context;

import com.jaltevia.signage.CredentialsRepository;

import app.manifest.ManifestStore;

public final class AssetManager {
    public kotlin.jvm.functions.Function1<Object, kotlin.Unit> onActivated;
    public final AssetIndex assetCache;
    public final DownloadContext downloadContext;
    public final ManifestStore scheduler;
    public final AssetSource httpClientHolder;
    public final AssetCacheHolder holderCache;
    public androidx.room.LoadResult onFailure;
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile String baseUrl = "";
    public CredentialsRepository primaryStore;
    public CredentialsRepository secondaryStore;
    /** Called with the download percentage while a publish syncs; onActivated gets the activated manifest. */
    public kotlin.jvm.functions.Function1<Object, kotlin.Unit> onProgress;

    /**
     * Keeps the given collaborators, the credentials as primaryStore. The context is not stored,
     * and secondaryStore is not set here, so it starts as null.
     */
    public AssetManager(Context context, ManifestStore scheduler, DownloadContext downloadContext, AssetSource httpClientHolder, AssetIndex assetCache, AssetCacheHolder holderCache, CredentialsRepository credentials) {
        this.scheduler = scheduler;
        this.downloadContext = downloadContext;
        this.httpClientHolder = httpClientHolder;
        this.assetCache = assetCache;
        this.holderCache = holderCache;
        this.primaryStore = credentials;
        // Publish failures set the device status to ERROR.
        this.onFailure = new androidx.room.LoadResult(4);
    }
}
