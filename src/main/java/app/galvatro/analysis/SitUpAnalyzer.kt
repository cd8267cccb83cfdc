package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.angleDeg
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.max

/** Sit-up. Signal: trunk pitch above its resting baseline (0 = rest, climbs as you curl up). */
class SitUpAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.SIT_UP
    override val missingCue = Cue.SHOW_BODY

    /**
     * Resting baseline: 30th percentile of raw pitch over 10 s, so brief spikes don't move it.
     */
    private val baseRef = RollingPercentile(10_000L, 0.3f)
    private var badRun = 0

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val s = nearSide(frame,
            listOf(Joint.LEFT_SHOULDER, Joint.LEFT_HIP, Joint.LEFT_KNEE, Joint.LEFT_ANKLE),
            listOf(Joint.RIGHT_SHOULDER, Joint.RIGHT_HIP, Joint.RIGHT_KNEE, Joint.RIGHT_ANKLE),
            2, SIT_UP_LEG_VIS) ?: return null
        val (sh, hp, kn, ak) = s
        // Trunk pitch: angle of the hip→shoulder line above horizontal.
        val dx = sh - hp
        // With x floored at 1e-3 the result stays within ±90°, and facing left or right gives the
        // same pitch.
        val raw = Math.toDegrees(atan2((hp.y - sh.y).toDouble(),
            dx.x.toDouble().absoluteValue.coerceAtLeast(1e-3))).toFloat()
        val thigh = max((kn - hp).len2D(), 1f)
        // Hips no higher than 0.35 thigh lengths above the knees.
        val liftedOut = hp.y > kn.y - thigh * 0.35f
        // Knee bent below 160°.
        val tucked = angleDeg(hp, kn, ak, false) < 160f
        val badFrame = liftedOut && tucked
        // Counts consecutive frames without that posture; the pose stays ok for fewer than three.
        badRun = if (badFrame) 0 else badRun + 1
        val ok = badRun < 3
        // Only frames in the resting posture outside a rep feed the baseline; an empty baseline
        // takes any frame.
        if ((!inRep && badFrame) || baseRef.value == null) baseRef.add(frame.timestampMs, raw)
        val base = baseRef.value ?: raw
        // Baseline capped at 35°; 60° of pitch above it maps to 1.0.
        val signal = ((raw - base.coerceAtMost(35f)) / 60f).coerceIn(0f, 1.5f)
        return Measurement(signal, raw, false, null, ok)
    }

    override fun reset() {
        baseRef.clear()
        badRun = 0
    }
}
