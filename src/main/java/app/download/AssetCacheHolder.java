/*
 * Holds the AssetIndex passed in; the Context argument is neither stored nor used.
 */
package app.download;

import android.content.Context;

public final class AssetCacheHolder {
    public final AssetIndex cache;

    public AssetCacheHolder(Context context, AssetIndex assetIndex) {
        this.cache = assetIndex;
    }
}
