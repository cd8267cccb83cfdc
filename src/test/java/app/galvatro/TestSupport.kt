/*
 * Helpers shared by the Robolectric tests. They drain the main looper, grant the camera
 * permission, read private fields by reflection, and walk view trees to find text. feed takes the
 * pose listener out of MainActivity's camera source and pushes simulated frames straight into it.
 * It then idles the looper so that UI work posted by those frames runs before any assertion.
 */
package app.galvatro

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.galvatro.pose.CameraSource
import app.galvatro.pose.PoseListener
import app.galvatro.pose.SimCharacter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

/**
 * getDeclaredField finds only fields declared on the receiver's own class, not inherited ones. The
 * cast is unchecked, so a wrong T fails only where the value is later used.
 */
fun <T> Any.field(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this).let { @Suppress("UNCHECKED_CAST") (it as T) }

/** The camera source MainActivity started. */
val MainActivity.cameraSource: CameraSource get() = field("camera")

/** Plays [sim]'s frames every 33 ms through the callback MainActivity gave its CameraSource. */
fun MainActivity.feed(sim: SimCharacter, from: Long, until: Long, frame: (Long) -> app.galvatro.pose.PoseFrame = sim::frame) {
    val listener: PoseListener = cameraSource.field("listener")
    var t = from
    // With from 0 and until 100, frames go out at 0, 33, 66 and 99 ms. until itself is never sent.
    while (t < until) { listener.onPose(t, frame(t)); t += 33 }
    idle()
}

/** Every view below [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun View.withText(text: String): TextView =
    views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.withText(text: String): TextView = window.decorView.withText(text)

val MainActivity.binding: app.galvatro.databinding.ActivityMainBinding get() = field("b")
