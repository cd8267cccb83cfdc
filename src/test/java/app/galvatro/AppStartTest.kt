/*
 * Starts the app under Robolectric through its launch intent. It checks that the launcher entry
 * resolves to HomeActivity, that the theme's primary colour is the app accent, and that the main
 * home-screen headings are shown.
 */
package app.galvatro

import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, with the app theme. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherOpensHome() {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes the test fail outright if the manifest has no launchable activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        // With resolveRefs set to true, data ends up holding the final colour int rather than a
        // reference.
        val primary = TypedValue().also { home.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }
        assertEquals(0xFF4ADE80.toInt(), primary.data)
        assertTrue(home.texts().containsAll(listOf("GalvaTro", "Start free training", "PROGRAMS", "WORKOUTS", "THIS WEEK")))
        // Printed only to the test log, with blank texts dropped and at most twelve shown.
        println("Home is showing: " + home.texts().filter { it.isNotBlank() }.take(12).joinToString(" | "))
    }
}
