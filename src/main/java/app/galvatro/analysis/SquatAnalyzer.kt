package app.galvatro.analysis

import app.galvatro.pose.PoseFrame
import app.galvatro.pose.angleDeg
import app.galvatro.pose.mid
import kotlin.math.abs
import kotlin.math.atan2

/** Squat: signal is the thigh depth from [ThighTracker], 1.0 = 90°. Cues: front view + knees
 *  noticeably narrower than ankles → KNEES_IN; side view + strong torso lean → CHEST_UP.
 *  A collapsed torso with too little hip drop gives NOT_A_SQUAT and rejects the rep. */
class SquatAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.SQUAT
    override val missingCue = Cue.SHOW_FEET

    private val thighs = ThighTracker()
    private val torsoRef = RollingExtreme(10_000L, true)
    private val hipDrop = HipDropTracker()

    private var repCollapsedFrames = 0
    private var repMaxDrop = 0f

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val r = thighs.update(frame, inRep) ?: return null
        val rom = r.mean ?: return null
        // 90° of depth gives 1.0; the 1.6 cap is reached at 144°.
        val signal = (rom / 90f).coerceIn(0f, 1.6f)
        val legs = r.legs
        val t = frame.timestampMs
        val frontal = isFrontal(frame)
        // Display angle: knee angle from the side, estimated from depth in front view.
        val displayAngle = if (frontal) (180f - rom * 1.3f).coerceIn(30f, 180f)
                           else legs.map { angleDeg(it.hip, it.knee, it.ankle, false) }.average().toFloat()

        var valid = isStanding(frame)
        var collapsedNow = false
        val hd = hipDrop.update(frame, inRep)
        shoulderMid(frame)?.let { sh ->
            val hipY = legs.map { it.hip.y }.average().toFloat()
            val drop = hipY - sh.y                     // torso proxy (hip-shoulder height gap)
            // The standing reference is learned only outside reps, so the squat itself can't lower
            // it.
            if (!inRep || torsoRef.value == null) torsoRef.add(t, drop)
            val top = torsoRef.value ?: drop
            // top > 1 avoids dividing by a near-zero gap: top 200, drop 100 gives 0.5, which
            // counts as collapsed.
            collapsedNow = top > 1f && drop / top < TORSO_COLLAPSED
        }
        // Counting also runs before inRep once the signal passes exit; both values reset only when
        // neither holds.
        if (inRep || signal >= type.exit) {
            if (collapsedNow) repCollapsedFrames++
            if (hd != null) repMaxDrop = maxOf(repMaxDrop, hd)
        } else {
            repCollapsedFrames = 0; repMaxDrop = 0f
        }
        // A collapsed torso without enough hip drop isn't a squat.
        val collapsed = collapsedNow && repMaxDrop < SQUAT_HIP_DROP
        // Strongly uneven legs past the exit threshold mark the pose as not ok.
        if (signal > type.exit && (r.asymmetry ?: 0f) > 35f) valid = false
        val cue: Cue? = when {
            // No form cue near the top of the movement.
            signal <= type.enter -> null
            frontal && legs.size == 2 -> {
                // Knees caving in: knee spread under 75% of ankle spread.
                val knees = abs(legs[0].knee.x - legs[1].knee.x)
                val ankles = abs(legs[0].ankle.x - legs[1].ankle.x)
                // Knees 60 apart over ankles 100 gives 0.6, which triggers KNEES_IN.
                if (ankles > 1f && knees / ankles < 0.75f) Cue.KNEES_IN else null
            }
            !frontal && shoulderMid(frame) != null -> {
                // With one leg tracked, legs[0] and legs.last() are the same hip.
                val torso = shoulderMid(frame)!! - mid(legs[0].hip, legs.last().hip)
                // Tilt is measured from vertical: 0° is upright and 90° is horizontal.
                val tilt = Math.toDegrees(atan2(abs(torso.x).toDouble(),
                    abs(torso.y).toDouble())).toFloat()
                if (tilt > 55f) Cue.CHEST_UP else null
            }
            else -> null
        }
        return Measurement(signal, displayAngle, frontal, if (collapsed) Cue.NOT_A_SQUAT else cue, valid)
    }

    /**
     * Rejection needs at least three collapsed frames; a single one only changes the cue.
     */
    override fun repRejected(): Boolean =
        repCollapsedFrames >= 3 && repMaxDrop < SQUAT_HIP_DROP

    override fun reset() {
        thighs.reset(); torsoRef.clear(); hipDrop.reset()
        repCollapsedFrames = 0; repMaxDrop = 0f
    }

    companion object {
        /** Hip drop a rep must reach for a collapsed torso not to void it. */
        private const val SQUAT_HIP_DROP = 0.30f
        /** Torso proxy below this fraction of its standing reference counts as collapsed. */
        private const val TORSO_COLLAPSED = 0.55f
    }
}
