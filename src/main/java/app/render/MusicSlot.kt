package app.render

/** Runtime representation of a schedule slot with active days. */
data class MusicSlot(
    val trackUrl: String,
    val trackName: String,
    val trackSize: Long?,
    val startTime: String,
    val endTime: String,
    val activeDays: List<Int>,
)
