package app.render

/** The two alternating player/image slots of a playlist zone. */
enum class ActiveSlot { A, B }
