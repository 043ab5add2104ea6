package app.util

import app.manifest.ManifestZone

/** Shared empty values. */
object Defaults {
    /** No zones: what a released zone layout holds. */
    @JvmField
    val EMPTY: List<ManifestZone> = emptyList()
}
