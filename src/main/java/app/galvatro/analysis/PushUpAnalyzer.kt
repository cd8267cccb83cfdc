package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.angleDeg
import kotlin.math.abs

/** Push-up analyzer. */
class PushUpAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.PUSH_UP
    override val missingCue = Cue.SHOW_BODY
    private val heightRef = RollingExtreme(10_000, max = true)

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val s = nearSide(frame, listOf(Joint.LEFT_SHOULDER, Joint.LEFT_ELBOW, Joint.LEFT_WRIST, Joint.LEFT_HIP, Joint.LEFT_ANKLE),
            listOf(Joint.RIGHT_SHOULDER, Joint.RIGHT_ELBOW, Joint.RIGHT_WRIST, Joint.RIGHT_HIP, Joint.RIGHT_ANKLE), 4) ?: return null
        val (sh, el, wr, hip, an) = s
        val elbowDeg = angleDeg(sh, el, wr, false)
        // Elbow at 160° gives 0 and at 70° gives 1. The 1.3 cap is reached near 43°.
        val bend = ((160f - elbowDeg) / 90f).coerceIn(0f, 1.3f)                 // 0 up → 1 full bend
        val arm = maxOf((el - sh).len2D() + (wr - el).len2D(), 1f)
        // Positive when the wrist is below the shoulder.
        val height = (wr.y - sh.y) / arm                                        // arm-relative wrist height below the shoulder
        // self-normalising top height: the recent maximum of `height`, sampled only outside a rep
        // (or until a first value exists). Falls back to the current `height`.
        if (!inRep || heightRef.value == null) heightRef.add(frame.timestampMs, height)
        // The 0.3 floor keeps the divisor ref*0.6 at least 0.18.
        val ref = maxOf(heightRef.value ?: height, 0.3f)
        // normalised descent relative to the top height, independent of the user's arm length
        val down = ((ref - height) / (ref * 0.6f)).coerceIn(0f, 1.3f)
        // With ref 1.0 and height 0.7, down is 0.5. With bend 1, score is 0.4 + 0.3 = 0.7. The
        // range is 0..1.3.
        val score = bend * 0.4f + down * 0.6f
        // body stays level (a plank) when shoulders and ankles are at a similar height, and the
        // wrists are not clearly above the shoulders.
        val body = sh - an
        // The shoulder-to-ankle line must sit within about 39° of horizontal, since atan 0.8 ≈
        // 38.7°.
        val levelBody = abs(body.y) < abs(body.x) * 0.8f && wr.y > sh.y - arm * 0.1f
        // Only flagged once the score passes enter and the hip angle is under 150°.
        val form = if (score > type.enter && angleDeg(sh, hip, an, false) < 150f) Cue.BODY_STRAIGHT else null
        return Measurement(score, elbowDeg, false, form, levelBody)
    }

    /**
     * The next session relearns its top height from scratch.
     */
    override fun reset() { heightRef.clear() }
}
