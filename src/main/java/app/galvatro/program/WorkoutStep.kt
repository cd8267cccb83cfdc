package app.galvatro.program

import app.galvatro.analysis.ExerciseType

/** One block of a workout: do [reps] of [exercise], then rest [restSec] seconds. */
data class WorkoutStep(
    val exercise: ExerciseType,
    val reps: Int,
    val restSec: Int = 30,
)
