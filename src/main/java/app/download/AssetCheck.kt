package app.download

/** The result of verifying one downloaded asset. */
data class AssetCheck(val assetId: String, val status: VerifyStatus, val message: String?, val path: String?)

enum class VerifyStatus { PASSED, NO_CHECKSUM, MISSING, SIZE_MISMATCH, HASH_MISMATCH }
