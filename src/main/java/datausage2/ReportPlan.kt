package datausage2

/**
 * One sampled interval: the per-category byte pairs (up, down), the uid byte deltas sent as
 * `uid`, and the absolute uid readings that become the next baselines once the report is done.
 */
data class ReportPlan(
    val snapshot: Snapshot,
    val deviceTsMs: Long,
    val intervalStartMs: Long,
    val intervalEndMs: Long,
    val networkType: String,
    val uploadBytes: Long,
    val downloadBytes: Long,
    val uidUpBytes: Long,
    val uidDownBytes: Long,
    val idempotencyKey: String,
    val reportSeq: Int,
    val shouldSubmit: Boolean,
    val skipReason: String?
)
