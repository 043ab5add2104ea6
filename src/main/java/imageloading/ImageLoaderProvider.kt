package imageloading

import android.content.Context
import coil.Coil
import coil.ImageLoader

/** The app's one Coil image loader, which the zones and the preload share. */
object ImageLoaderProvider {
    fun get(context: Context): ImageLoader = Coil.imageLoader(context)
}
