package app.galvatro.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.galvatro.R

import com.google.android.material.button.MaterialButton

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Small builders for programmatic layouts: boxes, cards, labels, section
 * headings and buttons.
 */
val TEXT = Palette.TEXT
val TEXT_DIM = Palette.TEXT_DIM
val ACCENT = Palette.GREEN

/**
 * Rounded to the nearest pixel, e.g. 16 dp at density 2.625 gives 42 px.
 */
fun Context.dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

fun Context.vbox(paddingDp: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
}

fun Context.hbox() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    // Children are centered vertically within the row.
    gravity = Gravity.CENTER_VERTICAL
}

/** A padded vertical card with the card background. */
fun Context.card(): LinearLayout = vbox(16).apply {
    setBackgroundResource(R.drawable.card_bg)
}

fun Context.label(text: String, sizeSp: Float = 14f, color: Int = TEXT, bold: Boolean = false) =
    TextView(this).apply {
        this.text = text; textSize = sizeSp; setTextColor(color)
        typeface = I18n.typeface(bold)
    }

/**
 * A section heading: uppercased, bold and dimmed. Letter spacing is left
 * out for Persian, which has no case and shouldn't be tracked.
 */
fun Context.section(text: String): TextView =
    label(text.uppercase(Locale.ROOT), 13f, TEXT_DIM, true).apply {
        letterSpacing = if (I18n.fa) 0f else 0.1f
        setPadding(dp(4), dp(24), 0, dp(8))
    }

fun Context.button(text: String, outlined: Boolean = false, onClick: () -> Unit) =
    (if (outlined) MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
    else MaterialButton(this)).apply {
        // Shows the text as given; button styles can otherwise uppercase it.
        this.text = text; isAllCaps = false
        typeface = I18n.typeface(true)
        setOnClickListener { onClick() }
    }

/**
 * Returns the view itself so the caller can keep configuring it after adding.
 */
fun ViewGroup.add(v: View, marginDp: Int = 0, width: Int = ViewGroup.LayoutParams.MATCH_PARENT) =
    v.also {
        addView(it, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(marginDp)
        })
    }

/** Add a view to a horizontal row with a weight. */
fun ViewGroup.addWeighted(v: View, weight: Float = 1f, marginDp: Int = 0) =
    v.also {
        // Zero width with a weight lets the row split its leftover space by weight.
        addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight).apply {
            // marginStart follows layout direction, so it becomes the right margin in RTL.
            marginStart = context.dp(marginDp)
        })
    }
