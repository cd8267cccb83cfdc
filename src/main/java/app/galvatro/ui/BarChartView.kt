package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.galvatro.analysis.RepRecord

/** Strip of per-rep bars; only the newest [maxBars] values are kept. A dashed
 *  green line marks the good-depth target. Bar colours are supplied by the caller.
 *  [fixedMax] pins the Y scale and [target] draws a fixed good-depth line. */
class BarChartView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var values: List<Float> = emptyList()
    private var colors: List<Int> = emptyList()
    private var labels: List<String> = emptyList()
    var title: String = tr("Rep depth", "عمق تکرار")
    var maxBars = 12
    private val dp = resources.displayMetrics.density
    var labelSizeDp = 10f
    var fixedMax: Float? = 1.3f
    var target: Float? = 1.0f
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * dp; color = DIM }
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f * dp; color = Color.argb(140, 74, 222, 128); pathEffect = DashPathEffect(floatArrayOf(6 * dp, 5 * dp), 0f) }

    fun setReps(reps: List<RepRecord>) {
        setData(reps.map { it.peak }, reps.map { if (it.good) GREEN else AMBER }, reps.map { "${it.index}" })
    }

    fun setData(values: List<Float>, colors: List<Int>, labels: List<String> = emptyList()) {
        // Each list is trimmed on its own, so colours and labels line up with values only when all
        // three lists come in with the same length. A later change to maxBars does not re-trim
        // data that is already set.
        this.values = values.takeLast(maxBars)
        this.colors = colors.takeLast(maxBars)
        this.labels = labels.takeLast(maxBars)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        label.textSize = labelSizeDp * dp
        drawTitle(c, title, label, labelSizeDp * 1.1f * dp)          // clear of the bars
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val padL = 0f; val padT = labelSizeDp * 1.6f * dp
        // padB is the bar baseline y, not a padding. It leaves room under the bars for the index
        // labels, or a 4dp margin when there are none.
        val padB = height - if (labels.isNotEmpty()) labelSizeDp * 1.4f * dp else 4f * dp
        // Without fixedMax the scale is the largest value but never below 1, so a 1.0 target stays
        // in view. Values [0.4, 0.8] give maxV 1; [1.5] gives 1.5.
        val maxV = fixedMax ?: maxOf(values.maxOrNull() ?: 1f, 1f)
        // fixed min (0%) and the dashed good-depth target line
        target?.let { t ->
            val y = padB - (padB - padT) * (t / maxV)
            c.drawLine(padL, y, width.toFloat(), y, dash)
        }
        if (values.isEmpty()) {
            label.textAlign = Paint.Align.CENTER
            c.drawText(tr("no reps yet", "هنوز تکراری نیست"), width / 2f, (padT + padB) / 2, label)
            // The label Paint is shared, so the alignment is put back before returning.
            label.textAlign = Paint.Align.LEFT; return
        }
        // Stable slot width: the bar keeps its size and moves right as reps are
        // added (instead of stretching to fill the strip).
        val slot = width.toFloat() / maxOf(maxBars, values.size)
        val barW = slot * 0.62f
        values.forEachIndexed { i, v ->
            var cx = padL + i * slot + slot / 2f
            if (rtl) cx = width - cx                                      // Farsi: bars flow right-to-left
            // Bars are clamped to 0..maxV, and drawn at least 3dp tall so a zero-depth rep still
            // shows.
            val h = (padB - padT) * (v.coerceIn(0f, maxV) / maxV)
            // A value with no matching colour falls back to GREEN.
            bar.color = colors.getOrElse(i) { GREEN }
            c.drawRoundRect(RectF(cx - barW / 2, padB - h.coerceAtLeast(3 * dp), cx + barW / 2, padB), 3 * dp, 3 * dp, bar)
            // centre the label at the bar's position so it stays under the bar
            labels.getOrNull(i)?.let { l -> label.textAlign = Paint.Align.CENTER; c.drawText(l, cx, height - 2 * dp, label); label.textAlign = Paint.Align.LEFT }
        }
    }
}
