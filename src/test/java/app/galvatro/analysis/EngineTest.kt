/*
 * Unit tests of the rep-counting engines, fed with SimCharacter frames or with poses blended by
 * hand. The run and reps helpers step a clock 33 ms at a time and call onPose, keeping the state
 * it returns. Tests assert on the final state or on states seen along the way. They cover:
 * counting against the simulation's true rep count, depth and posture rules, switching exercises,
 * a clock that jumps back, a missing person and a rep goal.
 */
package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.Landmark
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.SimCharacter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class EngineTest {
    /** Feeds [sim]'s frames every 33 ms from [from] until [until]; returns the last state. */
    private fun MultiTracker.run(sim: SimCharacter, from: Long, until: Long): MultiState {
        var st: MultiState? = null
        var t = from
        while (t < until) { st = onPose(t, sim.frame(t)); t += 33 }
        // Throws if from is not below until, since then no frame was sent.
        return st!!
    }

    /** Landmarks moved [k] of the way from [a] towards [b]. */
    private fun blend(a: PoseFrame, b: PoseFrame, k: Float, t: Long) = PoseFrame(t, a.imageWidth, a.imageHeight,
        a.landmarks.mapValues { (j, l) ->
            val m = b.landmarks.getValue(j)
            // Visibility stays as in a and only positions move: k 0 gives a, and k 1 gives b.
            Landmark(l.x + (m.x - l.x) * k, l.y + (m.y - l.y) * k, l.z + (m.z - l.z) * k, l.visibility)
        })

    /** Reps of 2 s that move from [rest] to [k] of the way to [deep] and back, after 2 s standing. */
    private fun TrackerEngine.reps(rest: PoseFrame, deep: PoseFrame, k: Float, count: Int): EngineState {
        var st: EngineState? = null
        var t = 0L
        while (t < 2000L + count * 2000L) {
            // phase is 0 for the first 2 s, then sin(π·s/2000), where s is the time into the
            // current 2 s cycle. It rises from 0 to 1 at s 1000 and falls back to 0. For example,
            // t 3000 gives s 1000 and phase 1, so the pose reaches k of the way to deep. A count
            // of 3 runs 8 s in all.
            val phase = if (t < 2000) 0f else sin(PI * ((t - 2000) % 2000) / 2000.0).toFloat()
            st = onPose(t, blend(rest, deep, k * phase, t))
            t += 33
        }
        return st!!
    }

    @Test
    fun countsEachExerciseCloseToTheSimulatedTruth() {
        for (e in ExerciseType.entries) {
            val sim = SimCharacter(e, seed = 7)
            val tracker = MultiTracker(e)
            val st = tracker.run(sim, 0, 60_000)
            assertEquals(e, st.active)
            // A miss of one rep either way passes. The next line makes sure the simulation did at
            // least 10 reps, so that margin stays small.
            assertTrue("$e counted ${tracker.count(e)} of ${sim.truthReps}", abs(tracker.count(e) - sim.truthReps) <= 1)
            assertTrue(sim.truthReps >= 10)
        }
    }

    @Test
    fun shallowSquatCountsButIsNotGood_andCollapsedTorsoIsRejected() {
        val sim = SimCharacter(ExerciseType.SQUAT, perfect = true, noiseCm = 0f)
        val rest = sim.neutralFrame(0)
        // The deepest frame of the first perfect squat (rest 850 + down 1100 ms).
        val deep = sim.frame(2000)

        val full = TrackerEngine(ExerciseType.SQUAT).reps(rest, deep, 1f, 3)
        assertEquals(3, full.reps.size)
        assertTrue(full.reps.all { it.good })

        // k 0.55 stops each rep a little past halfway to the deepest pose. The reps are still
        // counted, but none is good, and the last one carries the go-deeper cue.
        val shallow = TrackerEngine(ExerciseType.SQUAT).reps(rest, deep, 0.55f, 3)
        assertEquals(3, shallow.reps.size)
        assertTrue(shallow.reps.none { it.good })
        assertEquals(Cue.GO_DEEPER, shallow.reps.last().cue)

        // Knees rise to hip height while the shoulders fold down and the hips stay put: the
        // thighs read deep, but it is a bend at the waist.
        val bent = PoseFrame(0, rest.imageWidth, rest.imageHeight, rest.landmarks.mapValues { (j, l) ->
            val hipY = rest.landmarks.getValue(Joint.LEFT_HIP).y
            when {
                j.name.endsWith("KNEE") -> l.copy(y = hipY + 0.005f, z = l.z + 0.05f)
                j.name.endsWith("SHOULDER") || j.name.endsWith("EAR") || j.name.endsWith("ELBOW") ||
                    j.name.endsWith("WRIST") || j == Joint.NOSE -> l.copy(y = hipY - 0.04f)
                else -> l
            }
        })
        val engine = TrackerEngine(ExerciseType.SQUAT)
        // These reps must not be counted; the engine records them in rejectedReps instead.
        val collapsed = engine.reps(rest, bent, 1f, 3)
        assertEquals(0, collapsed.reps.size)
        assertTrue(engine.rejectedReps >= 1)
    }

    @Test
    fun switchesToAnotherExerciseAfterTwoBufferedReps_unlessBarred() {
        val jacks = SimCharacter(ExerciseType.JUMPING_JACK, seed = 3, perfect = true)
        val tracker = MultiTracker(ExerciseType.SQUAT)
        var switched: MultiState? = null
        var t = 0L
        while (switched == null && t < 20_000) {
            // Keeps the first state whose switchedFrom is set; 20 s caps the search.
            tracker.onPose(t, jacks.frame(t)).takeIf { it.switchedFrom != null }?.let { switched = it }
            t += 33
        }
        assertNotNull(switched)
        assertEquals(ExerciseType.SQUAT, switched!!.switchedFrom)
        assertEquals(ExerciseType.JUMPING_JACK, switched!!.active)
        // The buffered reps are credited to the new exercise, numbered from 1.
        assertEquals(listOf(1, 2), switched!!.credited.map { it.index })
        assertEquals(0, tracker.count(ExerciseType.SQUAT))

        // With canSwitchTo always false, the tracker stays on squats and the jacks land in no
        // tally.
        val barred = MultiTracker(ExerciseType.SQUAT).apply { canSwitchTo = { false } }
        val st = barred.run(SimCharacter(ExerciseType.JUMPING_JACK, seed = 3, perfect = true), 0, 20_000)
        assertEquals(ExerciseType.SQUAT, st.active)
        assertTrue(barred.allTallies.values.all { it.isEmpty() })

        // A manual switch hands the buffered reps over too.
        val manual = MultiTracker(ExerciseType.SQUAT, switchAfter = 100)
        manual.run(SimCharacter(ExerciseType.JUMPING_JACK, seed = 3, perfect = true), 0, 5_000)
        // Setting active by hand must credit the buffered jacks, at least two of them.
        manual.active = ExerciseType.JUMPING_JACK
        assertTrue(manual.count(ExerciseType.JUMPING_JACK) >= 2)
    }

    @Test
    fun rewindRebuildsTheFiltersButKeepsTheReps() {
        val sim = SimCharacter(ExerciseType.SQUAT, seed = 5)
        val engine = TrackerEngine(ExerciseType.SQUAT)
        var t = 0L
        while (t < 15_000) { engine.onPose(t, sim.frame(t)); t += 33 }
        val before = engine.repList.size
        assertTrue(before > 0)
        // The clock jumps back 10 s, as when a new camera session starts.
        val st = engine.onPose(5_000, sim.neutralFrame(5_000))
        assertEquals(before, st.reps.size)
        // After the jump, history holds only the 5000 ms frame, while the rep list survives.
        assertEquals(listOf(5_000L), st.history.map { it.t })
    }

    @Test
    fun noBodyShowsTheCueAndGoalAnnouncesOnce() {
        // With goal 2, SET_DONE must appear only when the repList size is 2, even as more reps
        // follow.
        val engine = TrackerEngine(ExerciseType.SQUAT).apply { goal = 2 }
        // A null frame stands for no person in view.
        val none = engine.onPose(100, null)
        assertEquals(TrackingStatus.NO_PERSON, none.status)
        assertEquals(Cue.SHOW_BODY, none.cue)

        val sim = SimCharacter(ExerciseType.SQUAT, perfect = true)
        val doneAt = HashSet<Int>()
        var t = 1000L
        while (t < 20_000) {
            if (engine.onPose(t, sim.frame(t)).cue == Cue.SET_DONE) doneAt += engine.repList.size
            t += 33
        }
        assertTrue(engine.repList.size > 2)
        assertEquals(setOf(2), doneAt)
    }
}
