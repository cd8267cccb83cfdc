/*
 * Simulates one person doing one exercise and turns that motion into per-timestamp pose landmarks.
 * A seeded Random builds a chain of randomized rep plans. progress(t) walks forward through those
 * plans, counting ground-truth reps and cycles, and returns a movement value q. frame(t) passes q
 * to a per-exercise builder, which writes 3D joint positions in centimetres into a map; project
 * then adds noise, rotates the joints by yawDeg and maps them to normalized screen coordinates.
 * Planning, amplitude draws and landmark noise all share one Random, so the order and number of
 * calls changes later output. Plans only move forward: an earlier timestamp never rewinds the
 * state.
 */
package app.galvatro.pose

import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Posture
import java.util.Random
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Simulated exerciser. Parameterized per exercise + a seed, it produces
 *   (a) the ground-truth rep timeline, and
 *   (b) a [PoseFrame] per timestamp carrying the projected skeleton.
 */
class SimCharacter(
    val exercise: ExerciseType,
    seed: Long = 42L,
    var yawDeg: Float = if (exercise.posture == Posture.FLOOR) 90f else 0f,   // 0 = front, 90 = profile
    private val noiseCm: Float = 0.5f,                                  // estimator landmark noise
    private val perfect: Boolean = false,                               // textbook form, no variance
) {
    /**
     * One rep cycle: rest, descent, hold and ascent durations in the same units as t; amp is the
     * peak q; counts is false for hesitation cycles; side (+1 or -1) picks the working leg for
     * lunge and high knees.
     */
    private data class Plan(
        val rest: Long, val down: Long, val hold: Long, val up: Long,
        val amp: Float, val counts: Boolean, val side: Int,
    ) { val total: Long get() = rest + down + hold + up }

    /**
     * Pixel frame size, used both to place joints on screen and to normalize landmark coordinates.
     */
    val width: Int = 720
    val height: Int = 1280

    /**
     * This is declared before plan because newPlan draws from it during construction.
     */
    private val rnd = Random(seed)
    /**
     * The first plan is built at construction with truthCycles still 0, so it never hesitates and
     * uses side 1.
     */
    private var plan: Plan = newPlan()
    /**
     * Absolute time at which the current plan began; starting at 0 means the first plan starts at
     * t = 0.
     */
    private var segStart = 0L

    /** Ground-truth count of completed counting reps. */
    var truthReps = 0
        private set
    /**
     * Counts every finished plan, hesitations included, while truthReps counts only plans whose
     * counts flag is true.
     */
    var truthCycles = 0
        private set

    /** Random int in [0,n); constant n/2 in perfect mode (textbook, no variance). */
    private fun r(n: Int): Int = if (perfect) n / 2 else rnd.nextInt(n)

    private fun newPlan(): Plan {
        // There is a 15% chance of a shallow, non-counting rep, but never on the first cycle and
        // never in perfect mode.
        val hesitate = !perfect && truthCycles > 0 && rnd.nextFloat() < 0.15f
        // The side alternates with cycle parity: cycle 0 gets 1 (left), cycle 1 gets -1 (right),
        // and so on.
        val side = if (truthCycles % 2 == 0) 1 else -1
        return when (exercise) {
            // In perfect mode each r(n) returns n/2. Squat then gives rest 850, down 1100, hold
            // 300, up 950 (total 3200) and amp .72 + .43/2 = .935.
            ExerciseType.SQUAT -> Plan(400L + r(900), 800L + r(600), 150L + r(300),
                700L + r(500), if (hesitate) .22f else amplitude(.72f, .43f), !hesitate, side)
            ExerciseType.CALF_RAISE -> Plan(300L + r(700), 500L + r(400), 200L + r(500),
                500L + r(400), if (hesitate) .12f else amplitude(.7f, .4f), !hesitate, side)
            ExerciseType.JUMPING_JACK -> Plan(150L + r(250), 300L + r(100), 60L + r(80),
                300L + r(100), if (hesitate) .2f else amplitude(.85f, .25f), !hesitate, side)
            ExerciseType.LUNGE -> Plan(400L + r(700), 800L + r(500), 150L + r(300),
                700L + r(500), if (hesitate) .2f else amplitude(.8f, .3f), !hesitate, side)
            ExerciseType.HIGH_KNEES -> Plan(30L + r(80), 220L + r(80), 40L + r(40),
                220L + r(80), if (hesitate) .18f else amplitude(.8f, .3f), !hesitate, side)
            ExerciseType.PUSH_UP -> Plan(400L + r(700), 800L + r(400), 150L + r(250),
                700L + r(400), if (hesitate) .2f else amplitude(.8f, .3f), !hesitate, side)
            ExerciseType.SIT_UP -> Plan(400L + r(700), 900L + r(400), 150L + r(250),
                800L + r(400), if (hesitate) .2f else amplitude(.85f, .25f), !hesitate, side)
        }
    }

    /**
     * Returns a value in [base, base + spread); perfect mode returns the midpoint.
     */
    private fun amplitude(base: Float, spread: Float): Float =
        base + (if (perfect) spread / 2 else spread * rnd.nextFloat())

    /** Movement progress q at absolute time t: 0 = neutral, the plan's amplitude at the deepest point. */
    fun progress(t: Long): Float {
        // A loop rather than an if, so a timestamp gap that spans several plans closes each one
        // and counts it.
        while (t - segStart >= plan.total) {
            if (plan.counts) truthReps++
            truthCycles++
            segStart += plan.total
            plan = newPlan()
        }
        val p = plan
        var seg = t - segStart
        // The current phase is found by subtracting each phase length in turn. Rest holds q at 0.
        if (seg < p.rest) return 0f; seg -= p.rest
        // Descent eases from 0 to amp. With the perfect squat, seg 550 of down 1100 gives x .5,
        // ease .5, so q = .4675.
        if (seg < p.down) return p.amp * ease(seg.toFloat() / p.down); seg -= p.down
        // q holds at amp for the whole hold phase.
        if (seg < p.hold) return p.amp; seg -= p.hold
        // Ascent mirrors the descent, from amp back down to 0.
        return p.amp * (1f - ease(seg.toFloat() / p.up))
    }

    /** True during the resting (neutral) part at the start of a rep before the descent. */
    fun atRest(t: Long): Boolean = t - segStart < plan.rest

    /**
     * Calls progress first, so this advances the rep state; neutralFrame does not, but it still
     * uses up noise draws.
     */
    fun frame(t: Long): PoseFrame = poseAt(progress(t), t)
    /** Neutral pose (progress 0), camera yawed to [yawDeg]. */
    fun neutralFrame(t: Long): PoseFrame = poseAt(0f, t)

    // ── world-joint construction (centimetres), per exercise ──────────────
    private fun poseAt(q: Float, t: Long): PoseFrame {
        // Builders write world-space joints into this map, with Y up, +X the subject's left and +Z
        // toward the camera.
        val pts = HashMap<Joint, V3>()
        when (exercise) {
            ExerciseType.SQUAT -> squat(q, pts)
            ExerciseType.CALF_RAISE -> calf(q, pts)
            ExerciseType.JUMPING_JACK -> jack(q, pts)
            // Lunge and high knees read side from the plan that is current after progress has run.
            ExerciseType.LUNGE -> lunge(q, plan.side, pts)
            ExerciseType.HIGH_KNEES -> highKnee(q, plan.side, pts)
            ExerciseType.PUSH_UP -> pushUp(q, pts)
            ExerciseType.SIT_UP -> sitUp(q, pts)
        }
        return project(t, pts)
    }

    /** Torso + arms, written into pts. leanDeg = forward tilt, armUpDeg = arm raise, armFwdDeg = forward swing. */
    private fun upperBody(pts: HashMap<Joint, V3>, hipC: V3, leanDeg: Float, armUpDeg: Float, armFwdDeg: Float) {
        // The neck sits 50 cm from the hip centre; forward lean tilts it into +Z.
        val lean = rad(leanDeg)
        val shY = 50f
        val neck = hipC + V3(0f, cos(lean) * shY, sin(lean) * shY)
        // shoulders sit left and right of the neck
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1
            // The shoulders sit 19 cm either side of the neck, with sgn 1 the left side at +X.
            val sh = neck + V3(sgn * 19f, 0f, 0f)
            // arm: raised from hanging (-Y) by armUpDeg; armFwdDeg swings it forward.
            val a = rad(armUpDeg); val f = rad(armFwdDeg)
            // This is a unit vector: 0/0 hangs straight down (0,-1,0), armUp 90 points sideways
            // (sgn,0,0), and armFwd 90 points forward (0,0,1).
            val dir = V3(sgn * sin(a) * cos(f), -cos(a) * cos(f), sin(f))
            // The upper arm is 30 cm and the forearm 27 cm along the same direction, so the elbow
            // never bends.
            val el = sh + dir * 30f
            val wr = el + dir * 27f
            pts[j(isL, Joint.LEFT_SHOULDER, Joint.RIGHT_SHOULDER)] = sh
            pts[j(isL, Joint.LEFT_ELBOW, Joint.RIGHT_ELBOW)] = el
            pts[j(isL, Joint.LEFT_WRIST, Joint.RIGHT_WRIST)] = wr
            pts[j(isL, Joint.LEFT_EAR, Joint.RIGHT_EAR)] = neck + V3(sgn * 7f, 25f, 2f)
        }
        pts[Joint.NOSE] = neck + V3(0f, 24f, 10f)
    }

    private fun foot(pts: HashMap<Joint, V3>, isL: Boolean, ankle: V3, heelLift: Float = 0f) {
        pts[j(isL, Joint.LEFT_ANKLE, Joint.RIGHT_ANKLE)] = ankle
        // The heel sits 7 cm below and 6 cm behind the ankle; heelLift raises it by 15% of its
        // value, so 40 raises it 6 cm.
        pts[j(isL, Joint.LEFT_HEEL, Joint.RIGHT_HEEL)] = V3(ankle.x, ankle.y - 7f + heelLift * 0.15f, ankle.z - 6f)
        // The toe is 17 cm forward of the ankle, splayed 3 cm outward on each side.
        pts[j(isL, Joint.LEFT_FOOT, Joint.RIGHT_FOOT)] =
            V3(ankle.x + (if (isL) 3f else -3f), ankle.y - 7f, ankle.z + 17f)
    }

    private fun squat(q: Float, pts: HashMap<Joint, V3>) {
        val maxHip = 95f; val maxKnee = 35f
        // At q = 1 the shin tilts 35° forward and the thigh 95° back from vertical.
        val hA = rad(maxHip * q); val kA = rad(maxKnee * q)
        var hipC = V3(0f, 0f, 0f)
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1; val hx = sgn * 13f
            // Equals sgn * 22, so the ankles stand wider than the hips at ±13.
            val ank = V3(hx / 13f * 22f, 9f, 0f)
            val shank = 42f
            val knee = ank + V3(sgn * 5f * q, cos(kA) * shank, sin(kA) * shank)
            val thigh = 44f
            // The hip moves back (−Z) as the thigh tilts. At q = 0 it stands at 9 + 42 + 44 = 95
            // cm.
            val hip = V3(sgn * 13f, knee.y + cos(hA) * thigh, knee.z - sin(hA) * thigh)
            foot(pts, isL, ank)
            pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            // Knee y and z do not depend on sgn, so both sides give the same hip centre and
            // keeping the last one is enough.
            hipC = V3(0f, hip.y, hip.z)
        }
        val lean = q * 38f
        // This value is passed as the forward-swing angle, not the raise angle.
        val armUp = 85f * q   // arms swing forward as you squat deep
        upperBody(pts, hipC, lean, 0f, armUp)
    }

    private fun calf(q: Float, pts: HashMap<Joint, V3>) {
        val rise = 7f * q
        var hipC = V3(0f, 0f, 0f)
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1
            val ax = if (sgn == 1) 22f else -22f
            // The ankle rises 85% of the lift, while the toe stays on the floor at y 2.
            val ank = V3(ax, 9f + rise * 0.85f, 0f)
            val knee = ank + V3(0f, 42f, 0f)
            val hip = V3(sgn * 13f, knee.y + 44f, 0f)
            pts[j(isL, Joint.LEFT_ANKLE, Joint.RIGHT_ANKLE)] = ank
            // The heel rises by the full 7q.
            pts[j(isL, Joint.LEFT_HEEL, Joint.RIGHT_HEEL)] = V3(ax, rise + 2f, -6f)   // lifts with calf
            pts[j(isL, Joint.LEFT_FOOT, Joint.RIGHT_FOOT)] = V3(sgn * 25f, 2f, 17f)
            pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            hipC = V3(0f, hip.y, 0f)
        }
        upperBody(pts, hipC, 0f, 4f, 0f)
    }

    private fun jack(q: Float, pts: HashMap<Joint, V3>) {
        // At q = 0 the ankles sit at ±13, directly under the hips; at q = 1 they sit at ±43.
        val lateral = 30f * q + 13f
        val armDeg = 8f + 165f * q
        var hipC = V3(0f, 0f, 0f)
        // This is zero at both ends of the motion and 5 cm at q = .5.
        val jig = sin(PI.toFloat() * q) * 5f   // slight vertical jitter
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1
            val ank = V3(sgn * lateral, 9f + jig, 0f)
            // hip stays over its side, keeping the ankle-to-hip leg length at 86cm
            val hipX = sgn * 13f
            val dx = ank.x - hipX
            val legLen = 86f
            // Keeps the leg length fixed. At lateral 43, dx = 30 and the leg's vertical span is
            // sqrt(7396 − 900) ≈ 80.6 cm. The peak amp of 1.1 gives dx 33, still below 86.
            val hipY = ank.y + sqrt(legLen * legLen - dx * dx)
            val hip = V3(hipX, hipY, 0f)
            // 0.4883721 is 42/86, so the knee sits one shank length (42 cm) up the straight leg.
            val knee = ank + (hip - ank) * 0.4883721f
            foot(pts, isL, ank)
            pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            hipC = V3(0f, hip.y, 0f)
        }
        upperBody(pts, hipC, 0f, armDeg, 0f)
    }

    private fun lunge(q: Float, side: Int, pts: HashMap<Joint, V3>) {
        // The front shin tilts up to 15° and the thigh up to 85° back.
        val hipA = rad(85f * q); val kA = rad(15f * q)
        // front leg on the chosen side
        val isL = side == 1
        val fs = if (isL) 1f else -1f
        val ax = fs * 12f
        val ank = V3(ax, 9f, 0f)
        val knee = ank + V3(0f, cos(kA) * 42f, sin(kA) * 42f)
        val hip = V3(ax, knee.y + cos(hipA) * 44f, knee.z - sin(hipA) * 44f)
        foot(pts, isL, ank)
        pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
        pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
        // back leg: hip level with the front hip, knee and ankle reaching behind
        val backIsL = !isL
        // The back hip mirrors the front hip in X but shares its height and depth.
        val backHip = V3(-fs * 12f, hip.y, hip.z)
        val bkA = rad(10f * q); val bA = rad(75f * q)
        val backKnee = backHip + V3(0f, cos(bkA) * -44f, -44f * sin(bkA))
        // The back thigh angles 10° and the shank 75° toward −Z, so the back foot trails behind.
        val backAnkle = backKnee + V3(0f, cos(bA) * -42f, -42f * sin(bA))
        foot(pts, backIsL, backAnkle, heelLift = 40f * q)
        pts[j(backIsL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = backKnee
        pts[j(backIsL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = backHip
        upperBody(pts, V3(0f, hip.y, hip.z), 0f, 6f, 0f)
    }

    private fun highKnee(q: Float, side: Int, pts: HashMap<Joint, V3>) {
        // The hips bob up to 3 cm, peaking at q = .5.
        val drive = sin(PI.toFloat() * q) * 3f
        var hipC = V3(0f, 0f, 0f)
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1; val hx = sgn * 12f; val hipY = 95f + drive
            val hip = V3(hx, hipY, 0f)
            if (sgn == side) {
                val hA = rad(95f * q)   // leg swings forward (toward camera), knee lifts
                // At q = 0 the thigh hangs 44 cm below the hip; at 95° it points forward and
                // slightly up.
                val knee = hip + V3(0f, -cos(hA) * 44f, sin(hA) * 44f)
                // The shank hangs straight down from the lifted knee and tucks back slightly.
                val ank = knee + V3(0f, -42f, -5f * q)
                foot(pts, isL, ank)
                pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            } else {
                // The standing leg is straight: ankle at 9 + drive, knee 42 above it, hip 44 above
                // that.
                val ank = V3(hx, 9f + drive, 0f)
                foot(pts, isL, ank)
                pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = ank + V3(0f, 42f, 0f)
            }
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            hipC = V3(0f, hipY, 0f)
        }
        upperBody(pts, hipC, 0f, 6f, q * 40f)
    }

    private fun pushUp(q: Float, pts: HashMap<Joint, V3>) {
        // Shoulder height drops from 59 cm at q = 0 to 14 cm at q = 1.
        val shY = 59f - 45f * q
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1
            // straight body line from the toes to the shoulder
            val toe = V3(8f * sgn, 2f, -95f)
            val sh = V3(18f * sgn, shY, 55f)
            // Unit vector from toe to shoulder; ankle, knee and hip are placed at fixed distances
            // along this line.
            val legDir = (sh - toe) * (1f / (sh - toe).len())
            val ank = toe + legDir * 10f + V3(0f, 6f, 0f)
            val knee = toe + legDir * 55f
            val hip = toe + legDir * 100f
            val wr = V3(sgn * 20f, 2f, 55f)
            // elbow by the law of cosines: upper arm 30cm, forearm 27cm
            val reach = (sh - wr).len().coerceAtMost(56.9f)
            // Law of cosines for the angle at the shoulder: 900 and 729 are 30² and 27², and reach
            // * 60 is 2 * 30 * reach. A near-full reach gives an angle near 0, so the arm is
            // almost straight.
            val elbowAng = acos(((reach * reach + 900f - 729f) / (reach * 60f)).coerceIn(-1f, 1f))
            val toWr = (wr - sh) * (1f / max1((wr - sh).len()))
            // Rotates the shoulder-to-wrist direction within the Y-Z plane by elbowAng and drops
            // its X part; max1 keeps the normalizing division above zero.
            val elb = sh + V3(0f, -toWr.z * sin(elbowAng) + toWr.y * cos(elbowAng),
                toWr.z * cos(elbowAng) + toWr.y * sin(elbowAng)) * 30f
            pts[j(isL, Joint.LEFT_FOOT, Joint.RIGHT_FOOT)] = toe
            pts[j(isL, Joint.LEFT_HEEL, Joint.RIGHT_HEEL)] = toe + V3(0f, 10f, -4f)
            pts[j(isL, Joint.LEFT_ANKLE, Joint.RIGHT_ANKLE)] = ank
            pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            pts[j(isL, Joint.LEFT_SHOULDER, Joint.RIGHT_SHOULDER)] = sh
            pts[j(isL, Joint.LEFT_ELBOW, Joint.RIGHT_ELBOW)] = elb
            pts[j(isL, Joint.LEFT_WRIST, Joint.RIGHT_WRIST)] = wr
            pts[j(isL, Joint.LEFT_EAR, Joint.RIGHT_EAR)] = V3(sgn * 7f, shY + 6f, 70f)
        }
        pts[Joint.NOSE] = V3(0f, shY + 2f, 78f)
    }

    private fun sitUp(q: Float, pts: HashMap<Joint, V3>) {
        // The torso rises from 8° off the floor at q = 0 to 78° at q = 1.
        val torso = rad(8f + 70f * q)
        val seg = 50f
        for (sgn in intArrayOf(1, -1)) {
            val isL = sgn == 1; val x = sgn * 13f
            val hip = V3(x, 10f, 0f); val knee = V3(x, 45f, 30f); val ank = V3(x, 9f, 52f)
            // The shoulder lies 50 cm from the hip, starting behind it (−Z) and rotating up. It is
            // offset 6 cm outward in X.
            val sh = hip + V3(sgn * 6f, sin(torso) * seg, -cos(torso) * seg)
            val wr = sh + V3(-sgn * 14f, 0f, 6f)   // hands by ears
            pts[j(isL, Joint.LEFT_HIP, Joint.RIGHT_HIP)] = hip
            pts[j(isL, Joint.LEFT_KNEE, Joint.RIGHT_KNEE)] = knee
            pts[j(isL, Joint.LEFT_ANKLE, Joint.RIGHT_ANKLE)] = ank
            pts[j(isL, Joint.LEFT_HEEL, Joint.RIGHT_HEEL)] = ank + V3(0f, -7f, -5f)
            pts[j(isL, Joint.LEFT_FOOT, Joint.RIGHT_FOOT)] = ank + V3(0f, -7f, 15f)
            pts[j(isL, Joint.LEFT_SHOULDER, Joint.RIGHT_SHOULDER)] = sh
            pts[j(isL, Joint.LEFT_ELBOW, Joint.RIGHT_ELBOW)] = sh + V3(-sgn * 8f, cos(torso) * 6f, 18f)
            pts[j(isL, Joint.LEFT_WRIST, Joint.RIGHT_WRIST)] = wr
            pts[j(isL, Joint.LEFT_EAR, Joint.RIGHT_EAR)] = sh + V3(sgn * 1f, 20f * sin(torso + 0.2f), -20f * cos(torso + 0.2f))
        }
        // The shoulder midpoint, rebuilt without the X offset, anchors the nose.
        val shC = V3(0f, 10f + sin(torso) * seg, -cos(torso) * seg)
        pts[Joint.NOSE] = shC + V3(0f, 24f * sin(torso + 0.15f), -24f * cos(torso + 0.15f) + 6f)
    }

    /** World cm → yaw rotation → orthographic projection → normalized landmark. */
    private fun project(t: Long, joints: Map<Joint, V3>): PoseFrame {
        val yaw = Math.toRadians(yawDeg.toDouble())
        val cy = cos(yaw).toFloat(); val sy = sin(yaw).toFloat()
        val floor = exercise.posture == Posture.FLOOR
        // Floor exercises use a smaller scale and a higher baseline so the longer body fits in
        // frame.
        val scale = if (floor) 3.4f else 4.3f   // pixels per cm
        val cx = width / 2f; val baseY = height * (if (floor) 0.70f else 0.95f)
        val zNudge = if (floor) -10f else 0f
        val out = LinkedHashMap<Joint, Landmark>()
        for ((joint, c) in joints) {
            // estimator noise: small per-keypoint jitter in world cm
            val nx = if (noiseCm > 0) (rnd.nextGaussian() * noiseCm).toFloat() else 0f
            val ny = if (noiseCm > 0) (rnd.nextGaussian() * noiseCm).toFloat() else 0f
            val nz = if (noiseCm > 0) (rnd.nextGaussian() * noiseCm).toFloat() else 0f
            val x = c.x + nx; val y = c.y + ny; val z = c.z + zNudge + nz
            // rotate about world-Y by yaw
            val rotX = x * cy + z * sy
            val rotZ = -x * sy + z * cy
            // projection: screen x uses rotX, depth uses rotZ
            val sx = cx + rotX * scale
            // Screen Y grows downward. Standing, a 95 cm hip maps to 1216 − 408.5 = 807.5 px,
            // about .631 normalized.
            val sy2 = baseY - y * scale
            val nxL = sx / width
            val nyL = sy2 / height
            // depth: larger rotZ → more negative
            val nz2 = -rotZ * scale
            // Depth is normalized by width like X. Visibility is always .95.
            out[joint] = Landmark(nxL, nyL, nz2 / width, 0.95f)
        }
        return PoseFrame(t, width, height, out)
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private fun ease(x: Float): Float = x * x * (3 - 2 * x)
    private fun j(isL: Boolean, l: Joint, r: Joint): Joint = if (isL) l else r
    private fun max1(v: Float): Float = if (v < 0.001f) 0.001f else v
    private fun rad(d: Float): Float = (d * PI / 180.0).toFloat()
}
