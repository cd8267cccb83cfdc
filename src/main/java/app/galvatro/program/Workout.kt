package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Posture

/**
 * A workout: an ordered list of exercise steps.
 */
data class Workout(
    val id: String,
    val name: String,
    val description: String,
    val steps: List<WorkoutStep>,
    val builtIn: Boolean = false,
) {
    /**
     * Rough session length in minutes: reps at ~2.5s each (0.8s for high knees and
     * jumping jacks) plus the rests, without the rest after the last step.
     */
    val estimatedMinutes: Int
        get() {
            // Example: 10 squats plus 20 jumping jacks, 30s rest each: 25+30 + 16+30 - 30 = 71s.
            val seconds = steps.sumOf { step ->
                val perRep = when (step.exercise) {
                    ExerciseType.HIGH_KNEES, ExerciseType.JUMPING_JACK -> 0.8
                    else -> 2.5
                }
                step.reps * perRep + step.restSec
            } - (steps.lastOrNull()?.restSec ?: 0)
            // Rounds up to whole minutes, so 71s gives 2. An empty or very short plan still shows
            // 1.
            return ((seconds + 59) / 60).toInt().coerceAtLeast(1)
        }

    /** True if any step needs the floor. */
    val needsFloor: Boolean get() = steps.any { it.exercise.posture == Posture.FLOOR }

    /** Distinct exercises in the plan, in order. */
    val exercises: List<ExerciseType> get() = steps.map { it.exercise }.distinct()
}
