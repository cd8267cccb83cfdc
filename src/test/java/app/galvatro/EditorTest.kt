/*
 * Drives EditorActivity through its visible controls and then checks what WorkoutStore holds:
 * building a workout, building a program, editing an own workout and copying a built-in one.
 * Widgets are found by position or content description, so the tests rely on the name field coming
 * first and on one spinner per step or session. Each save is verified through the store, and where
 * it applies, through a freshly built HomeActivity.
 */
package app.galvatro

import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import app.galvatro.analysis.ExerciseType
import app.galvatro.data.WorkoutStore
import app.galvatro.program.Workout
import app.galvatro.program.WorkoutStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val store by lazy { WorkoutStore(RuntimeEnvironment.getApplication()) }

    private fun editor(intent: Intent = Intent()) = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()

    private fun EditorActivity.fields() = views(window.decorView).filterIsInstance<EditText>()
    private fun EditorActivity.spinners() = views(window.decorView).filterIsInstance<Spinner>()
    /**
     * Picks the n-th matching button across all rows, so with one such button per row, n is the
     * row index.
     */
    private fun EditorActivity.icon(desc: String, n: Int = 0) =
        views(window.decorView).filterIsInstance<ImageButton>().filter { it.contentDescription == desc }[n]

    @Test
    fun buildsAWorkoutStepByStep_refusesABlankName_andShowsItOnHome() {
        val ed = editor()
        ed.withText("Save").performClick()
        // A blank name is refused with an error on the name field, and the screen stays open.
        assertEquals("Give it a name", ed.fields()[0].error)
        assertFalse(ed.isFinishing)

        ed.fields()[0].setText("Morning legs")
        ed.withText("Add exercise").performClick()
        // Two spinners after one add means the editor starts with one step already in place.
        assertEquals(2, ed.spinners().size)
        ed.spinners()[1].setSelection(ExerciseType.LUNGE.ordinal); idle()
        ed.icon("More Reps", 1).performClick()
        // The expected list below holds only if a new step starts as 10 squats with 30 s rest and
        // each tap changes reps by one and rest by five seconds. Row 1 thus becomes 11 lunges with
        // 25 s rest.
        ed.icon("Less Rest after", 1).performClick()
        // Lunges first, squats second.
        ed.icon("Move up", 1).performClick()
        ed.withText("Add exercise").performClick()
        // The third row is added and removed again, leaving two steps.
        ed.icon("Remove", 2).performClick()
        assertEquals(2, ed.spinners().size)
        ed.withText("Save").performClick()

        assertTrue(ed.isFinishing)
        // single() also proves that the refused first save stored nothing.
        val saved = store.customWorkouts().single()
        assertEquals("Morning legs", saved.name)
        assertEquals(listOf(WorkoutStep(ExerciseType.LUNGE, 11, 25), WorkoutStep(ExerciseType.SQUAT, 10, 30)), saved.steps)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(home.texts().contains("Morning legs"))
    }

    @Test
    fun programNeedsASession_thenSaves() {
        val ed = editor(Intent().putExtra("mode", "program"))
        ed.fields()[0].setText("My month")
        ed.withText("Save").performClick()
        // Program mode reports a missing session with a toast, not with a field error.
        assertEquals("Add at least one session", ShadowToast.getTextOfLatestToast())
        ed.withText("Add session").performClick()
        ed.withText("Add session").performClick()
        ed.spinners()[1].setSelection(2); idle()
        ed.withText("Save").performClick()
        val p = store.customPrograms().single()
        assertEquals("My month", p.name)
        // The first session defaults to "wake_up", and position 2 in the second spinner maps to
        // the third workout in allWorkouts order.
        assertEquals(listOf("wake_up", store.allWorkouts()[2].id), p.workoutIds)
        assertTrue(Robolectric.buildActivity(HomeActivity::class.java).setup().get().texts().contains("My month"))
    }

    @Test
    fun editingAnOwnWorkoutReplacesIt_copyingABuiltInMakesANewOne() {
        store.saveWorkout(Workout("w1", "Old", "", listOf(WorkoutStep(ExerciseType.SQUAT, 5, 10))))
        val ed = editor(Intent().putExtra("workout", "w1"))
        assertTrue(ed.texts().contains("Edit workout"))
        ed.fields()[0].setText("New")
        ed.withText("Save").performClick()
        // The same id with the new name, and only one entry, shows that the edit replaced the
        // saved workout.
        assertEquals(listOf("w1" to "New"), store.customWorkouts().map { it.id to it.name })

        val copy = editor(Intent().putExtra("copy", "calf"))
        // A copy of a built-in gets " (mine)" appended to its name.
        assertEquals("Calf & Ankle (mine)", copy.fields()[0].text.toString())
        copy.withText("Save").performClick()
        val made = store.customWorkouts().last()
        // The copy is saved under its own id and is not built-in, while keeping the three steps of
        // "calf".
        assertTrue(made.id != "calf" && !made.builtIn)
        assertEquals(3, made.steps.size)
    }
}
