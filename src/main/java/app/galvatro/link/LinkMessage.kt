package app.galvatro.link

import app.galvatro.analysis.Cue
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.PoseFrame
import app.galvatro.program.WorkoutStep

/**
 * The messages exchanged over the link.
 */
sealed class LinkMessage {

    /** A single tracking update. */
    data class Frame(
        val t: Long,
        val exercise: ExerciseType,
        val goal: Int,
        val mirror: Boolean,
        val pose: PoseFrame?,
        val signal: Float,
        val status: TrackingStatus,
        val phase: Phase,
        val cue: Cue?,
        val angle: Float?,
        val elapsedMs: Long,
        /** Per-exercise rep totals so far. */
        val tallies: Map<ExerciseType, Int> = emptyMap(),
        /** Workout progress — null for free-form training. */
        val workout: WorkoutProgress? = null,
    ) : LinkMessage()

    /** The rep records of an exercise. */
    data class Reps(
        val exercise: ExerciseType,
        val reps: List<RepRecord>,
    ) : LinkMessage()

    /** Opens the link. */
    data class Hello(
        val device: String,
        val token: String,
        val version: Int = Protocol.VERSION,
        val lang: String = "",
    ) : LinkMessage()

    /** Resets the tallies. */
    data object Reset : LinkMessage()

    /** The schedule of a workout. */
    data class WorkoutPlan(
        val name: String,
        val subtitle: String,
        val steps: List<WorkoutStep>,
    ) : LinkMessage()

    /** Sent when a workout ends (completed or not). */
    data class WorkoutEnd(
        val completed: Boolean,
        val totals: Map<ExerciseType, Int>,
    ) : LinkMessage()
}
