package app.render

/** The media zone's two player/view pairs that alternate for crossfades. */
enum class PlayerSlot { A, B }

/** The media zone's name for its slot (ZoneMediaViews.state). */
typealias LoadResult = PlayerSlot
