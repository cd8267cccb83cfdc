package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import app.galvatro.pose.V3
import app.galvatro.pose.mid
import kotlin.math.abs
import kotlin.math.atan2

// Default visibility bar for the lenient trailing joints in nearSide.
private const val FLOOR_LEG_VIS = 0.03f

// Visibility bar for the joints that nearSide treats strictly.
private const val LIMB_VIS = 0.3f

// Leg visibility bar for sit-ups.
internal const val SIT_UP_LEG_VIS = 0.15f

/**
 * The when is exhaustive, so a new ExerciseType will not compile without a branch. Each call
 * returns a fresh analyzer.
 */
fun analyzerFor(type: ExerciseType): ExerciseAnalyzer = when (type) {
    ExerciseType.SQUAT -> SquatAnalyzer()
    ExerciseType.PUSH_UP -> PushUpAnalyzer()
    ExerciseType.LUNGE -> LungeAnalyzer()
    ExerciseType.SIT_UP -> SitUpAnalyzer()
    ExerciseType.HIGH_KNEES -> HighKneesAnalyzer()
    ExerciseType.CALF_RAISE -> CalfRaiseAnalyzer()
    ExerciseType.JUMPING_JACK -> JumpingJackAnalyzer()
}

// True when the shoulders are spread wide relative to the torso length, i.e.
// the user faces the camera. Missing landmarks or a degenerate torso count as
// frontal.
fun isFrontal(f: PoseFrame): Boolean {
    val ls = f.px(Joint.LEFT_SHOULDER, 0.3f) ?: return true
    val rs = f.px(Joint.RIGHT_SHOULDER, 0.3f) ?: return true
    val lh = f.px(Joint.LEFT_HIP, 0.3f) ?: return true
    val rh = f.px(Joint.RIGHT_HIP, 0.3f) ?: return true
    val torsoLength = (mid(ls, rs) - mid(lh, rh)).len2D()
    // A torso under one pixel would make the ratio below meaningless.
    if (torsoLength < 1f) return true
    val shoulderSeparation = abs(ls.x - rs.x) / torsoLength
    // For example, shoulders 90 px apart over a 180 px torso give 0.5, which counts as frontal.
    return shoulderSeparation > 0.45f
}

// Shared, exercise-agnostic building blocks.

fun shoulderMid(f: PoseFrame): V3? {
    val l = f.px(Joint.LEFT_SHOULDER); val r = f.px(Joint.RIGHT_SHOULDER)
    // Falls back to whichever shoulder is visible, and null if neither is.
    return when { l != null && r != null -> mid(l, r); l != null -> l; else -> r }
}

fun hipMid(f: PoseFrame): V3? {
    val l = f.px(Joint.LEFT_HIP); val r = f.px(Joint.RIGHT_HIP)
    return when { l != null && r != null -> mid(l, r); l != null -> l; else -> r }
}

// Angle from vertical of the shoulder->hip axis, in degrees (0 = upright,
// 90 = horizontal). 2D-only (screen x vs y).
fun torsoTilt(f: PoseFrame): Float? {
    val sh = shoulderMid(f) ?: return null
    val hp = hipMid(f) ?: return null
    val d = sh - hp
    // Taking absolute values folds the result into 0..90. For example, dx equal to dy gives 45.
    return Math.toDegrees(atan2(abs(d.x).toDouble(), abs(d.y).toDouble())).toFloat()
}

fun isStanding(f: PoseFrame): Boolean {
    val tilt = torsoTilt(f) ?: return true
    if (tilt > 60f) return false
    // The hips must sit above the lowest visible ankle by more than a quarter
    // of the average knee->ankle length. Measuring against the user's own leg
    // size keeps the check independent of camera distance.
    val hipMid = hipMid(f) ?: return true
    val knees = listOf(Joint.LEFT_KNEE to Joint.LEFT_ANKLE, Joint.RIGHT_KNEE to Joint.RIGHT_ANKLE)
    val legs = knees.mapNotNull { (knee, ankle) ->
        val kp = f.px(knee) ?: return@mapNotNull null
        val ap = f.px(ankle) ?: return@mapNotNull null
        kp to ap
    }
    if (legs.isEmpty()) return true
    val avgLegLen = legs.map { (kp, ap) -> (ap - kp).len2D() }.average().toFloat()
    // Screen y grows downward, so the largest y is the lowest ankle.
    val ankleY = legs.maxOf { it.second.y }
    // For example, with a 200 px average leg, the hips must be more than 50 px above the ankle.
    return (ankleY - hipMid.y) > avgLegLen * 0.25f
}

// Picks the side of the body with the higher summed landmark visibility. The
// first `strict` joints of that side must pass LIMB_VIS, the rest only
// `legVis`; returns null if any joint falls short.
fun nearSide(f: PoseFrame, left: List<Joint>, right: List<Joint>,
             strict: Int = left.size, legVis: Float = FLOOR_LEG_VIS): List<V3>? {
    fun score(side: List<Joint>) = side.sumOf { (f.landmarks[it]?.visibility?.toDouble() ?: 0.0) }
    // A tie picks the left side.
    val side = if (score(left) >= score(right)) left else right
    return side.mapIndexed { i, j ->
        f.px(j, if (i < strict) LIMB_VIS else legVis) ?: return null
    }
}
