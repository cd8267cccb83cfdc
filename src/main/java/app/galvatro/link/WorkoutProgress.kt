package app.galvatro.link

import app.galvatro.program.RunPhase

/** Where a guided workout stands, for the TV: step index, phase, reps per step and rest left. */
data class WorkoutProgress(
    val index: Int,
    val phase: RunPhase,
    val stepCounts: List<Int>,
    val restRemainingMs: Long,
)
