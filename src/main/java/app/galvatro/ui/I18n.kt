package app.galvatro.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.galvatro.core.R

/** English / Persian (RTL) language layer. [tr] picks the string for the current
 *  language; also exposes Persian display helpers and the per-language typeface. */
object I18n {
    const val EN = "en"; const val FA = "fa"

    /** Synced from the app locale by [sync]. */
    @Volatile var fa = false; private set

    fun setForTest(persian: Boolean) { fa = persian }

    val lang get() = if (fa) FA else EN

    private var regular: Typeface? = null
    private var bold: Typeface? = null

    /** Follow the platform's current locale. */
    fun sync(ctx: Context) {
        // Both "fa" and "per" count as Persian. A missing locale gives false.
        fa = ctx.resources.configuration.locales.get(0)?.language.let { it == FA || it == "per" }
        // The Persian fonts are loaded once and kept after a switch back to English; typeface()
        // ignores them while fa is false.
        if (fa && regular == null) {                      // Persian: switch to the bundled font
            regular = ResourcesCompat.getFont(ctx, R.font.persian_regular)
            bold = ResourcesCompat.getFont(ctx, R.font.persian_bold)
        }
    }

    /**
     * If a Persian font failed to load, the platform default of the same weight is used.
     */
    fun typeface(isBold: Boolean): Typeface = (if (fa) (if (isBold) bold else regular) else null)
        ?: (if (isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

    /** Bold Persian font, or condensed bold sans-serif otherwise. */
    fun numberTypeface(): Typeface = (if (fa) bold else null)
        ?: Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /** Apply the Persian typeface across a view tree, keeping bold text bold. */
    fun applyFont(v: View) {
        // This does nothing in English mode, and never restores fonts changed earlier.
        if (!fa) return
        when (v) {
            is TextView -> {
                // Bold counts whether it is reported by isBold or only by the style bit.
                val t = v.typeface; val isBold = t?.isBold == true || ((t?.style ?: 0) and Typeface.BOLD) != 0
                v.typeface = typeface(isBold)
                // Letter spacing is cleared so that the joined letters of Persian script are not
                // pushed apart.
                v.letterSpacing = 0f
            }
            is ViewGroup -> for (i in 0 until v.childCount) applyFont(v.getChildAt(i))
        }
    }
}

/** In Persian mode, switch back to the platform font so digits stay Latin. */
fun TextView.keepLatinDigits() {
    if (I18n.fa) typeface = Typeface.create(Typeface.DEFAULT, typeface?.style ?: Typeface.NORMAL)
}

fun tr(en: String, fa: String): String = if (I18n.fa) fa else en

/**
 * In Persian mode the Persian percent sign follows the number.
 */
fun pct(n: Int) = "$n${if (I18n.fa) "٪" else "%"}"
