/*
 * Checks HomeActivity against data seeded into SessionStore and WorkoutStore. It covers today's
 * and the week's totals, program session dialogs, workout sheets, the history dialog and switching
 * to Persian. After each test the app locales are emptied and I18n is set back, so a Persian run
 * does not affect the next test.
 */
package app.galvatro

import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import app.galvatro.analysis.ExerciseType
import app.galvatro.data.SessionStore
import app.galvatro.data.SessionSummary
import app.galvatro.data.WorkoutStore
import app.galvatro.program.Program
import app.galvatro.program.Workout
import app.galvatro.program.WorkoutStep
import app.galvatro.ui.BarChartView
import app.galvatro.ui.I18n
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store by lazy { WorkoutStore(app) }

    @After fun english() {
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
        I18n.setForTest(false)
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Each argument is positional. The fourth shows up as the good count: 35 reps become "34 good"
     * in the history test.
     */
    private fun set(exercise: ExerciseType, reps: Int, at: Long = System.currentTimeMillis()) =
        SessionSummary(at, exercise, reps, reps - 1, 0.8f, 2000, 30_000)

    private fun HomeActivity.press(text: String, within: android.view.View = window.decorView) {
        var v: android.view.View = within.withText(text)
        // Climbs from the view showing the text to the nearest ancestor with a click listener, for
        // labels that sit inside a clickable row or card.
        while (!v.hasOnClickListeners()) v = v.parent as android.view.View
        v.performClick(); idle()
    }

    private fun latest() = ShadowDialog.getLatestDialog()

    @Test
    fun showsTodayProgramsWorkoutsAndTheWeek() {
        SessionStore(app).add(set(ExerciseType.SQUAT, 12))
        SessionStore(app).add(set(ExerciseType.LUNGE, 8))
        // This set is thirty days old, so it counts neither for today nor for the week's last bar.
        SessionStore(app).add(set(ExerciseType.LUNGE, 5, System.currentTimeMillis() - 30L * 86_400_000))
        store.completeSession("legs", 0)
        val home = home()
        val texts = home.texts()
        // reps today, exercises today, sets this week
        assertTrue(texts.containsAll(listOf("20", "2", "Bodyweight Starter", "Stronger Legs", "Leg Basics", "Calf & Ankle")))
        // completeSession("legs", 0) marks the first session of that program as done, so the card
        // reports the next one.
        assertTrue(texts.contains("1 of 6 done  ·  next: Calf & Ankle"))
        val week = views(home.window.decorView).filterIsInstance<BarChartView>().single()
        // The last bar is today's 20 reps.
        assertEquals(20f, week.field<List<Float>>("values").last())
    }

    @Test
    fun programSessionsRestartAndDelete() {
        store.saveProgram(Program("own", "Own plan", "", "Custom", listOf("calf", "cardio")))
        store.completeSession("starter", 0)
        val home = home()
        home.press("Sessions", home.withText("Bodyweight Starter").parent as android.view.View)
        val dialog = latest() as AlertDialog
        // The completed first session is marked with ✓, and the next one with ▶.
        assertEquals("✓  Session 1: Morning Wake-Up  ·  ~4 min", dialog.listView.adapter.getItem(0))
        assertTrue((dialog.listView.adapter.getItem(1) as String).startsWith("▶  Session 2: Leg Basics"))
        // A built-in program has no delete button.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        // The neutral button restarts the program from session 0.
        assertEquals(0, store.nextSession("starter"))

        home.press("Sessions", home.withText("Own plan").parent as android.view.View)
        val own = latest() as AlertDialog
        // Tapping a session opens its sheet.
        own.listView.performItemClick(null, 1, 1); idle()
        val sheet = latest() as BottomSheetDialog
        assertNotNull(sheet.window!!.decorView.withText("OWN PLAN · SESSION 2"))
        sheet.dismiss()
        home.press("Sessions", home.withText("Own plan").parent as android.view.View)
        (latest() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(store.customPrograms().isEmpty())
        assertFalse(home.texts().contains("Own plan"))
    }

    @Test
    fun workoutSheetDuplicatesBuiltInsAndEditsOrDeletesOwnOnes() {
        store.saveWorkout(Workout("own", "Own work", "", listOf(WorkoutStep(ExerciseType.SQUAT, 5))))
        val home = home()
        home.press("Leg Basics")
        val sheet = latest() as BottomSheetDialog
        // The sheet for a built-in workout offers no Delete.
        assertTrue(views(sheet.window!!.decorView).none { it is Button && it.text == "Delete" })
        home.press("Duplicate & edit", sheet.window!!.decorView)
        var next = shadowOf(home).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, next.component!!.className)
        // Duplicate opens the editor with the built-in id under "copy", while Edit on an own
        // workout passes "workout".
        assertEquals("leg_basics", next.getStringExtra("copy"))

        home.press("Own work")
        home.press("Edit", (latest() as BottomSheetDialog).window!!.decorView)
        next = shadowOf(home).nextStartedActivity
        assertEquals("own", next.getStringExtra("workout"))
        home.press("Own work")
        home.press("Delete", (latest() as BottomSheetDialog).window!!.decorView)
        assertTrue(store.customWorkouts().isEmpty())
        assertFalse(home.texts().contains("Own work"))
    }

    @Test
    fun historyListsNewestThirtyAndClears() {
        val now = System.currentTimeMillis()
        // Sets with 1 to 35 reps, one minute apart, so the newest set has 35 reps.
        repeat(35) { SessionStore(app).add(set(ExerciseType.SQUAT, it + 1, now - (35 - it) * 60_000L)) }
        val home = home()
        home.press("All")
        val dialog = latest() as AlertDialog
        val lines = views(dialog.window!!.decorView).filterIsInstance<android.widget.TextView>()
            .first { it.text.contains("Squats: ") }.text.lines()
        // Only thirty lines appear, newest first: 35 down to 35 − 30 + 1 = 6.
        assertEquals(30, lines.size)
        assertTrue(lines.first().contains("Squats: 35 (34 good"))
        assertTrue(lines.last().contains("Squats: 6 "))
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        // The neutral button clears all stored sets.
        assertTrue(SessionStore(app).all().isEmpty())
    }

    @Test
    fun languagePillSwitchesToPersian() {
        val home = home()
        home.press("فارسی")
        // The pill sets the app-wide locale to "fa".
        assertEquals("fa", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    @Config(qualifiers = "fa")
    fun persianScreensUseTheTranslationsAndFonts() {
        val home = home()
        assertTrue(I18n.fa)
        assertTrue(home.texts().containsAll(listOf("English", "برنامه‌ها", "تمرین‌ها", "شروع با وزن بدن")))
        // Bold text must use a typeface other than the platform default bold.
        assertTrue(I18n.typeface(true) !== android.graphics.Typeface.DEFAULT_BOLD)
        assertEquals("سرعت", app.getString(R.string.tempo))
    }
}
