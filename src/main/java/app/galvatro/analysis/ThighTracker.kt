package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.V3
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max

/** Thigh depth per leg (0° standing, 90° parallel): hip-to-knee height relative to the shin's
 *  vertical drop, compared with a rolling standing reference and mapped through arccos minus a
 *  dead zone. */
class ThighTracker {
    data class Leg(val hip: V3, val knee: V3, val ankle: V3)

    class Result(val left: Float?, val right: Float?, val legs: List<Leg>) {
        val both get() = listOfNotNull(left, right)
        val mean get() = both.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val max get() = both.maxOrNull()
        /** |left − right| when both legs are tracked. */
        val asymmetry get() = if (left != null && right != null) abs(left - right) else null
    }

    // Highest ratio over the last 10 s, used as the standing reference.
    private val ref = RollingExtreme(10_000L, true)

    private fun ratio(l: Leg): Float {
        val shin = (l.ankle - l.knee).len2D()
        // Vertical drop is floored at 30% of shin length: a 100 px shin with 10 px of drop uses
        // 30.
        val drop = max(l.ankle.y - l.knee.y, shin * 0.3f)
        return (l.knee.y - l.hip.y) / max(drop, 1f)
    }

    private fun angle(ref: Float, r: Float?): Float? =
        r?.let { max(0f, Math.toDegrees(acos((it / ref).coerceIn(-1f, 1f).toDouble()))
            .toFloat() - DEAD_ZONE) * 90f / (90f - DEAD_ZONE) }

    fun update(f: PoseFrame, freezeRef: Boolean): Result? {
        fun leg(h: Joint, k: Joint, a: Joint): Leg? {
            val hip = f.px(h) ?: return null
            val knee = f.px(k) ?: return null
            val ankle = f.px(a) ?: return null
            return Leg(hip, knee, ankle)
        }
        val leftLeg = leg(Joint.LEFT_HIP, Joint.LEFT_KNEE, Joint.LEFT_ANKLE)
        val rightLeg = leg(Joint.RIGHT_HIP, Joint.RIGHT_KNEE, Joint.RIGHT_ANKLE)
        if (leftLeg == null && rightLeg == null) return null
        val left = leftLeg?.let(::ratio)
        val right = rightLeg?.let(::ratio)
        // Never empty here, since both legs missing returned null; the minimum follows the deeper
        // leg.
        val r = listOfNotNull(left, right).min().coerceAtMost(1.5f)  // lower leg ratio, capped
        // The reference is only updated while not frozen (or when it is still empty).
        if (!freezeRef || ref.value == null) ref.add(f.timestampMs, r)
        // The 0.6 floor stops a low reference from inflating depth.
        val base = max(ref.value ?: r, 0.6f)
        // Both legs are scored against the same base.
        return Result(angle(base, left), angle(base, right), listOfNotNull(leftLeg, rightLeg))
    }

    fun reset() { ref.clear() }

    companion object {
        // Degrees ignored before depth starts counting.
        private const val DEAD_ZONE = 12f
    }
}
