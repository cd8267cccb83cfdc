package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.V3
import app.galvatro.pose.angleDeg
import app.galvatro.pose.mid
import kotlin.math.abs
import kotlin.math.max

/**
 * Calf raise, standing.
 * Rep signal: the ankle rising relative to the toes, averaged with the
 * toe-to-shoulder height when the shoulders are visible. Form checks:
 * foot balance (weight shifting left/right) and keeping the legs straight.
 */
class CalfRaiseAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.CALF_RAISE
    override val missingCue = Cue.SHOW_FEET

    private val ankleRef = RollingPercentile(10_000L, 0.30f)   // ankle-above-toe ratio baseline
    private val heightRef = RollingPercentile(10_000L, 0.30f)  // toe-to-shoulder distance baseline
    private val spreadRef = RollingPercentile(10_000L, 0.30f)  // ankle spread, for steady standing
    private val thighs = ThighTracker()
    private val legs = LegCompressionTracker()

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        data class Foot(val knee: V3, val ankle: V3, val toe: V3)

        fun foot(f: PoseFrame, knee: Joint, ankle: Joint, toe: Joint): Foot? {
            return Foot(f.px(knee) ?: return null, f.px(ankle) ?: return null, f.px(toe) ?: return null)
        }

        val feet = listOfNotNull(
            foot(frame, Joint.LEFT_KNEE, Joint.LEFT_ANKLE, Joint.LEFT_FOOT),
            foot(frame, Joint.RIGHT_KNEE, Joint.RIGHT_ANKLE, Joint.RIGHT_FOOT),
        )
        if (feet.isEmpty()) return null
        val ts = frame.timestampMs
        val neck = shoulderMid(frame)

        // Stillness gate: the baselines below only adapt while standing still,
        // legs straight and arms down.
        var steady = isStanding(frame)
        var bent = false
        val thigh = thighs.update(frame, inRep)
        val leg = legs.update(frame, inRep)
        // A leg compression above 0.04 or a thigh reading over 35 marks the legs as bent. That
        // blocks baseline updates and later raises STRAIGHT_LEGS.
        if ((leg ?: 0f) > 0.04f || (thigh?.max ?: 0f) > 35f) {
            steady = false
            bent = true
        }
        val wrists = listOfNotNull(frame.px(Joint.LEFT_WRIST), frame.px(Joint.RIGHT_WRIST))
        // Image y grows downward, so any wrist above shoulder height counts as arms up and stops
        // calibration.
        if (neck != null && wrists.any { it.y < neck.y }) steady = false
        // Ankle spread against its standing baseline; feet moving apart means
        // the user is not standing still.
        val spread = if (feet.size == 2) {
            // Dividing by shin length (knee to ankle) makes spread independent of distance from
            // the camera. The floor of 1 avoids dividing by zero.
            val v = abs(feet[0].ankle.x - feet[1].ankle.x) / max((feet[0].knee - feet[0].ankle).len2D(), 1f)
            // An empty baseline takes the first value even mid-movement, so base is never null
            // after this.
            if ((!inRep && steady) || spreadRef.value == null) spreadRef.add(ts, v)
            val base = spreadRef.value ?: v
            (v - base).also { if (it > 0.5f) steady = false }
        } else 0f
        // Calibrate only between reps while still, legs settled and feet in place.
        val calibrated = !inRep && steady && (leg ?: 0f) < 0.02f && spread < 0.15f

        // Primary: ankle rises above toe.
        val ratio = feet.map { (it.toe.y - it.ankle.y) / max((it.knee - it.ankle).len2D(), 1f) }.average().toFloat()
        // The ratio is positive when the ankle sits above the toe. An empty baseline is seeded
        // from the current frame, so the first frame reads zero raise.
        if (calibrated || ankleRef.value == null) ankleRef.add(ts, ratio)
        // For example, ratio 0.30 against baseline 0.18 gives (0.12)/0.12 = 1.0.
        val ankleRaise = (ratio - (ankleRef.value ?: ratio)) / 0.12f

        // Secondary: toe-to-shoulder height against its baseline, averaged in
        // when the shoulders are visible.
        val ankleY = feet.map { it.toe.y }.average().toFloat()
        var drive = ankleRaise
        // Requiring over 1 px of span keeps the division below away from zero or negative heights.
        if (neck != null && (ankleY - neck.y) > 1f) {
            val span = ankleY - neck.y
            if (calibrated || heightRef.value == null) heightRef.add(ts, span)
            // For example, span 515 against baseline 500 gives 0.03, which /0.03 makes 1.0. Rising
            // on the toes lifts the shoulders and grows the span.
            var height = span / (heightRef.value ?: span) - 1f
            height /= 0.03f
            drive = (ankleRaise + height) / 2f
        }

        // Soft form signals.
        // Knee-ankle-toe angle, reported as the display angle.
        val ankleAngle = feet.map { angleDeg(it.knee, it.ankle, it.toe, false) }.average().toFloat()
        val front = isFrontal(frame)
        var form: Cue? = null
        if (drive > type.enter) {
            val hips = listOfNotNull(frame.px(Joint.LEFT_HIP), frame.px(Joint.RIGHT_HIP))
            val shL = frame.px(Joint.LEFT_SHOULDER); val shR = frame.px(Joint.RIGHT_SHOULDER)
            if (front && hips.size == 2 && shL != null && shR != null) {
                val pelvis = mid(hips[0], hips[1])
                val ankleCx = feet.map { it.ankle.x }.average().toFloat()
                val off = abs(pelvis.x - ankleCx) / max(abs(shL.x - shR.x), 1f)
                if (off > 0.35f) form = Cue.BALANCE          // weight shifting sideways
            }
            // Bent legs override BALANCE when both apply.
            if (bent) form = Cue.STRAIGHT_LEGS
        }
        return Measurement(drive.coerceIn(-0.5f, 2f), ankleAngle, front, form, steady)
    }

    override fun reset() {
        ankleRef.clear(); heightRef.clear(); spreadRef.clear(); thighs.reset(); legs.reset()
    }
}
