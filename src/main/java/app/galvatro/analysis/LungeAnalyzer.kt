/*
 * Scores lunge depth from the largest thigh value, scaling it so that 90 maps to 1.0.
 */
package app.galvatro.analysis

import app.galvatro.pose.PoseFrame

class LungeAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.LUNGE
    override val missingCue = Cue.SHOW_FEET

    private val thighs = ThighTracker()
    private val hipDrop = HipDropTracker()

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val t = thighs.update(frame, inRep) ?: return null
        val maxThigh = t.max ?: return null
        val drop = hipDrop.update(frame, inRep)

        val depth = (maxThigh / 90f).coerceIn(0f, 1.6f)
        // If asymmetry is missing, it falls back to 90, so the split check can't reject the frame.
        val split = t.asymmetry ?: 90f
        val valid = isStanding(frame) && !(depth > type.enter &&
            (split < 25f || (drop != null && drop < 0.12f)))
        // For example, maxThigh 60 gives an angle of 180 − 78 = 102.
        return Measurement(depth, angleDeg = (180f - maxThigh * 1.3f).coerceIn(30f, 180f),
            frontal = isFrontal(frame), formCue = null, valid = valid)
    }

    override fun reset() { thighs.reset(); hipDrop.reset() }
}
