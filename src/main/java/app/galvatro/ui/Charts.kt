package app.galvatro.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Shared palette for the chart views.
internal val GREEN = Palette.GREEN
internal val AMBER = Palette.AMBER
internal val DIM = Palette.TEXT_DIM

/** Uppercase chart title, mirrored to the right edge in an RTL locale. */
fun View.drawTitle(c: Canvas, title: String, p: Paint, y: Float) {
    p.typeface = I18n.typeface(false)
    if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        // RIGHT alignment anchors the text's end at x = width. It is reset to LEFT because the
        // caller's Paint is reused for other text.
        p.textAlign = Paint.Align.RIGHT; c.drawText(title.uppercase(), width.toFloat(), y, p); p.textAlign = Paint.Align.LEFT
    } else c.drawText(title.uppercase(), 0f, y, p)
}
