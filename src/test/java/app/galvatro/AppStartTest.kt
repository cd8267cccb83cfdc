package app.galvatro

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherOpensHome() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val theme = app.packageManager.getActivityInfo(home.componentName, 0).themeResource
        println("launcher theme=" + theme)
    }
}
