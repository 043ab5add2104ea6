package app.render

/** The media zone's two player/view pairs that alternate for crossfades. */
enum class PlayerSlot { A, B }
