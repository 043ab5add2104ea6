package i7

import java.util.regex.Pattern

/** The number check that the system commands run before parsing a string as a double. */
object g_2 {
    @JvmField
    val a = f_2()
}

/** [e] matches the strings that parse as a Java double (decimal or hex, with optional suffix). */
class f_2 {
    @JvmField
    val e: Pattern = Pattern.compile(
        "[\\x00-\\x20]*[+-]?(NaN|Infinity|((\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" +
            "|0[xX](\\p{XDigit}+\\.?\\p{XDigit}*|\\.\\p{XDigit}+)[pP][+-]?\\d+)[fFdD]?)[\\x00-\\x20]*"
    )
}
