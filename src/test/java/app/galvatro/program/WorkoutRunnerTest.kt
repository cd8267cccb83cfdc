/*
 * Tests of WorkoutRunner, which moves a workout through READY, ACTIVE, REST and DONE as frames
 * arrive. The clock t carries on between feed calls, so each test keeps one timeline across
 * exercises. feed stops after the frame whose state meets the condition, or after 30 s. The
 * workout asks for 2 squats, then 3 jumping jacks, with the rest after the squats running 3 s.
 */
package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.ExerciseType.JUMPING_JACK
import app.galvatro.analysis.ExerciseType.SQUAT
import app.galvatro.pose.SimCharacter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutRunnerTest {
    private val workout = Workout("w", "Test", "", listOf(WorkoutStep(SQUAT, 2, 3), WorkoutStep(JUMPING_JACK, 3, 0)))
    private var t = 0L

    /** Feeds frames every 33 ms until [stop] holds or 30 s pass; returns every state seen. */
    private fun WorkoutRunner.feed(frame: (Long) -> app.galvatro.pose.PoseFrame, stop: (RunState) -> Boolean): List<RunState> {
        val seen = ArrayList<RunState>()
        val end = t + 30_000
        while (t < end) {
            val st = onPose(t, frame(t)).also { seen += it }
            t += 33
            // The state that met stop is kept in the result, and t has already moved on by 33 ms.
            if (stop(st)) break
        }
        return seen
    }

    @Test
    fun walksReadyActiveRestAndDone() {
        val runner = WorkoutRunner(workout)
        val squats = SimCharacter(SQUAT, perfect = true)
        val jacks = SimCharacter(JUMPING_JACK, perfect = true)

        val first = runner.feed(squats::frame) { it.phase == RunPhase.REST }
        assertEquals(RunPhase.READY, first.first().phase)
        assertTrue(first.any { it.phase == RunPhase.ACTIVE && it.index == 0 })
        val rest = first.last()
        assertEquals(0, rest.stepCompleted)
        assertEquals(1, rest.index)
        assertEquals(listOf(2, 0), rest.stepCounts)
        // The rest starts at 3 s and has just begun, so between 2900 and 3000 ms remain.
        assertTrue(rest.restRemainingMs in 2_900..3_000)
        // During the rest, the tracker already watches the next step's exercise.
        assertEquals(JUMPING_JACK, runner.tracker.active)

        // Standing still, the rest runs out and the next step waits for its first rep.
        val waiting = runner.feed(squats::neutralFrame) { it.phase != RunPhase.REST }.last()
        assertEquals(RunPhase.READY, waiting.phase)

        val done = runner.feed(jacks::frame) { it.phase == RunPhase.DONE }.last()
        assertEquals(RunPhase.DONE, done.phase)
        assertEquals(1, done.stepCompleted)
        assertEquals(listOf(2, 3), done.stepCounts)
        assertEquals(mapOf(SQUAT to 2, JUMPING_JACK to 3), runner.totals())
    }

    @Test
    fun startingTheNextExerciseEarlyClosesTheStep() {
        val runner = WorkoutRunner(workout)
        val jacks = SimCharacter(JUMPING_JACK, perfect = true)
        // Jacks during the squat step close that step with 0 squats. The runner moves to step 1 as
        // ACTIVE, with the jacks that caused the switch, two here, already counted.
        val st = runner.feed(jacks::frame) { it.index == 1 }.last()
        assertEquals(0, st.stepCompleted)
        assertEquals(RunPhase.ACTIVE, st.phase)
        assertEquals(listOf(0, 2), st.stepCounts)
    }

    @Test
    fun skipEndsRestThenStepsThenTheWorkout() {
        val runner = WorkoutRunner(workout)
        val squats = SimCharacter(SQUAT, perfect = true)
        runner.feed(squats::frame) { it.phase == RunPhase.REST }
        // Skip during the rest ends it, and the next frame finds step 1 waiting in READY.
        runner.skip(t)
        assertEquals(1, runner.index)
        assertEquals(RunPhase.READY, runner.onPose(t, squats.neutralFrame(t)).phase)

        val fresh = WorkoutRunner(workout)
        // On a fresh runner, skip closes step 0 and moves the tracker to jacks. A second skip ends
        // the workout, and a skip after DONE leaves the index at 1.
        fresh.skip(0)
        assertEquals(1, fresh.index)
        assertEquals(RunPhase.READY, fresh.phase)
        assertEquals(ExerciseType.JUMPING_JACK, fresh.tracker.active)
        fresh.skip(0)
        assertEquals(RunPhase.DONE, fresh.phase)
        fresh.skip(0)
        assertEquals(1, fresh.index)
    }
}
