package app.uri

import android.content.res.Resources
import android.net.Uri
import helpers.Closer
import java.io.File
import java.nio.ByteBuffer
import net.WebAddress
import options.Config

/**
 * kind picks how load reads source: 0 byte array, 1 file Uri, 2 WebAddress, 3 resource id, 4 named
 * android.resource Uri, anything else a string. A source of the wrong type throws
 * ClassCastException.
 */
class UriLoader(val kind: Int) {

    fun load(source: Any, config: Config): Any? {
        when (kind) {
            0 -> {
                return ByteBuffer.wrap(source as ByteArray)
            }
            1 -> {
                val uri = source as Uri

                if (Closer.isReservedUri(uri)) {
                    return null
                }

                val scheme = uri.scheme
                val isFileScheme = scheme == null || scheme == "file"

                if (!isFileScheme) {
                    return null
                }

                val path = uri.path.orEmpty()
                // A relative path or a Uri with no path segments yields null, not a File.
                val hasLocalPath = path.isNotEmpty() && path.first().equals('/', false)
                val hasSegments = uri.pathSegments.isNotEmpty()

                if (!hasLocalPath || !hasSegments) {
                    return null
                }

                return if (uri.scheme == "file") {
                    uri.path?.let(::File)
                } else {
                    // With no scheme, the whole Uri string is taken as the file path.
                    File(uri.toString())
                }
            }
            2 -> {
                val address = source as WebAddress

                return address.url
            }
            3 -> {
                val resId = (source as Number).toInt()

                return try {
                    // An unknown id throws NotFoundException; that and a null entry name both give
                    // null.
                    if (config.context.resources.getResourceEntryName(resId) == null) {
                        null
                    } else {
                        Uri.parse("android.resource://${config.context.packageName}/$resId")
                    }
                } catch (e: Resources.NotFoundException) {
                    null
                }
            }
            4 -> {
                val uri = source as Uri

                if (uri.scheme != "android.resource") {
                    return null
                }

                val authority = uri.authority

                if (authority == null || authority.isBlank()) {
                    return null
                }

                if (uri.pathSegments.size != 2) {
                    return null
                }

                val packageName = uri.authority.orEmpty()
                val res = config.context.packageManager.getResourcesForApplication(packageName)
                val id = res.getIdentifier(
                    uri.pathSegments[1],
                    uri.pathSegments[0],
                    packageName
                )

                // getIdentifier returns 0 when nothing matches; this throws IllegalStateException
                // instead of returning null.
                check(id != 0) { "Invalid android.resource URI: $uri" }

                return Uri.parse("android.resource://$packageName/$id")
            }
            else -> {
                return Uri.parse(source as String)
            }
        }
    }
}
