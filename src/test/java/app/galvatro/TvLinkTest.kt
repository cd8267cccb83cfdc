/*
 * Robolectric tests of the phone-to-TV link. Each test starts a real LinkServer on a local port
 * with a fixed token, and the server puts every decoded message into the got queue. The test then
 * drives HomeActivity or MainActivity until TvLink reports a connection. The network runs on other
 * threads, so waitFor polls a condition while idling the main looper. The @After step clears
 * TvLink's pairing and stops the server, so the next test starts unpaired.
 */
package app.galvatro

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.galvatro.analysis.ExerciseType
import app.galvatro.link.LinkMessage
import app.galvatro.link.LinkServer
import app.galvatro.link.Pairing
import app.galvatro.link.Protocol
import app.galvatro.link.TvLink
import app.galvatro.pose.SimCharacter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class TvLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val got = LinkedBlockingQueue<LinkMessage>()
    private lateinit var server: LinkServer
    private var port = 0

    /**
     * Port 0 lets the system pick a free port, and start returns the port actually bound, which
     * pairing() hands to the app. Passing the old port back lets the reconnect test listen again
     * at the address the app already holds.
     */
    private fun serve(p: Int = 0) {
        server = LinkServer("s3cret", p, { _, _ -> }, { got.add(it) })
        port = server.start()
    }

    @Before fun start() {
        // Screens of earlier tests in this JVM never paused, so their listeners are still there.
        TvLink.field<MutableList<*>>("listeners").clear()
        serve()
    }

    @After fun stop() {
        TvLink.forget()
        server.stop()
    }

    /**
     * Fails the test after 15 s. Each 50 ms poll idles the main looper so that callbacks posted by
     * background threads get to run. One last idle after the condition holds lets the screen catch
     * up.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
        idle()
    }

    private fun pairing() = Pairing("127.0.0.1", port, "s3cret", "Den TV")

    @Test
    fun pairingLinkFromTheLaunchIntentConnects_isKept_andUnpairForgetsIt() {
        val intent = Intent(app, HomeActivity::class.java).putExtra("pair", pairing().toUri())
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        waitFor("the link") { TvLink.connected }
        // take blocks until the first message arrives. It must be the Hello, carrying the pairing
        // token and the app language.
        val hello = got.take() as LinkMessage.Hello
        assertEquals(listOf("s3cret", "en"), listOf(hello.token, hello.lang))
        assertEquals(Protocol.VERSION, hello.version)
        val prefs = app.getSharedPreferences("tv_link", Context.MODE_PRIVATE)
        // The pairing from the intent must also be saved under "pairing" in the tv_link
        // preferences, as a link that parses back to an equal Pairing.
        assertEquals(pairing(), Pairing.parse(prefs.getString("pairing", "")!!))

        // Tapping the TV's name opens a dialog whose negative button unpairs. That must clear both
        // the in-memory pairing and the saved one, and bring back the Pair TV entry.
        home.withText("Den TV").performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertNull(TvLink.pairing)
        assertFalse(prefs.contains("pairing"))
        assertTrue(home.texts().contains("Pair TV"))
    }

    @Test
    fun savedPairingStreamsAFreeSession_andReconnectsAfterTheTvReturns() {
        app.getSharedPreferences("tv_link", Context.MODE_PRIVATE).edit().putString("pairing", pairing().toUri()).commit()
        grantCamera()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("exercise", "squat")).setup().get()
        // The condition also waits for the badge to be shown, because the link can report
        // connected before the activity has updated its view.
        waitFor("the link") { TvLink.connected && main.binding.tvBadge.isShown }
        assertEquals("ON TV · Den TV", main.binding.tvBadge.text.toString())

        main.feed(SimCharacter(ExerciseType.SQUAT, seed = 2), 0, 12_000)
        main.binding.btnSave.performClick()
        // The Reset is expected only after save is pressed. Once it is in the queue, got holds
        // everything the app sent before it.
        waitFor("the reset") { got.any { it == LinkMessage.Reset } }
        val seen = got.toList()
        assertTrue(seen.first() is LinkMessage.Hello)
        // A freshly connected TV is told that no workout plan is running.
        assertTrue(LinkMessage.WorkoutEnd(false, emptyMap()) in seen)
        val frames = seen.filterIsInstance<LinkMessage.Frame>()
        // Outside a workout plan, every frame must carry the squat exercise and a pose, and no
        // workout progress.
        assertTrue(frames.isNotEmpty() && frames.all { it.exercise == ExerciseType.SQUAT && it.pose != null && it.workout == null })
        val reps = seen.filterIsInstance<LinkMessage.Reps>().filter { it.reps.isNotEmpty() }
        // Each Reps message with reps holds the whole list so far, so the sizes climb 1, 2, 3 and
        // so on. The last size must equal the reps of the single session stored.
        assertEquals((1..reps.size).toList(), reps.map { it.reps.size })
        assertEquals(main.field<Any>("sessions").let { (it as app.galvatro.data.SessionStore).all().single().reps }, reps.last().reps.size)

        // Stopping the server drops the socket. The badge should switch to connecting, and the app
        // should reconnect once a server listens on the same port again.
        server.stop()
        waitFor("the link to drop") { !TvLink.connected }
        assertEquals("CONNECTING TV…", main.binding.tvBadge.text.toString())
        serve(port)
        waitFor("the link to return") { TvLink.connected }
    }
}
