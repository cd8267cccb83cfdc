/*
 * Scores each pose frame for a jumping jack as the mean of an arm-raise value and a leg-spread
 * value, each clamped to 0..1.3. Leg spread is the ankle gap divided by hip width, compared
 * against a baseline held in spreadRef; reset clears that baseline.
 */
package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import kotlin.math.abs

class JumpingJackAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.JUMPING_JACK
    override val missingCue = Cue.SHOW_BODY

    private val spreadRef = RollingPercentile(10_000, 0.3f)

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val shoulder = shoulderMid(frame) ?: return null
        val hip = hipMid(frame) ?: return null
        val torso = (shoulder - hip).len2D().coerceAtLeast(1f)

        val wrists = listOfNotNull(
            frame.px(Joint.LEFT_WRIST, 0.3f),
            frame.px(Joint.RIGHT_WRIST, 0.3f),
        )
        // A wrist level with the shoulder gives (0+1)/1.8 ≈ 0.56, and one torso length above gives
        // 2/1.8 ≈ 1.11.
        val armRaise = wrists
            .map { (((shoulder.y - it.y) / torso + 1f) / 1.8f).coerceIn(0f, 1.3f) }

        val lAnk = frame.px(Joint.LEFT_ANKLE, 0.3f)
        val rAnk = frame.px(Joint.RIGHT_ANKLE, 0.3f)
        val hipW = run {
            val lh = frame.px(Joint.LEFT_HIP)
            val rh = frame.px(Joint.RIGHT_HIP)
            if (lh != null && rh != null) abs(lh.x - rh.x).coerceAtLeast(torso * 0.3f)
            else torso * 0.4f
        }
        if (armRaise.isEmpty() || lAnk == null || rAnk == null) return null

        val spread = (abs(lAnk.x - rAnk.x) / hipW).also { ratio ->
            val standing = isStanding(frame)
            // The baseline takes ratios only while standing between reps, or while it is still
            // empty, so closed has a value from the first frame.
            if ((!inRep && standing) || spreadRef.value == null) {
                spreadRef.add(frame.timestampMs, ratio)
            }
        }
        val closed = spreadRef.value ?: spread
        // With spread 2.4 and closed 1.0, legDrive is 1.4/1.4 = 1.0.
        val legDrive = ((spread - closed) / 1.4f).coerceIn(0f, 1.3f)
        val arms = armRaise.average().toFloat()

        val combined = (arms + legDrive) / 2f
        // A frame above the entry level is rejected if the arms or legs barely moved, so one limb
        // pair alone can't score.
        val valid = isStanding(frame) &&
            !(combined > type.enter && (arms < 0.35f || legDrive < 0.25f))

        return Measurement(combined, null, isFrontal(frame), formCue = null, valid = valid)
    }

    override fun reset() {
        spreadRef.clear()
    }
}
