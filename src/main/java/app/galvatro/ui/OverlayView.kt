package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import app.galvatro.analysis.EngineState
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.BONES
import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws over the camera preview, in image-pixel coordinates mapped with
 * centerCrop ([fill]) or fit-center.
 *
 * Two rendering modes ([mode]):
 *  - SKELETON: grey/white bones + joints + an exercise-specific angle label
 *    (plus a parallel indicator for squats), color-coded by the movement's
 *    range state.
 *  - AVATAR: a hip-to-shoulder torso plus limb cylinders in each side's
 *    own colour, ghosted on the farther limb, plus a gradient shadow pad
 *    under the feet.
 * A rep meter on the edge is color-coded by phase.
 *
 * Auto-framing ([autoFrame]) replaces the fixed aspect fill: the body is
 * placed so the feet land at 90% of the view height, with a smoothed zoom
 * driven by the vertical pixel span of the visible landmarks.
 */
class OverlayView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private var state: EngineState? = null
    var mode: RenderMode = RenderMode.SKELETON
    var exercise: ExerciseType = ExerciseType.SQUAT
    var mirror = false
    var fill = true
    var contentAspect = 9f / 16f
    /** Draws a dark stage behind the body instead of leaving the background
     *  transparent. */
    var opaque = false
    /** Zooms and pans so the tracked body fills a steady height on screen. */
    var autoFrame = false
    /** Draws a standing-person outline while no body is found. */
    var showPlacementGuide = false

    /** Draws the signal gauge on the screen edge. */
    var showGauge = true

    /** Caption drawn under the placement guide. */
    var placementText = tr(
        "Stand 2–3 m back · whole body in the outline",
        "۲ تا ۳ متر عقب بایستید · تمام بدن داخل طرح"
    )

    /** The guide's top and height as fractions (0..1) of the view height. */
    var guideTop = 0.14f
    var guideHeight = 0.72f

    private val dp = resources.displayMetrics.density
    private val bone = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 13 * dp; typeface = I18n.typeface(true); isFakeBoldText = !I18n.fa }
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * dp; pathEffect = DashPathEffect(floatArrayOf(10 * dp, 8 * dp), 0f) }
    private val path = Path()

    private val green = Palette.GREEN
    private val amber = Palette.AMBER
    private val cyan = Palette.CYAN
    private val violet = Color.parseColor("#A78BFA")

    private var sx = 1f; private var ox = 0f; private var oy = 0f
    private var iw = 1f; private var ih = 1f

    // Auto-frame smoothed state, in image-pixel space - the final
    // scale/offset ([applyAutoFrame]) is always recomputed fresh from these.
    private var afHeight = -1f      // smoothed vertical span of visible landmarks
    private var afFeet = 0f         // smoothed y of the lowest visible landmark
    private var afCenter = 0f       // smoothed horizontal centre of visible landmarks

    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f)
    }

    fun update(s: EngineState) { state = s; invalidate() }
    /**
     * Resetting here makes the next body snap into frame instead of easing from the old one.
     */
    fun clear() { state = null; resetAutoFrame(); invalidate() }

    private fun phaseColor(s: EngineState?): Int = when {
        s == null -> cyan
        // READY stays cyan whatever the signal.
        s.phase == Phase.READY -> cyan
        s.signal >= exercise.goodPeak -> green
        else -> amber
    }

    private fun setupTransform(f: PoseFrame?) {
        // With no frame, a virtual image of view height by contentAspect stands in, so the guide
        // and gauge still get a valid transform.
        iw = f?.imageWidth?.toFloat() ?: height * contentAspect
        ih = f?.imageHeight?.toFloat() ?: height.toFloat()
        // One scale serves both axes so the image is never stretched. Fill takes the larger ratio
        // and crops; fit takes the smaller and letterboxes. A 480x640 image in a 1080x1920 view
        // gives ratios 2.25 and 3.0: fill uses 3.0 and ox = (1080 - 1440) / 2 = -180.
        sx = if (fill) max(width / iw, height / ih) else min(width / iw, height / ih)
        ox = (width - iw * sx) / 2f; oy = (height - ih * sx) / 2f
        // Runs after the base transform, so it overrides sx/ox/oy but keeps iw/ih from the frame.
        if (autoFrame && f != null) autoFrameTransform(f)
    }

    /** Recomputes sx/ox/oy so the body fills a steady, readable height on
     *  screen with the feet pinned to a fixed level. All smoothing here
     *  is on the *measurement* (span/feet/centre, in image-pixel space),
     *  not the final sx itself; with too few visible landmarks the last
     *  measurement is kept. */
    private fun autoFrameTransform(f: PoseFrame) {
        val good = f.landmarks.values.filter { it.visibility >= 0.3f }
        // Under six visible landmarks the span and feet are unreliable. A locked framing is
        // reapplied unchanged; before the first lock the plain fill/fit transform stays.
        if (good.size < 6) { if (afHeight > 0f) applyAutoFrame(); return }
        val ys = good.map { it.y * ih }
        val xs = good.map { it.x * iw }
        val span = ys.max() - ys.min()
        val feet = ys.max()
        val centerX = (xs.max() + xs.min()) / 2f

        if (afHeight < 0f) {  // first lock on: jump straight there, nothing to ease from
            afHeight = span; afFeet = feet; afCenter = centerX
        }
        // Asymmetric rate: follow a growing span quickly (zoom out),
        // follow a shrinking span slowly (zoom in).
        afHeight = if (span > afHeight) afHeight + (span - afHeight) * 0.20f
                   else afHeight - (afHeight - span) * 0.004f
        // On first lock these steps move nothing, because each value already equals its
        // measurement. Later the span step gives 300 -> 320 toward 400, but only 300 -> 299.6
        // toward 200. Feet and centre ease 15% and 10% per frame.
        afFeet = afFeet + (feet - afFeet) * 0.15f
        afCenter = afCenter + (centerX - afCenter) * 0.10f
        applyAutoFrame()
    }

    /** Scales the smoothed span to 78% of the view height, centres it
     *  horizontally and puts the feet at 90% of the height. */
    private fun applyAutoFrame() {
        val targetSpan = height * 0.78f
        // The 1f floor keeps a zero span from dividing by zero or zooming without bound. At height
        // 1920 the target is 1497.6, so a 500 px span gives sx of about 3.0.
        sx = targetSpan / max(afHeight, 1f)
        // afCenter and afFeet are image pixels. These offsets put the centre at mid-width and the
        // feet at 90% of the height. Mirroring in map flips about the view width, so the body
        // stays centred.
        ox = width / 2f - afCenter * sx
        oy = height * 0.90f - afFeet * sx
    }

    /** Drops the smoothed measurement so the next autoFrameTransform call
     *  snaps straight to wherever the body actually is. */
    private fun resetAutoFrame() {
        // Only afHeight needs resetting. The first-lock branch overwrites afFeet and afCenter
        // whenever afHeight is negative.
        afHeight = -1f
    }

    /**
     * Landmarks are normalised 0..1. They are scaled to image pixels, then to view pixels, then
     * offset; mirroring is applied last. Returns null for a missing or low-visibility joint, so
     * every caller must skip that joint.
     */
    private fun map(f: PoseFrame, j: Joint, minVis: Float = 0.3f): PointF? {
        val l = f.landmarks[j] ?: return null
        if (l.visibility < minVis) return null
        val px = ox + l.x * iw * sx
        val py = oy + l.y * ih * sx
        return PointF(if (mirror) width - px else px, py)
    }

    override fun onDraw(c: Canvas) {
        val s = state; val f = s?.frame
        setupTransform(f)
        // The stage goes first so everything else paints over it. AVATAR always gets one.
        if (opaque || mode == RenderMode.AVATAR) drawStage(c)
        // The guide also shows while a frame exists but the status reports no person.
        if (showPlacementGuide && (f == null || s?.status == TrackingStatus.NO_PERSON)) {
            drawPlacementGuide(c)
        }
        if (f != null) {
            when (mode) {
                RenderMode.SKELETON -> drawSkeleton(c, f, s)
                RenderMode.AVATAR -> drawAvatar(c, f, s)
            }
        }
        if (showGauge) drawGauge(c, s)
    }

    private fun drawStage(c: Canvas) {
        // Backdrop: a neutral studio stage gradient.
        fillP.shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
            intArrayOf(Color.parseColor("#111827"), Color.parseColor("#0B0F14"), Color.parseColor("#05070A")),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillP)
        fillP.shader = null
        // Floor grid
        val horizon = height * 0.62f
        bone.shader = null; bone.strokeWidth = 1 * dp
        bone.color = Color.argb(28, 148, 163, 184)
        for (i in 0..10) {
            // Quadratic spacing crowds lines toward the horizon. i = 5 lands a quarter of the way
            // down from it.
            val t = i / 10f; val y = horizon + (height - horizon) * (t * t)
            c.drawLine(0f, y, width.toFloat(), y, bone)
        }
        for (i in -8..8) {
            val x = width / 2f + (width * i / 5f)
            // Lines fan out from width/40 steps at the horizon to width/5 steps at the bottom. The
            // outer ones run past the view edges.
            c.drawLine(width / 2f + (width * i / 40f), horizon, x, height.toFloat(), bone)
        }
    }

    private fun isLeg(j: Joint) = j.name.contains("HIP") || j.name.contains("KNEE") ||
        j.name.contains("ANKLE") || j.name.contains("HEEL") || j.name.contains("FOOT")

    private fun drawSkeleton(c: Canvas, f: PoseFrame, s: EngineState?) {
        val col = phaseColor(s)
        bone.shader = null
        for ((a, b) in BONES) {
            val pa = map(f, a) ?: continue; val pb = map(f, b) ?: continue
            // Hip joints count as leg, so the hip-to-hip bone would otherwise get the phase
            // highlight.
            val hl = isLeg(a) && isLeg(b) && !(a.name.contains("HIP") && b.name.contains("HIP"))
            bone.strokeWidth = if (hl) 7 * dp else 5 * dp
            bone.color = if (hl) col else Color.argb(200, 241, 245, 249)
            c.drawLine(pa.x, pa.y, pb.x, pb.y, bone)
        }
        for (j in Joint.entries) {
            val p = map(f, j) ?: continue
            fillP.color = Color.argb(230, 11, 15, 20); c.drawCircle(p.x, p.y, 6 * dp, fillP)
            fillP.color = if (isLeg(j)) col else Color.WHITE; c.drawCircle(p.x, p.y, 4 * dp, fillP)
        }
        drawAngleLabel(c, f, s)
        if (exercise == ExerciseType.SQUAT) drawParallelLine(c, f)
    }

    /** Squat depth guide: a dashed line at knee height that turns green once
     *  the hips reach it. */
    private fun drawParallelLine(c: Canvas, f: PoseFrame) {
        val knees = listOfNotNull(map(f, Joint.LEFT_KNEE), map(f, Joint.RIGHT_KNEE))
        val hips = listOfNotNull(map(f, Joint.LEFT_HIP), map(f, Joint.RIGHT_HIP))
        if (knees.isEmpty() || hips.isEmpty()) return
        val kneeY = knees.map { it.y }.average().toFloat()
        val hipY = hips.map { it.y }.average().toFloat()
        val xSpan = (knees + hips).map { it.x }
        val x1 = xSpan.min() - 60 * dp
        val x2 = xSpan.max() + 60 * dp
        // Screen y grows downward. The hips count as deep once within 4dp above knee level; at
        // density 3 a knee at 800 needs hipY of 788 or more.
        val deep = hipY >= kneeY - 4 * dp
        dash.color = if (deep) green else Color.argb(170, 251, 191, 36)
        c.drawLine(x1, kneeY, x2, kneeY, dash)
        // Text size and colour are shared paint state, so every draw sets both before use.
        text.textSize = 11 * dp; text.color = dash.color
        val label = tr("parallel", "موازی")
        // Right-aligned just inside the end of the line, slightly above it.
        c.drawText(label, x2 - text.measureText(label) - 8 * dp, kneeY - 6 * dp, text)
        fillP.color = dash.color
        c.drawCircle(hips.map { it.x }.average().toFloat(), hipY, 5 * dp, fillP)
    }

    private fun drawAngleLabel(c: Canvas, f: PoseFrame, s: EngineState?) {
        val angle = s?.measurement?.angleDeg ?: return
        val anchor = when (exercise) {
            ExerciseType.SQUAT, ExerciseType.LUNGE -> map(f, Joint.LEFT_KNEE) ?: map(f, Joint.RIGHT_KNEE)
            ExerciseType.CALF_RAISE -> map(f, Joint.LEFT_ANKLE) ?: map(f, Joint.RIGHT_ANKLE)
            ExerciseType.HIGH_KNEES, ExerciseType.SIT_UP -> map(f, Joint.LEFT_HIP) ?: map(f, Joint.RIGHT_HIP)
            ExerciseType.PUSH_UP -> map(f, Joint.LEFT_ELBOW) ?: map(f, Joint.RIGHT_ELBOW)
            ExerciseType.JUMPING_JACK -> null
        } ?: return
        val label = "${angle.roundToInt()}°"
        text.textSize = 14 * dp; text.color = Color.WHITE
        val w = text.measureText(label) + 14 * dp
        val pad = RectF(anchor.x + 14 * dp, anchor.y - 12 * dp, anchor.x + 14 * dp + w, anchor.y + 12 * dp)
        fillP.color = Color.argb(200, 11, 15, 20); c.drawRoundRect(pad, 10 * dp, 10 * dp, fillP)
        // The 5dp baseline drop roughly centres 14dp text in the 24dp pad.
        c.drawText(label, pad.left + 7 * dp, pad.centerY() + 5 * dp, text)
    }

    private fun drawAvatar(c: Canvas, f: PoseFrame, s: EngineState?) {
        val col = phaseColor(s)
        val ls = map(f, Joint.LEFT_SHOULDER); val rs = map(f, Joint.RIGHT_SHOULDER)
        val lh = map(f, Joint.LEFT_HIP); val rh = map(f, Joint.RIGHT_HIP)
        // Every later step needs at least one shoulder and one hip. Without them the plain
        // skeleton is drawn.
        if ((ls == null && rs == null) || (lh == null && rh == null)) { drawSkeleton(c, f, s); return }
        // avg returns null only when both inputs are null, which the check above rules out.
        val sh = avg(ls, rs)!!; val hp = avg(lh, rh)!!
        // The 20dp floor keeps limb and joint widths from shrinking to nothing when shoulders and
        // hips nearly coincide.
        val torsoLen = max(hypot((sh.x - hp.x).toDouble(), (sh.y - hp.y).toDouble()).toFloat(), 20 * dp)
        val limbW = torsoLen * 0.17f
        val feet = listOfNotNull(map(f, Joint.LEFT_FOOT), map(f, Joint.RIGHT_FOOT),
            map(f, Joint.LEFT_HEEL), map(f, Joint.RIGHT_HEEL))
        val jointW = torsoLen * 0.12f
        // Shadow pad beneath the feet.
        if (feet.isNotEmpty()) {
            val fy = feet.map { it.y }.max() + limbW * 0.4f
            val fx = feet.map { it.x }.average().toFloat()
            val w = max(torsoLen * 0.9f, (feet.map { it.x }.max() - feet.map { it.x }.min()) * 0.8f + limbW)
            fillP.shader = RadialGradient(fx, fy, w, Color.argb(120, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            // Scaling y by 0.22 about the pad centre squashes the circle into a floor ellipse.
            // Save and restore limit this to the shadow.
            c.save(); c.scale(1f, 0.22f, fx, fy); c.drawCircle(fx, fy, w, fillP); c.restore()
            fillP.shader = null
        }
        // Depth-sort the limbs by hip z: the side with the larger z is painted
        // first (with its arm) and dimmed when the depth gap is clear; the
        // nearer side is painted after it.
        fun limbZ(j: Joint) = f.landmarks[j]?.z ?: 0f
        val leftZ = limbZ(Joint.LEFT_HIP)
        val rightZ = limbZ(Joint.RIGHT_HIP)
        // On equal z the right side is drawn first and the left side last.
        val drawOrder = if (leftZ > rightZ) listOf(true, false) else listOf(false, true)
        fun colorFor(left: Boolean) = if (left) cyan else violet
        for ((i, left) in drawOrder.withIndex()) {
            // Only the first-drawn side fades, and only when the hips differ in z by more than
            // 0.02.
            val overlap = i == 0 && abs(leftZ - rightZ) > 0.02f
            drawLimbChain(c, f, left, limbW, jointW, colorFor(left), col, ghost = overlap, legsOnly = true)
            // Both sides' legs, but only the first side's arm, go under the torso. The other arm
            // is drawn after the torso below.
            if (i == 0) drawLimbChain(c, f, left, limbW, jointW, colorFor(left), col, ghost = overlap, legsOnly = false)
        }
        // Torso: a shaded slab, not a flat block.
        path.reset()
        // Missing corners fall back to the shoulder or hip midpoint. The corner order runs round
        // the quad so the path does not cross itself.
        val a = ls ?: sh; val b = rs ?: sh; val d = rh ?: hp; val e = lh ?: hp
        path.moveTo(a.x, a.y); path.lineTo(b.x, b.y); path.lineTo(d.x, d.y); path.lineTo(e.x, e.y); path.close()
        fillP.shader = LinearGradient(sh.x, sh.y, hp.x, hp.y, Color.parseColor("#334155"), Color.parseColor("#1E293B"), Shader.TileMode.CLAMP)
        c.drawPath(path, fillP); fillP.shader = null
        // A thick centre stroke keeps the torso visible when the quad collapses to a sliver, as
        // when seen side-on.
        bone.shader = null; bone.color = Color.parseColor("#334155"); bone.strokeWidth = torsoLen * 0.34f
        c.drawLine(sh.x, sh.y, hp.x, hp.y, bone)
        bone.strokeWidth = limbW * 1.05f; bone.color = Color.parseColor("#2B3A4F")
        c.drawPath(path, bone)
        // Phase energy on the pelvis
        if (lh != null && rh != null) {
            bone.color = col; bone.strokeWidth = 4 * dp
            c.drawLine(lh.x, lh.y, rh.x, rh.y, bone)
        }
        // Arm of the nearer side, drawn over the torso.
        drawLimbChain(c, f, drawOrder[1], limbW, jointW, colorFor(drawOrder[1]), col, ghost = false, legsOnly = false)
        // Head
        val nose = map(f, Joint.NOSE)
        // The radius is at least 0.2 of the torso, widened by shoulder spacing. Torso 300 with
        // shoulders 250 apart gives max(60, 70) = 70.
        val headR = max(torsoLen * 0.2f, if (ls != null && rs != null) abs(ls.x - rs.x) * 0.28f else 0f)
        val hc = nose ?: PointF(sh.x, sh.y - torsoLen * 0.45f)
        val neck = PointF((sh.x + hc.x) / 2, (sh.y + hc.y) / 2)
        bone.color = Color.parseColor("#E2B48C"); bone.strokeWidth = jointW
        c.drawLine(sh.x, sh.y, neck.x, neck.y, bone)
        // Skin-shaded head.
        fillP.shader = RadialGradient(hc.x - headR * 0.3f, hc.y - headR * 0.3f, headR * 1.4f,
            Color.parseColor("#F5CBA7"), Color.parseColor("#C8946A"), Shader.TileMode.CLAMP)
        c.drawCircle(hc.x, hc.y - headR * 0.25f, headR, fillP)
        fillP.shader = null
        fillP.color = Color.parseColor("#1F2937")
        // Same circle as the head. The arc sweeps 180 degrees from 180, filling the upper
        // half-disc as hair.
        c.drawArc(RectF(hc.x - headR, hc.y - headR * 1.25f, hc.x + headR, hc.y + headR * 0.75f), 180f, 180f, true, fillP)
        drawAngleLabel(c, f, s)
    }

    /**
     * One chain from a single left/right decision - every joint and
     * bone-segment on it comes from the same side, so it never mixes left
     * and right landmarks across a single link. [ghost] fades the whole
     * chain. [legsOnly] draws just hip→foot; otherwise the arm chain
     * shoulder→wrist is drawn.
     */
    private fun drawLimbChain(
        c: Canvas, f: PoseFrame, left: Boolean, legW: Float, armW: Float,
        sideColor: Int, phaseColor: Int, ghost: Boolean, legsOnly: Boolean
    ) {
        val alpha = if (ghost) 150 else 255
        bone.shader = null
        if (legsOnly) {
            val hip = map(f, if (left) Joint.LEFT_HIP else Joint.RIGHT_HIP)
            val knee = map(f, if (left) Joint.LEFT_KNEE else Joint.RIGHT_KNEE)
            val ankle = map(f, if (left) Joint.LEFT_ANKLE else Joint.RIGHT_ANKLE)
            val heel = map(f, if (left) Joint.LEFT_HEEL else Joint.RIGHT_HEEL)
            val foot = map(f, if (left) Joint.LEFT_FOOT else Joint.RIGHT_FOOT)

            // Each bone gets a dark base stroke and then a thin side-coloured stripe over it.
            // Reversing the order would hide the stripe.
            bone.color = withAlpha(Color.parseColor("#1E293B"), alpha); bone.strokeWidth = legW
            if (hip != null && knee != null) c.drawLine(hip.x, hip.y, knee.x, knee.y, bone)
            bone.color = withAlpha(Color.parseColor("#273449"), alpha); bone.strokeWidth = legW * 0.85f
            if (knee != null && ankle != null) c.drawLine(knee.x, knee.y, ankle.x, ankle.y, bone)
            bone.color = withAlpha(sideColor, alpha); bone.strokeWidth = legW * 0.14f
            if (hip != null && knee != null) c.drawLine(hip.x, hip.y, knee.x, knee.y, bone)
            if (knee != null && ankle != null) c.drawLine(knee.x, knee.y, ankle.x, ankle.y, bone)
            bone.color = withAlpha(Color.parseColor("#F1F5F9"), alpha); bone.strokeWidth = legW * 0.7f
            // Prefers heel to foot and falls back to ankle to foot when the heel is missing.
            if (heel != null && foot != null) c.drawLine(heel.x, heel.y, foot.x, foot.y, bone)
            else if (ankle != null && foot != null) c.drawLine(ankle.x, ankle.y, foot.x, foot.y, bone)
            if (ankle != null && heel != null) c.drawLine(ankle.x, ankle.y, heel.x, heel.y, bone)
            if (knee != null) { fillP.color = withAlpha(phaseColor, if (ghost) 140 else 255); c.drawCircle(knee.x, knee.y, legW * 0.28f, fillP) }
        } else {
            val shoulder = map(f, if (left) Joint.LEFT_SHOULDER else Joint.RIGHT_SHOULDER)
            val elbow = map(f, if (left) Joint.LEFT_ELBOW else Joint.RIGHT_ELBOW)
            val wrist = map(f, if (left) Joint.LEFT_WRIST else Joint.RIGHT_WRIST)

            bone.color = withAlpha(Color.parseColor("#334155"), alpha); bone.strokeWidth = armW
            if (shoulder != null && elbow != null) c.drawLine(shoulder.x, shoulder.y, elbow.x, elbow.y, bone)
            bone.color = withAlpha(Color.parseColor("#E2B48C"), alpha); bone.strokeWidth = armW * 0.85f
            if (elbow != null && wrist != null) c.drawLine(elbow.x, elbow.y, wrist.x, wrist.y, bone)
            // Track highlight in the side's colour, plus the hand.
            bone.color = withAlpha(sideColor, alpha); bone.strokeWidth = armW * 0.2f
            if (shoulder != null && elbow != null) c.drawLine(shoulder.x, shoulder.y, elbow.x, elbow.y, bone)
            if (wrist != null) { fillP.color = withAlpha(Color.parseColor("#E2B48C"), alpha); c.drawCircle(wrist.x, wrist.y, armW * 0.55f, fillP) }
        }
    }

    /**
     * Replaces any existing alpha rather than multiplying it.
     */
    private fun withAlpha(color: Int, alpha: Int) = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

    private fun avg(a: PointF?, b: PointF?): PointF? {
        // With one point missing, the other is returned alone. Null comes back only when both are
        // missing.
        a ?: return b; b ?: return a; return PointF((a.x + b.x) / 2, (a.y + b.y) / 2)
    }

    /** Wireframe outline of a standing person, drawn whenever nothing is
     *  being tracked yet - purely a guide, never a tracking input. Sized to
     *  [guideHeight] of the view's height and placed [guideTop] from its top. */
    private fun drawPlacementGuide(c: Canvas) {
        val h = height * guideHeight
        val top = height * guideTop
        val cx = width / 2f
        // u is 1% of the guide height. The figure is laid out in 0..100 units, so the feet land at
        // top + h.
        val u = h / 100f
        guide.color = Color.argb(150, 74, 222, 128)  // translucent green
        guide.strokeWidth = 3 * dp
        // Replaces the fixed-pixel dashes set at construction with density-scaled ones.
        guide.pathEffect = DashPathEffect(floatArrayOf(5 * dp, 5 * dp), 0f)

        // path is shared with the avatar torso, so it must be reset first.
        path.reset()
        // head
        c.drawCircle(cx, top + 7 * u, 7 * u, guide)
        // shoulders and arms
        val shoulderY = top + 18 * u
        path.moveTo(cx - 12 * u, shoulderY); path.lineTo(cx + 12 * u, shoulderY)
        val hipY = top + 45 * u
        path.lineTo(cx + 17 * u, hipY); path.moveTo(cx - 12 * u, shoulderY); path.lineTo(cx - 17 * u, hipY)
        // torso
        path.moveTo(cx - 9 * u, shoulderY); path.lineTo(cx - 8 * u, top + 52 * u); path.lineTo(cx + 8 * u, top + 52 * u); path.lineTo(cx + 9 * u, shoulderY)
        // legs
        path.moveTo(cx - 6 * u, top + 52 * u); path.lineTo(cx - 8 * u, top + 98 * u)
        path.moveTo(cx + 6 * u, top + 52 * u); path.lineTo(cx + 8 * u, top + 98 * u)
        // feet
        path.moveTo(cx - 14 * u, top + 100 * u); path.lineTo(cx - 3 * u, top + 100 * u)
        path.moveTo(cx + 3 * u, top + 100 * u); path.lineTo(cx + 14 * u, top + 100 * u)
        c.drawPath(path, guide)

        // caption under the outline
        text.textSize = 15 * dp; text.color = Color.argb(220, 241, 245, 249)
        val label = placementText
        val w = text.measureText(label)
        val labelY = top + h + 30 * dp
        fillP.color = Color.argb(170, 10, 13, 18)
        val pad = RectF(cx - w / 2 - 14 * dp, labelY - 20 * dp, cx + w / 2 + 14 * dp, labelY + 10 * dp)
        c.drawRoundRect(pad, 16 * dp, 16 * dp, fillP)
        c.drawText(label, cx - w / 2, labelY, text)
    }

    private fun drawGauge(c: Canvas, s: EngineState?) {
        val top = height * 0.30f; val bot = height * 0.62f
        // The gauge sits on the left edge in RTL layouts and on the right otherwise.
        val gw = 12 * dp; val left = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) 14 * dp else width - gw - 14 * dp
        val track = RectF(left, top, left + gw, bot)
        // Layered gauge: a dark backing, the track, then the fill, then the marks.
        fillP.color = Color.argb(150, 11, 15, 20)
        val glow = RectF(track.left - 4 * dp, track.top - 4 * dp, track.right + 4 * dp, track.bottom + 4 * dp)
        c.drawRoundRect(glow, gw, gw, fillP)
        fillP.color = Color.argb(60, 148, 163, 184)
        c.drawRoundRect(track, gw / 2, gw / 2, fillP)
        val sg = s?.signal ?: 0f
        // A signal of 1.3 fills the gauge: 0.65 fills half, and the 1.0 mark sits about 77% up.
        val frac = (sg / 1.3f).coerceIn(0f, 1f)
        fun yFor(v: Float) = bot - (bot - top) * (v / 1.3f)
        val fillTop = bot - (bot - top) * frac
        fillP.color = phaseColor(s)
        // Below 1% the fill is skipped, so no rounded blob is drawn for near-zero signal.
        if (frac > 0.01f) c.drawRoundRect(RectF(left, fillTop, left + gw, bot), gw / 2, gw / 2, fillP)
        bone.shader = null
        for ((v, col) in listOf(exercise.enter to amber, 1.0f to green)) {
            val y = yFor(v); bone.color = col; bone.strokeWidth = 2 * dp
            c.drawLine(if (layoutDirection == View.LAYOUT_DIRECTION_RTL) left - 2 * dp else left - 8 * dp, y,
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) left + gw + 8 * dp else left + gw + 2 * dp, y, bone)
        }
        text.textSize = 10 * dp; text.color = Color.argb(200, 241, 245, 249)
        val label = exercise.metricName.uppercase()
        val lx = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) left + gw + 18 * dp else left - 10 * dp
        // The label is rotated about its own anchor to run along the gauge, reading toward the
        // view centre.
        c.save(); c.rotate(if (layoutDirection == View.LAYOUT_DIRECTION_RTL) 90f else -90f, lx, (top + bot) / 2)
        c.drawText(label, lx - text.measureText(label) / 2, (top + bot) / 2, text); c.restore()
    }
}
