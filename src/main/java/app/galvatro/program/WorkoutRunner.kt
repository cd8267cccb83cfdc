package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.MultiState
import app.galvatro.analysis.MultiTracker
import app.galvatro.pose.PoseFrame

/**
 * Drives a [Workout] off the pose stream.
 */
class WorkoutRunner(
    val workout: Workout,
    startIndex: Int = 0,
) {
    /**
     * startIndex must be a valid step index, or construction throws.
     */
    val tracker = MultiTracker(workout.steps[startIndex].exercise)

    var index: Int = startIndex
        private set
    var phase: RunPhase = RunPhase.READY
        private set

    private val counts = IntArray(workout.steps.size)
    /**
     * Tracker count when each step began. Subtracting it keeps earlier reps of the same exercise
     * out of this step's count.
     */
    private val base = IntArray(workout.steps.size)
    private var restEnd = 0L

    init {
        // The tracker may only switch to the next step's exercise while a step is
        // ready or active.
        tracker.canSwitchTo = { next ->
            (phase == RunPhase.READY || phase == RunPhase.ACTIVE) &&
                next == workout.steps.getOrNull(index + 1)?.exercise
        }
    }

    /** Process one frame. Returns the snapshot the UI should render. */
    fun onPose(t: Long, frame: PoseFrame): RunState {
        // Frames still reach the tracker after DONE, so session totals keep growing.
        val multi = tracker.onPose(t, frame)
        if (phase == RunPhase.DONE) return state(t, multi, null)

        var completed: Int? = null

        // Next step started moving early: close out the current one and snap onto it
        // immediately, keeping the reps already credited to the next exercise.
        if (multi.switchedFrom != null &&
            (phase == RunPhase.READY || phase == RunPhase.ACTIVE)
        ) {
            completed = index
            // Freeze the finished step's count before the index moves on.
            counts[index] = tracker.count(workout.steps[index].exercise) - base[index]
            index += 1
            // canSwitchTo only allows an existing next step, so index + 1 is in range. Subtracting
            // the credited reps keeps them in the new step's count.
            base[index] = tracker.count(workout.steps[index].exercise) - multi.credited.size
            phase = RunPhase.ACTIVE
        }

        val step = workout.steps[index]
        val count = tracker.count(step.exercise)
        counts[index] = count - base[index]

        when (phase) {
            // First rep of a step -> start it.
            RunPhase.READY -> if (counts[index] > 0) phase = RunPhase.ACTIVE
            RunPhase.REST -> {
                if (counts[index] > 0) {
                    // User jumped the rest by moving -> start the next step immediately.
                    phase = RunPhase.ACTIVE
                } else if (t >= restEnd) {
                    // The rest ran out with no movement, so wait for the first rep.
                    phase = RunPhase.READY
                }
            }
            else -> Unit
        }

        // READY is included, so a step whose reps are 0 or fewer completes on its first frame.
        if ((phase == RunPhase.ACTIVE || phase == RunPhase.READY) && counts[index] >= step.reps) {
            completed = index
            if (index == workout.steps.lastIndex) {
                phase = RunPhase.DONE
            } else {
                index++
                val nextEx = workout.steps[index].exercise
                // Switch the tracker before reading the base, so the base is the new exercise's
                // count at this moment.
                tracker.active = nextEx
                base[index] = tracker.count(nextEx)
                // Uses the rest of the step just finished, captured before the index moved.
                restEnd = t + step.restSec * 1000L
                phase =
                    if (step.restSec > 0) RunPhase.REST else RunPhase.READY
            }
        }

        return state(t, multi, completed)
    }

    /** Skip the remainder of the current step/rest and move to the next thing. */
    fun skip(t: Long) {
        if (phase == RunPhase.DONE) return
        if (phase == RunPhase.REST) {
            // Ending the rest here lets the next frame move to READY. The index stays put.
            restEnd = t
            return
        }
        if (index == workout.steps.lastIndex) phase = RunPhase.DONE
        else {
            index++
            val nextEx = workout.steps[index].exercise
            tracker.active = nextEx
            base[index] = tracker.count(nextEx)
            phase = RunPhase.READY
        }
    }

    private fun state(t: Long, multi: MultiState, completed: Int?) = RunState(
        workout = workout,
        index = index,
        phase = phase,
        stepCounts = counts.toList(),
        restRemainingMs = if (phase == RunPhase.REST) (restEnd - t).coerceAtLeast(0L) else 0L,
        multi = multi,
        stepCompleted = completed,
    )

    /** Session reps per exercise. */
    fun totals(): Map<ExerciseType, Int> =
        tracker.allTallies.mapValues { it.value.size }
}
