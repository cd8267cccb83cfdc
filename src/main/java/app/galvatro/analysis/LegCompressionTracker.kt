package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame

/** Hip→ankle vertical-compression signal. */
internal class LegCompressionTracker {
    /**
     * Tracking the peak keeps the longest recent hip-to-ankle length as the straight-leg
     * reference.
     */
    private val ref = RollingExtreme(windowMs = 10_000, max = true)

    /**
     * @param freezeRef when true the reference is only updated while it is still empty.
     * Returns a signal where 0 = straight legs (reference) and higher = more compression;
     * null when hips or ankles are not visible or the reference is too small.
     */
    fun update(f: PoseFrame, freezeRef: Boolean): Float? {
        val legLen = listOf(
            Joint.LEFT_HIP to Joint.LEFT_ANKLE,
            Joint.RIGHT_HIP to Joint.RIGHT_ANKLE,
        ).mapNotNull { (hip, ankle) ->
            val h = f.px(hip) ?: return@mapNotNull null
            val a = f.px(ankle) ?: return@mapNotNull null
            a.y - h.y
        }.takeIf { it.isNotEmpty() }?.average()?.toFloat() ?: return null
        // While frozen, compressed lengths stay out of the reference, but an empty one is still
        // seeded.
        if (!freezeRef || ref.value == null) ref.add(f.timestampMs, legLen)
        val straight = ref.value ?: legLen
        // Example: straight 400, legLen 300 gives 0.25. A reference under 1 px yields null.
        return if (straight < 1f) null else (1f - legLen / straight).coerceIn(-0.5f, 1f)
    }

    fun reset() = ref.clear()
}
