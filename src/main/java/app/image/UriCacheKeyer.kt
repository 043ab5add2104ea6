package app.image

import android.content.res.Configuration
import android.net.Uri
import request.Config

class UriCacheKeyer : CacheKeyer<Uri> {

    override fun key(data: Uri, config: Config): String {
        // Only android.resource URIs get the night-mode bits appended; every other scheme is keyed
        // by the plain URI string.
        return if (data.scheme == "android.resource") {
            // Resource URIs can resolve differently depending on the night mode.
            val configuration = config.context.resources.configuration
            "$data-${configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK}"
        } else {
            data.toString()
        }
    }
}
