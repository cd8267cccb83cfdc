package app.galvatro.analysis

/**
 * @param index        1-based position in the exercise's tally
 * @param startMs/endMs rep boundaries
 * @param extremeAngle representative range-of-motion angle
 * @param good         the rep's quality
 * @param cue          the form correction to show
 */
data class RepRecord(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val peakMs: Long,
    val peak: Float,
    val extremeAngle: Float?,
    val good: Boolean,
    val cue: Cue,
) { val durationMs get() = endMs - startMs }
