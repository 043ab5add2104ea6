/*
 * Immutable headline entry, with an image URL that may be null.
 */
package app.zone

data class RssItem(@JvmField val title: String, @JvmField val imageUrl: String?)
