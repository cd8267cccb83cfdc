/*
 * End-to-end tests of a program run that starts from the Home screen. setUp grants the camera and
 * saves a workout "mine" of two steps, squats then calf raises, each asking for 2 reps. It also
 * saves a program whose sessions are "mine", "mine" and "calf". startFromHome taps the Start
 * button on the program's card, checks the intent that was started, and launches MainActivity with
 * it. feed then plays simulated frames, and the tests check the summary dialog, the stored
 * sessions and the program's next session index.
 */
package app.galvatro

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.galvatro.analysis.ExerciseType
import app.galvatro.data.SessionStore
import app.galvatro.data.WorkoutStore
import app.galvatro.pose.SimCharacter
import app.galvatro.program.Program
import app.galvatro.program.Workout
import app.galvatro.program.WorkoutStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkoutFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: WorkoutStore

    @Before
    fun setUp() {
        grantCamera()
        store = WorkoutStore(app)
        store.saveWorkout(Workout("mine", "Quick legs", "", listOf(WorkoutStep(ExerciseType.SQUAT, 2, 5), WorkoutStep(ExerciseType.CALF_RAISE, 2, 0))))
        store.saveProgram(Program("plan", "My plan", "", "Custom", listOf("mine", "mine", "calf")))
    }

    /** Starts the program's next session from its Home card, as the user would. */
    private fun startFromHome(): MainActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The card is taken to be the parent of the title's TextView. The Start button is searched
        // for only inside that card, so the buttons of other cards are not matched.
        val card = home.withText("My plan").parent as android.view.View
        views(card).first { it is android.widget.Button && (it as android.widget.Button).text == "Start" }.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("mine", intent.getStringExtra("workout"))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun completedWorkoutShowsSummaryStoresSetsAndAdvancesTheProgram() {
        // Session 0 is marked complete first, so the run that follows is session 1. Finishing it
        // should move the program on to 2.
        store.completeSession("plan", 0)
        val main = startFromHome()
        // During a workout, the reset button reads Skip.
        assertEquals("Skip", main.binding.btnReset.text.toString())
        assertTrue(main.binding.stepBar.isShown)
        // 8 s of perfect squats covers both squats, after which the rest panel should be up. The
        // calf raise frames then carry on the same clock from 8 s until the workout ends.
        main.feed(SimCharacter(ExerciseType.SQUAT, perfect = true), 0, 8_000)
        assertTrue(main.binding.restPanel.isShown)
        main.feed(SimCharacter(ExerciseType.CALF_RAISE, perfect = true), 8_000, 30_000)

        val summary = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(summary.isShowing)
        // The summary lists each step with its done and target counts, for example 2 / 2 for the
        // calf raises.
        assertTrue(views(summary.window!!.decorView).any { it is android.widget.TextView && it.text.startsWith("✓   Calf raises   2 / 2") })
        // One stored session per step, in step order.
        assertEquals(listOf(ExerciseType.SQUAT, ExerciseType.CALF_RAISE), SessionStore(app).all().map { it.exercise })
        assertEquals(2, store.nextSession("plan"))
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the summary finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun endAsksFirstAndDoesNotAdvanceTheProgram() {
        // No session was completed beforehand, so a program that does not advance stays at next
        // session 0.
        val main = startFromHome()
        main.feed(SimCharacter(ExerciseType.SQUAT, perfect = true), 0, 4_000)
        // Ending asks first. The negative button keeps the activity running; the positive one
        // shows the summary and stores only the set done so far.
        main.binding.btnSave.performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(main.isFinishing)
        main.binding.btnSave.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val summary = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(summary.isShowing)
        assertEquals(1, SessionStore(app).all().size)
        assertEquals(0, store.nextSession("plan"))
    }
}
