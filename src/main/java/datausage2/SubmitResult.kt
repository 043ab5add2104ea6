package datausage2

/** The outcome of one data-usage POST, as DataUsageSubmitter.mapHttpStatus reads the status. */
enum class SubmitResult { SUCCESS, DUPLICATE, INVARIANT_ERROR, FLAG_OFF, TRANSIENT_ERROR }
