/*
 * Carries one unsent usage report: key, sequence, interval, byte counts and JSON body.
 */
package datausage2

data class PendingReport(
    val idempotencyKey: String,
    val reportSeq: Int,
    val intervalStartMs: Long,
    val intervalEndMs: Long,
    val uidUpBytes: Long,
    val uidDownBytes: Long,
    val networkType: String,
    val snapshotJson: String
)
