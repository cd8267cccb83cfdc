/*
 * Draws a scrolling chart of recent signal samples and rep peaks. setData stores the latest
 * samples, reps, entry threshold and current time, then requests a redraw. onDraw maps each
 * timestamp to x by its age relative to that stored time across windowMs, and each value to y over
 * a fixed range. It mirrors the time axis in right-to-left layouts.
 */
package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.Sample

/**
 * A rolling line of the signal over the last [windowMs], two dashed guide
 * lines (the entry threshold and 1.0), and a dot at each rep's peak, green
 * for a good rep and amber otherwise.
 */
class SignalChartView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val dp = resources.displayMetrics.density

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * dp; strokeJoin = Paint.Join.ROUND
        color = Palette.CYAN
    }
    private val area = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.2f * dp
        pathEffect = DashPathEffect(floatArrayOf(6 * dp, 5 * dp), 0f)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10 * dp
        color = DIM
    }
    private val path = Path()

    /**
     * These four fields are replaced together by setData and read only in onDraw.
     */
    private var samples: List<Sample> = emptyList()
    private var reps: List<RepRecord> = emptyList()
    private var enter = 0.3f
    private var now = 0L

    /**
     * Span of history shown. A timestamp this much older than now maps to the start edge.
     */
    var windowMs: Long = 10_000

    var labelSizeDp: Float = 10f

    /** Drawn at the top of the chart. */
    var title: String = tr("Movement", "حرکت")

    fun setData(samples: List<Sample>, reps: List<RepRecord>, enter: Float, now: Long) {
        this.samples = samples; this.reps = reps; this.enter = enter; this.now = now
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        // Refreshed on every draw so that changes to labelSizeDp take effect on the next frame.
        label.textSize = labelSizeDp * dp
        // The plot starts below a strip reserved for the title.
        val top = labelSizeDp * 1.6f * dp
        // Leave room below the baseline for the radius of the peak dots.
        val left = 0f; val right = width.toFloat(); val bottom = height - 4f * dp
        // Values outside this range are clamped to the top or bottom edge by v2y.
        val lo = -0.1f; val hi = 1.4f
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        drawTitle(c, title, label, labelSizeDp * 1.1f * dp)

        // For example, v = 1.0 gives (1.1 / 1.5) ≈ 0.73 of the plot height above bottom.
        fun v2y(v: Float) = bottom - (bottom - top) * ((v.coerceIn(lo, hi) - lo) / (hi - lo))
        fun t2x(t: Long): Float {
            // With windowMs 10000, a sample 2500 ms old gives frac 0.75: x is 0.75·width, or
            // 0.25·width in RTL.
            val frac = 1f - (now - t).toFloat() / windowMs
            return if (isRtl) right - frac * width else frac * width
        }

        dash.color = Color.argb(160, 251, 191, 36); c.drawLine(left, v2y(enter), right, v2y(enter), dash)
        dash.color = Color.argb(160, 74, 222, 128); c.drawLine(left, v2y(1f), right, v2y(1f), dash)

        // The signal line, with a gradient-filled area down to the baseline.
        if (samples.size >= 2) {
            path.reset()
            samples.forEachIndexed { i, s ->
                val x = t2x(s.t); val y = v2y(s.signal)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // The fill uses a copy, so the stroked line stays open and is not closed along the
            // baseline.
            val fill = Path(path).apply {
                lineTo(t2x(samples.last().t), bottom)
                lineTo(t2x(samples.first().t), bottom)
                close()
            }
            area.shader = LinearGradient(0f, top, 0f, bottom,
                Color.argb(90, 56, 189, 248), Color.argb(0, 56, 189, 248),
                Shader.TileMode.CLAMP)
            c.drawPath(fill, area)
            c.drawPath(path, line)
        }

        // Only peaks within the window get a dot, because older ones would map past the start
        // edge.
        reps.forEach { r ->
            if (now - r.peakMs <= windowMs) {
                dot.color = if (r.good) GREEN else AMBER
                c.drawCircle(t2x(r.peakMs), v2y(r.peak), 4f * dp, dot)
            }
        }
    }
}
