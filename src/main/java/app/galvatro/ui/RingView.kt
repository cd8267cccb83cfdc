/*
 * Draws a square progress ring: a full track circle, an arc that starts at the top and sweeps
 * clockwise by the shown fraction, and a centred value with an optional caption below it.
 * setProgress clamps the target and either animates shown toward it or jumps straight to it.
 * Changing value, caption, colour or shown triggers a redraw. onDraw sizes the stroke and text
 * from the smaller side on every pass.
 */
package app.galvatro.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Circular progress ring with a large centred value + caption. */
class RingView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val dp = resources.displayMetrics.density

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = Palette.SURFACE_2
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = Palette.GREEN
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.TEXT_DIM; textAlign = Paint.Align.CENTER }

    var value: String = "0"
        set(v) { field = v; invalidate() }
    var caption: String = ""
        set(v) { field = v; invalidate() }
    var color: Int = Palette.GREEN
        set(v) { field = v; arc.color = v; invalidate() }
    var thickness = 0.075f          // ring stroke as a fraction of the diameter

    /**
     * The fraction currently drawn; it lags the requested progress while animating and is the
     * start of the next animation, so a new call continues from where the arc is.
     */
    private var shown = 0f
    private var anim: ValueAnimator? = null

    /** Set the filled fraction 0..1, animating the arc grow. */
    fun setProgress(progress: Float, animate: Boolean = true) {
        val to = progress.coerceIn(0f, 1f)
        anim?.cancel()
        // Animation only runs when the view is attached; otherwise the value is applied at once.
        if (animate && isAttachedToWindow) {
            anim = ValueAnimator.ofFloat(shown, to).apply {
                duration = 350; interpolator = DecelerateInterpolator()
                addUpdateListener { shown = it.animatedValue as Float; invalidate() }
                start()
            }
        } else { shown = to; invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // With an unbounded height the width alone sets the side, e.g. a 300px width gives a
        // 300×300 view.
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w else minOf(w, h)
        setMeasuredDimension(side, side)
    }

    private val oval = RectF()

    override fun onDraw(c: Canvas) {
        val size = minOf(width, height).toFloat()
        val stroke = size * thickness
        track.strokeWidth = stroke; arc.strokeWidth = stroke
        // Inset by half the stroke plus one pixel so the round-capped stroke stays inside the
        // view.
        val pad = stroke / 2f + 1f
        oval.set(pad, pad, size - pad, size - pad)
        c.drawArc(oval, 0f, 360f, false, track)
        if (shown > 0.001f) c.drawArc(oval, -90f, shown * 360f, false, arc)

        big.textSize = size * (if (value.length > 3) 0.26f else 0.36f)
        small.textSize = maxOf(size * 0.10f, 10 * dp)
        val cx = size / 2f
        // The baseline drops by 30% of the value's text size to centre it visually, and rises when
        // a caption must fit below.
        val cy = cx + big.textSize * 0.30f - if (caption.isNotEmpty()) small.textSize * 0.45f else 0f
        big.typeface = I18n.numberTypeface(); small.typeface = I18n.typeface(false)
        c.drawText(value, cx, cy, big)
        if (caption.isNotEmpty()) c.drawText(caption, cx, cy + small.textSize * 1.35f, small)
    }
}
