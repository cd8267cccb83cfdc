/*
 * Holds the app's fixed colour ints, parsed once from hex strings; the chart views take GREEN,
 * AMBER and TEXT_DIM through Charts.kt, and RingView draws its track, arc and text with them.
 */
package app.galvatro.ui

import android.graphics.Color

/** Calm dark palette. */
object Palette {
    val BG = Color.parseColor("#0A0D12")
    val SURFACE = Color.parseColor("#121821")
    val SURFACE_2 = Color.parseColor("#1A2230")
    val OUTLINE = Color.parseColor("#26303F")
    val TEXT = Color.parseColor("#F1F5F9")
    val TEXT_DIM = Color.parseColor("#94A3B8")
    val TEXT_FAINT = Color.parseColor("#64748B")
    val GREEN = Color.parseColor("#4ADE80")
    val CYAN = Color.parseColor("#38BDF8")
    val AMBER = Color.parseColor("#FBBF24")
    val RED = Color.parseColor("#F87171")
}
