package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Segmented progress bar with one segment per label: steps before [current]
 * are filled green, the current one by its fraction in [activeColor].
 */
class StepBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val dp = resources.displayMetrics.density
    private val seg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val r = RectF()

    private var labels: List<String> = emptyList()
    private var current = 0
    private var currentFraction = 0f

    /** Text size of the labels under the segments; 0 hides them. */
    var labelSizeDp: Float = 11f

    /**
     * Segment thickness. The measured height adds room for the labels below
     * when [labelSizeDp] is positive.
     */
    var barHeightDp: Float = 8f

    var activeColor: Int = Palette.GREEN

    fun set(labels: List<String>, current: Int, currentFraction: Float) {
        this.labels = labels; this.current = current
        this.currentFraction = currentFraction.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Width takes whatever the parent offers; height is the bar plus 1.9× the label size, e.g. 8 +
     * 11 × 1.9 = 28.9 dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(
                ((barHeightDp + if (labelSizeDp > 0f) labelSizeDp * 1.9f else 0f) * dp).toInt(),
                heightMeasureSpec,
            ),
        )

    override fun onDraw(c: Canvas) {
        val n = labels.size
        // This also keeps the division by n below from ever seeing zero.
        if (n == 0) return
        val gap = 4f * dp
        // The n segments share the width left after n − 1 gaps, e.g. 300 px, 3 labels and a 4 px
        // gap give (300 − 8) / 3 ≈ 97.3 px each.
        val segW = (width - gap * (n - 1)) / n
        val barH = barHeightDp * dp
        label.textSize = labelSizeDp * dp
        label.typeface = I18n.typeface(false)
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        repeat(n) { i ->
            // In RTL the steps run from the right edge and each segment
            // fills from its right end.
            val l = if (isRtl) width - segW - i * (segW + gap) else i * (segW + gap)
            r.set(l, 0f, l + segW, barH); seg.color = Palette.SURFACE_2
            c.drawRoundRect(r, barH / 2, barH / 2, seg)
            val done = if (i < current) 1f else if (i == current) currentFraction else 0f
            if (done > 0f) {
                seg.color = if (i < current) Palette.GREEN else activeColor
                // At least barH wide so a small fraction still draws a round dot instead of a
                // sliver.
                val w = (segW * done).coerceAtLeast(barH)
                if (isRtl) {
                    val right = l + segW
                    r.set(right - w, 0f, right, barH)
                } else r.set(l, 0f, l + w, barH)
                c.drawRoundRect(r, barH / 2, barH / 2, seg)
            }
            if (labelSizeDp > 0f)
                labels[i].let { text ->
                    label.color = when {
                        i == current -> Palette.TEXT
                        i < current -> Palette.GREEN
                        else -> Palette.TEXT_FAINT
                    }
                    label.isFakeBoldText = i == current && !I18n.fa
                    if (I18n.fa) label.typeface =
                        I18n.typeface(i == current)
                    // Shorten a long label until it fits its segment.
                    var t = text
                    // Each pass drops two characters and adds one ellipsis, a net loss of one, and
                    // stops at three characters even if still too wide, e.g. "Squats" → "Squa…" →
                    // "Squ…" → "Sq…".
                    while (t.length > 3 && label.measureText(t) > segW) {
                        t = t.dropLast(2) + "…"
                    }
                    // Keep the centered label inside the view's edges.
                    val half = label.measureText(t) / 2f
                    // coerceIn throws on an empty range, so the upper bound is raised to half when
                    // the label is wider than the view.
                    fun clamp(i: Float) = i.coerceIn(half, maxOf(half, width - half))
                    c.drawText(t, clamp(l + segW / 2), labelSizeDp * dp * 1.45f + barH, label)
                }
        }
    }
}
