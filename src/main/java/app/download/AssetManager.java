package app.download;

import android.content.Context;

import com.jaltevia.signage.PlaybackCallback;
import com.jaltevia.signage.CredentialsRepository;

import app.manifest.ManifestStore;

public final class AssetManager {
    public final PlaybackCallback callback;
    public final AssetIndex assetCache;
    public final DownloadContext downloadContext;
    public final ManifestStore scheduler;
    public final AssetSource httpClientHolder;
    public final AssetCacheHolder holderCache;
    public androidx.room.g_2 database;
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile String baseUrl = "";
    public CredentialsRepository primaryStore;
    public CredentialsRepository secondaryStore;

    /**
     * Keeps the given collaborators. The context is not stored, and database, primaryStore and
     * secondaryStore are not set here, so they start as null.
     */
    public AssetManager(Context context, ManifestStore scheduler, DownloadContext downloadContext, AssetSource httpClientHolder, AssetIndex assetCache, AssetCacheHolder holderCache, PlaybackCallback callback) {
        this.scheduler = scheduler;
        this.downloadContext = downloadContext;
        this.httpClientHolder = httpClientHolder;
        this.assetCache = assetCache;
        this.holderCache = holderCache;
        this.callback = callback;
    }

    /** Where an activated publish goes (the engine applies it). */
    public PlaybackCallback onActivated;

    /**
     * A manifest received from the poll. Until the publish sync (download, verify, stage) is joined
     * here, the manifest is handed on as activated.
     */
    public void receive(app.manifest.DeviceManifest manifest, String manifestJson) {
        if (onActivated != null) onActivated.invoke(manifest);
    }
}
