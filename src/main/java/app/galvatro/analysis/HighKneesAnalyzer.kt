package app.galvatro.analysis

import app.galvatro.pose.PoseFrame
import kotlin.math.abs
import kotlin.math.max

/**
 * High knees: measures the difference between the left and right thigh
 * angles, so each knee drive shows up as a peak.
 */
class HighKneesAnalyzer : ExerciseAnalyzer {
    override val type = ExerciseType.HIGH_KNEES
    override val missingCue = Cue.SHOW_FEET

    private val thighs = ThighTracker()
    private val hipDrop = HipDropTracker()

    override fun measure(frame: PoseFrame, inRep: Boolean): Measurement? {
        val thigh = thighs.update(frame, inRep) ?: return null
        // Both thighs must be visible; losing either one drops the whole frame.
        val left = thigh.left ?: return null
        val right = thigh.right ?: return null
        val hip = hipDrop.update(frame, inRep)
        // A 45 difference gives 0.5, exactly HIGH_KNEES.enter. Differences over 126 are capped at
        // 1.4.
        val asymmetry = (abs(left - right) / 90f).coerceIn(0f, 1.4f)
        // A knee drive together with a marked hip drop is not treated as standing.
        val visibleLift = asymmetry > type.enter
        val cameraLift = hip != null && hip > 0.15f
        val stable = isStanding(frame)
        // Standing is forced to false only when a visible knee lift and a hip drop above 0.15
        // happen in the same frame.
        return Measurement(
            signal = asymmetry,
            angleDeg = max(left, right),
            frontal = isFrontal(frame),
            formCue = null,
            valid = if (visibleLift && cameraLift) false else stable,
        )
    }

    override fun reset() {
        thighs.reset()
        hipDrop.reset()
    }
}
