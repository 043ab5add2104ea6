package app.zone

/**
 * imageUrl is null when the feed entry had no non-blank image.
 */
data class RssItem(val title: String, val imageUrl: String?)
