package imagerequest

import android.content.Context
import coil.request.ImageRequest

/** Coil's request builder in the form the playlist preload uses: [data] set, then [build]. */
class ImageRequestBuilder(private val context: Context) {
    var data: Any? = null

    fun build(): ImageRequest = ImageRequest.Builder(context).data(data).build()
}
