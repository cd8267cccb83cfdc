/*
 * Exercises MainActivity's free training with simulated movers fed in place of camera poses. It
 * checks rep counting, automatic switching to a new exercise, and saving one SessionStore set per
 * exercise, as well as the goal ring, the view toggle and the exercise chips. Camera permission is
 * granted before each test.
 */
package app.galvatro

import android.content.Intent
import app.galvatro.analysis.ExerciseType
import app.galvatro.data.SessionStore
import app.galvatro.pose.SimCharacter
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FreeTrainingTest {
    @Before fun camera() = grantCamera()

    @Test
    fun countsRepsAndSavesOneSetPerExercise() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("exercise", "squat")).setup().get()
        val b = main.binding
        b.btnSave.performClick()
        // With nothing counted, saving only shows a toast.
        assertEquals("No reps to save yet", ShadowToast.getTextOfLatestToast())

        // A fixed seed makes the simulated movement repeat exactly between runs.
        val sim = SimCharacter(ExerciseType.SQUAT, seed = 11)
        main.feed(sim, 0, 30_000)
        val squats = b.ring.value.toInt()
        // The count may differ from the simulator's own rep total by one either way, and must
        // reach at least five.
        assertTrue(squats >= 5 && kotlin.math.abs(squats - sim.truthReps) <= 1)
        assertTrue(b.tallies.text.contains("Squats $squats"))
        // Jumping jacks: the tracker switches to them on its own.
        main.feed(SimCharacter(ExerciseType.JUMPING_JACK, seed = 11), 30_000, 45_000)
        // Chips sit in ExerciseType order, so the chip index is the ordinal.
        assertTrue((main.binding.exerciseChips.getChildAt(ExerciseType.JUMPING_JACK.ordinal) as Chip).isChecked)

        b.btnSave.performClick()
        val saved = SessionStore(RuntimeEnvironment.getApplication()).all()
        // One set per exercise, in the order they were trained, with the squat set holding the
        // ring's count.
        assertEquals(listOf(ExerciseType.SQUAT, ExerciseType.JUMPING_JACK), saved.map { it.exercise })
        assertEquals(squats, saved[0].reps)
        assertTrue(saved[1].reps >= 5)
        // Saving resets the ring, so a second save has nothing to store.
        assertEquals("0", b.ring.value)
        b.btnSave.performClick()
        assertEquals("No reps to save yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ringCyclesTheGoal_viewTogglesAvatar_chipPicksTheExercise() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = main.binding
        assertEquals("of 10", b.ring.caption)
        b.ring.performClick()
        // The default goal is 10 reps, and a tap on the ring moves it to 15.
        assertEquals("of 15", b.ring.caption)
        assertEquals("Goal: 15 reps", ShadowToast.getTextOfLatestToast())

        // The button names the mode it switches to, so after a tap it reads "Camera" while the
        // overlay shows the avatar.
        assertEquals("Avatar", b.btnView.text.toString())
        b.btnView.performClick()
        assertEquals("Camera", b.btnView.text.toString())
        assertEquals(app.galvatro.ui.RenderMode.AVATAR, b.overlay.mode)

        b.exerciseChips.getChildAt(ExerciseType.PUSH_UP.ordinal).performClick()
        assertEquals(ExerciseType.PUSH_UP.plural, b.exerciseLabel.text.toString())
        // The pick is kept for the next start.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ExerciseType.PUSH_UP.plural, next.binding.exerciseLabel.text.toString())
        // Both the exercise pick and the goal survive into a new activity instance.
        assertEquals("of 15", next.binding.ring.caption)
    }
}
