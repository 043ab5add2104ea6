package app.download

/** An asset key as its two parts, written "first:second". */
typealias DownloadKey = Pair<String, Int>
