package app.galvatro.analysis

/** Per-frame, exercise-specific measurement. */
data class Measurement(
    val signal: Float,
    val angleDeg: Float?,
    val frontal: Boolean,
    val formCue: Cue?,
    /** Whether this frame is usable; defaults to true. */
    val valid: Boolean = true,
)
