/*
 * Totals for one finished workout, as SessionStore writes and reads them.
 */
package app.galvatro.data

import app.galvatro.analysis.ExerciseType

data class SessionSummary(
    val dateMs: Long,
    val exercise: ExerciseType,
    val reps: Int,
    val goodReps: Int,
    val avgPeak: Float,
    val avgRepMs: Long,
    val durationMs: Long,
)
