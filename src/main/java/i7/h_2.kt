package i7

/** The string helpers that the command handlers call under these names. */
object h_2 {
    /** [text] without leading and trailing whitespace. */
    @JvmStatic
    fun N0(text: CharSequence): CharSequence = text.trim()

    /** True when [text] is empty or only whitespace. */
    @JvmStatic
    fun y0(text: CharSequence): Boolean = text.isBlank()
}
