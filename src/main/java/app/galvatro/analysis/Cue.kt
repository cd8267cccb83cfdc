/*
 * Defines the fixed set of coaching cues, each pairing an English message with a second-language
 * message and a CueKind severity. Analyzers hand these out, as the calf-raise analyzer does with
 * SHOW_FEET for missing joints and BALANCE or STRAIGHT_LEGS for form, and the text property yields
 * the string to show.
 */
package app.galvatro.analysis

import app.galvatro.ui.tr

/**
 * Both strings are private, so callers reach a message only through text.
 */
enum class Cue(private val en: String, private val faText: String, val kind: CueKind) {
    GREAT_DEPTH("Great depth!", "عمق عالی!", CueKind.GOOD),
    FULL_RISE("Full extension, nice!", "کشش کامل، عالی!", CueKind.GOOD),
    GOOD_REP("Good rep", "تکرار خوب", CueKind.GOOD),

    GO_DEEPER("Go a little deeper", "کمی پایین‌تر بروید", CueKind.WARN),
    RISE_HIGHER("Rise higher onto your toes", "روی پنجه‌ها بالاتر بروید", CueKind.WARN),
    REACH_HIGHER("Arms all the way up", "دست‌ها را کامل بالا ببرید", CueKind.WARN),
    KNEES_HIGHER("Drive your knees higher", "زانوها را بالاتر بیاورید", CueKind.WARN),
    SIT_HIGHER("Curl all the way up", "کامل بالا بیایید", CueKind.WARN),
    SLOW_DOWN("Slow down, control the movement", "آرام‌تر، حرکت را کنترل کنید", CueKind.WARN),

    KNEES_IN("Push your knees out", "زانوها را به بیرون بدهید", CueKind.BAD),
    CHEST_UP("Keep your chest up", "سینه را بالا نگه دارید", CueKind.WARN),
    BALANCE("Stay centered over your feet", "وزن را روی وسط کف پا نگه دارید", CueKind.WARN),
    STRAIGHT_LEGS("Keep your legs straight", "پاها را صاف نگه دارید", CueKind.WARN),
    BODY_STRAIGHT("Keep your body in a straight line", "بدن را در یک خط صاف نگه دارید", CueKind.WARN),
    NOT_A_SQUAT("Bend at the knees, not the waist", "از زانو خم شوید، نه از کمر", CueKind.BAD),

    SHOW_BODY("Step back so your whole body is visible", "عقب‌تر بروید تا تمام بدن دیده شود", CueKind.INFO),
    SHOW_FEET("Make sure your feet are in view", "مطمئن شوید پاها در تصویر هستند", CueKind.INFO),
    SET_DONE("Set complete!", "ست تمام شد!", CueKind.GOOD);

    /**
     * Computed on every read rather than stored, so the result follows whatever tr returns at that
     * moment.
     */
    val text: String get() = tr(en, faText)
}
