/*
 * Checks that the editor, training and scanner screens use the app accent colour. It also checks
 * that MainActivity replaces and stops its camera source on a lens flip and on destroy, that a
 * denied camera permission ends the scanner and the training screen, and that ML Kit poses become
 * normalised joint frames.
 */
package app.galvatro

import android.app.Activity
import android.content.pm.PackageManager
import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark
import app.galvatro.pose.Joint
import app.galvatro.pose.Landmark
import app.galvatro.pose.toFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun Activity.primaryColor() = TypedValue().also {
        theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true)
    }.data

    /**
     * Answers the most recent permission request recorded by Robolectric with a denial.
     */
    private fun Activity.denyCamera() {
        val request = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
    }

    @Test
    fun everyOtherScreenOpensWithTheAppTheme() {
        val accent = 0xFF4ADE80.toInt()
        assertEquals(accent, Robolectric.buildActivity(EditorActivity::class.java).setup().get().primaryColor())
        grantCamera()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(accent, main.primaryColor())
        // The binding's root must be the view with id root in the activity's window.
        assertEquals(main.window.decorView.findViewById<android.view.View>(R.id.root), main.binding.root)

        // The pairing scanner: ML Kit's init provider runs before any activity on a device.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        assertEquals(accent, scan.primaryColor())
        scan.denyCamera()
        assertEquals("Camera access is needed to scan the TV code", ShadowToast.getTextOfLatestToast())
        // Without camera access the scanner shows a toast and closes.
        assertTrue(scan.isFinishing)
    }

    @Test
    fun cameraStartsFlipsToTheOtherLensAndStopsWithTheScreen() {
        grantCamera()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle()
        val first = main.cameraSource
        // The private fields are read reflectively: the first source uses the front lens.
        assertTrue(first.field<Boolean>("front"))
        main.binding.btnFlip.performClick(); idle()
        val second = main.cameraSource
        assertNotSame(first, second)
        assertFalse(second.field<Boolean>("front"))
        // Flipping builds a new source with the other lens and stops the old one, while the screen
        // stays open.
        assertTrue(first.field<Boolean>("stopped"))
        assertFalse(main.isFinishing)
        controller.pause().stop().destroy()
        // Destroying the activity stops the current source.
        assertTrue(second.field<Boolean>("stopped"))
    }

    @Test
    fun withoutCameraPermissionBackClosesTheScreen() {
        // Without grantCamera the request is left pending, so denyCamera can answer it. The answer
        // brings up a dialog whose negative button finishes the screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.denyCamera()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun poseLandmarksBecomeNormalisedJoints() {
        // Type 23 is LEFT_HIP: 360/720 = 0.5, 640/1280 = 0.5, and z −72/720 = −0.1. Type 1 is not
        // a Joint and is dropped. Type 32 at the far corner gives RIGHT_FOOT at (1, 1).
        val pose = Pose(listOf(
            PoseLandmark(23, PointF3D.from(360f, 640f, -72f), 0.9f),
            PoseLandmark(1, PointF3D.from(10f, 10f, 0f), 0.99f),
            PoseLandmark(32, PointF3D.from(720f, 1280f, 0f), 0.2f),
        ))
        val frame = pose.toFrame(5, 720, 1280)!!
        assertEquals(5L, frame.timestampMs)
        assertEquals(mapOf(Joint.LEFT_HIP to Landmark(0.5f, 0.5f, -0.1f, 0.9f), Joint.RIGHT_FOOT to Landmark(1f, 1f, 0f, 0.2f)), frame.landmarks)
        // A pose with no landmarks yields no frame.
        assertNull(Pose(emptyList()).toFrame(5, 720, 1280))
    }
}
