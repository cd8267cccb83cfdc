package app.galvatro.program

import app.galvatro.analysis.MultiState

/** Immutable snapshot the UI renders after every pose frame. */
data class RunState(
    val workout: Workout,
    val index: Int,
    val phase: RunPhase,
    val stepCounts: List<Int>,
    val restRemainingMs: Long,
    val multi: MultiState,          // live tracker state
    val stepCompleted: Int?,        // index completed on THIS frame, else null
) {
    /**
     * Clamped so an out-of-range index still reads a real step.
     */
    val step: WorkoutStep get() = workout.steps[index.coerceIn(0, workout.steps.lastIndex)]
    /**
     * During REST the index already points at the coming step, so that step is what's up next.
     */
    val upNext: WorkoutStep? get() =
        if (phase == RunPhase.REST) step else workout.steps.getOrNull(index + 1)
    val count: Int get() = stepCounts.getOrElse(index) { 0 }
}
