package app.manifest

/** How an item replaces the previous one; [value] is its name in the manifest JSON. */
enum class TransitionType(val value: String) {
    CUT("cut"), FADE("fade");

    companion object {
        /** An unknown or missing transition is a cut. */
        fun fromValue(value: String?): TransitionType = entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: CUT
    }
}
