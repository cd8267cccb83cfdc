/*
 * Holds the skeleton's bone pairs and geometry helpers; angleDeg finds the angle at the middle
 * joint from the dot product of its two limb vectors.
 */
package app.galvatro.pose

import app.galvatro.pose.Joint.*
import kotlin.math.PI
import kotlin.math.acos

/**
 * Each pair joins two joints; each foot forms a triangle of ankle, heel and foot.
 */
val BONES: List<Pair<Joint, Joint>> = listOf(
    LEFT_SHOULDER to RIGHT_SHOULDER, LEFT_HIP to RIGHT_HIP,
    LEFT_SHOULDER to LEFT_HIP, RIGHT_SHOULDER to RIGHT_HIP,
    LEFT_SHOULDER to LEFT_ELBOW, LEFT_ELBOW to LEFT_WRIST,
    RIGHT_SHOULDER to RIGHT_ELBOW, RIGHT_ELBOW to RIGHT_WRIST,
    LEFT_HIP to LEFT_KNEE, LEFT_KNEE to LEFT_ANKLE,
    RIGHT_HIP to RIGHT_KNEE, RIGHT_KNEE to RIGHT_ANKLE,
    LEFT_ANKLE to LEFT_HEEL, LEFT_HEEL to LEFT_FOOT, LEFT_ANKLE to LEFT_FOOT,
    RIGHT_ANKLE to RIGHT_HEEL, RIGHT_HEEL to RIGHT_FOOT, RIGHT_ANKLE to RIGHT_FOOT,
)

/** Midpoint of two points. */
fun mid(a: V3, b: V3) = V3((a.x + b.x) / 2f, (a.y + b.y) / 2f, (a.z + b.z) / 2f)

/** Angle abc (e.g. at the knee, a=hip, b=knee, c=ankle). 0°=folded, 180°=straight. */
fun angleDeg(a: V3, b: V3, c: V3, use3d: Boolean): Float {
    // Without use3d, depth is dropped so the angle lies in the image plane.
    val ba = (a - b).let { if (use3d) it else it.flat() }
    val bc = (c - b).let { if (use3d) it else it.flat() }
    val denom = ba.len() * bc.len()
    // A near-zero limb has no direction, so it is reported as straight.
    if (denom < 1e-6f) return 180f
    // Clamping keeps rounding such as 1.0000001 from making acos return NaN.
    val cos = (ba.dot(bc) / denom).coerceIn(-1f, 1f)
    return (acos(cos.toDouble()).toFloat() * 180.0 / PI).toFloat()
}
