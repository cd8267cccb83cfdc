/*
 * Tests of the TV link's wire format and its server. encode turns a LinkMessage into text, and
 * decodeLinkMessage reads it back, giving null for anything ignored or unreadable. Pairing parses
 * a pairing link into host, port, token and name. LinkServer takes TCP clients that send
 * newline-ended lines. The server test writes to raw sockets and watches two queues fed by the
 * server callbacks: one for connects and disconnects, one for decoded messages.
 */
package app.galvatro.link

import app.galvatro.analysis.Cue
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.SimCharacter
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class LinkCodecTest {
    /**
     * Every message must survive encode then decode unchanged.
     */
    private fun roundTrip(m: LinkMessage) = decodeLinkMessage(encode(m))

    @Test
    fun everyMessageDecodesToWhatWasEncoded() {
        val pose = SimCharacter(ExerciseType.LUNGE).frame(1234)
        val frame = LinkMessage.Frame(
            1234, ExerciseType.LUNGE, 12, true, pose, 0.634f, TrackingStatus.TRACKING, Phase.ACTIVE,
            Cue.GO_DEEPER, 97.5f, 5000, mapOf(ExerciseType.SQUAT to 3, ExerciseType.LUNGE to 1),
            WorkoutProgress(1, RunPhase.REST, listOf(10, 4), 2500),
        )
        val back = roundTrip(frame) as LinkMessage.Frame
        // The frame is compared with the pose nulled on both sides; the pose's landmarks, time and
        // image size are checked separately below.
        assertEquals(frame.copy(pose = null), back.copy(pose = null))
        assertEquals(pose.landmarks, back.pose!!.landmarks)
        // The decoded pose must keep the frame's 1234 ms time and the simulated image's 720 by
        // 1280 size.
        assertEquals(listOf(1234L, 720, 1280), listOf(back.pose!!.timestampMs, back.pose!!.imageWidth.toLong(), back.pose!!.imageHeight.toLong()))
        // Null cue, angle, pose and workout and empty tallies must round-trip as well as filled
        // ones.
        val bare = frame.copy(pose = null, cue = null, angle = null, tallies = emptyMap(), workout = null)
        assertEquals(bare, roundTrip(bare))

        val reps = LinkMessage.Reps(ExerciseType.SQUAT, listOf(
            RepRecord(1, 100, 2100, 1200, 0.91f, 84.5f, true, Cue.GOOD_REP),
            RepRecord(2, 2500, 4000, 3000, 0.5f, null, false, Cue.GO_DEEPER),
        ))
        val others = listOf(
            reps,
            LinkMessage.Hello("Pixel", "tok3n", Protocol.VERSION, "fa"),
            LinkMessage.Reset,
            LinkMessage.WorkoutPlan("Leg Basics", "Stronger Legs · session 2 of 6",
                listOf(WorkoutStep(ExerciseType.SQUAT, 12, 40), WorkoutStep(ExerciseType.CALF_RAISE, 20, 0))),
            LinkMessage.WorkoutEnd(true, mapOf(ExerciseType.SQUAT to 24)),
        )
        for (m in others) assertEquals(m, roundTrip(m))
        // A message, even one with a list of reps, encodes to a single line. The socket test
        // relies on that by sending one message per line.
        assertEquals(1, encode(reps).lines().size)
    }

    @Test
    fun pingsUnknownTypesAndBrokenLinesDecodeToNull() {
        // A ping, an unknown type, an unknown exercise name, non-JSON and empty text all decode to
        // null rather than throwing.
        assertNull(decodeLinkMessage("{\"type\":\"ping\"}"))
        assertNull(decodeLinkMessage("{\"type\":\"dance\"}"))
        assertNull(decodeLinkMessage("{\"type\":\"reps\",\"exercise\":\"YOGA\",\"reps\":[]}"))
        assertNull(decodeLinkMessage("not json"))
        assertNull(decodeLinkMessage(""))
    }

    @Test
    fun pairingLinksParseAndStrangersAreRefused() {
        val p = Pairing("127.0.0.1", 47000, "t0k", "Living room TV")
        assertEquals(p, Pairing.parse(p.toUri()))
        // Surrounding spaces are trimmed. A port that is not a number falls back to DEFAULT_PORT,
        // and a missing name falls back to "TV".
        assertEquals(Pairing("tv.local", Protocol.DEFAULT_PORT, "abc", "TV"), Pairing.parse(" galvatro://pair?h=tv.local&t=abc&p=x "))
        // Refused cases: a wrong scheme, a wrong host part, a missing or empty host or token, and
        // text that does not parse as a link.
        for (bad in listOf("https://pair?h=a&t=b", "galvatro://other?h=a&t=b", "galvatro://pair?h=a",
                "galvatro://pair?t=b&h=", "galvatro://pair", "", "::::")) {
            assertNull(bad, Pairing.parse(bad))
        }
    }

    @Test
    fun serverTakesOnlyTheRightTokenAndHandsMessagesOn() {
        val got = LinkedBlockingQueue<LinkMessage>()
        val clients = LinkedBlockingQueue<Boolean>()
        val server = LinkServer("secret", 0, { on, _ -> clients.add(on) }, { got.add(it) })
        val port = server.start()
        try {
            fun send(vararg lines: String) = Socket("127.0.0.1", port).apply {
                getOutputStream().write(lines.joinToString("") { it + "\n" }.toByteArray())
                getOutputStream().flush()
            }
            val stranger = send(encode(LinkMessage.Hello("x", "wrong")), encode(LinkMessage.Reset))
            // A Hello with the wrong token closes the socket, so read returns -1. The Reset sent
            // after it never reaches the queue.
            assertEquals(-1, stranger.getInputStream().read())
            assertNull(got.poll(200, TimeUnit.MILLISECONDS))

            val hello = LinkMessage.Hello("Phone", "secret", Protocol.VERSION, "en")
            // The ping and garbage lines in between are dropped. Only the Hello and the Reset
            // arrive, in order, after the connect is reported.
            val friend = send(encode(hello), "{\"type\":\"ping\"}", "garbage", encode(LinkMessage.Reset))
            assertEquals(true, clients.poll(5, TimeUnit.SECONDS))
            assertEquals(hello, got.poll(5, TimeUnit.SECONDS))
            assertEquals(LinkMessage.Reset, got.poll(5, TimeUnit.SECONDS))
            friend.close()
            assertEquals(false, clients.poll(5, TimeUnit.SECONDS))

            // A newcomer with the wrong token replaces an accepted client: that disconnect is reported too.
            send(encode(hello))
            assertEquals(true, clients.poll(5, TimeUnit.SECONDS))
            send(encode(LinkMessage.Hello("x", "wrong")))
            assertEquals(false, clients.poll(5, TimeUnit.SECONDS))
        } finally {
            server.stop()
        }
    }
}
