/*
 * Holds the fixed settings for each countable exercise and serves its texts in the language that
 * tr picks. Each entry passes its English strings as named parameters and its seven Persian
 * strings in faText, which the getters below read by position, so both the order and the length of
 * every faText array matter. The numbers (enter, exit, goodPeak and the two times) are plain
 * values here, read by analyzers, as HighKneesAnalyzer does with enter. parse turns loose strings
 * into an entry, and id gives the lowercase name, which parse accepts back.
 */
package app.galvatro.analysis

import app.galvatro.ui.tr
import java.util.Locale

/**
 * The exercises GalvaTro can count. Each one carries its rep thresholds
 * (enter/exit), the peak that counts as a good rep, rep timing, the measured
 * joint and its English and Persian texts.
 *
 * @param greatCue the cheer shown at the top of a strong rep.
 */
enum class ExerciseType(
    private val labelEn: String,
    private val pluralEn: String,
    val posture: Posture,
    /** The measured motion and its joint name, e.g. ("Depth", "Knee"). */
    private val metricEn: String,
    private val angleEn: String,
    val enter: Float,
    val exit: Float,
    val goodPeak: Float,
    val minRepMs: Long,
    val fastRepMs: Long,
    /** Name of the working component for the live "active" readout. */
    private val activeEn: String,
    /** Name for the returning component ("going up", "relaxing", …). */
    private val returnEn: String,
    val shallowCue: Cue,
    val greatCue: Cue,
    /** One-line setup + tempo, shown in the first-run guide. */
    private val howToEn: String,
    private val faText: Array<String>,
) {
    /**
     * In every entry exit lies below enter and goodPeak above enter, e.g. 0.28 < 0.40 < 0.70 here,
     * so a signal between 0.28 and 0.40 crosses neither threshold.
     */
    SQUAT("Squat", "Squats", Posture.STANDING,
        metricEn = "Depth",
        angleEn = "Knee",
        enter = 0.40f, exit = 0.28f,
        goodPeak = 0.70f,
        minRepMs = 350L, fastRepMs = 1000L,
        activeEn = "Lowering", returnEn = "Standing up",
        shallowCue = Cue.GO_DEEPER, greatCue = Cue.GREAT_DEPTH,
        howToEn = "Feet shoulder-width apart. Sit back and down until your thighs are parallel, chest up, then stand tall.",
        faText = arrayOf(
            "اسکوات", "اسکوات",
            "عمق", "زانو",
            "پایین رفتن", "بالا آمدن",
            "پاها به اندازه عرض شانه باز. باسن را عقب و پایین ببرید تا ران‌ها موازی زمین شوند، سینه بالا، سپس صاف بایستید.",
        )
    ),
    /**
     * Widest spread between enter and exit among the standing entries that have a fast time, 0.45
     * against 0.20; fastRepMs of 700 stays above minRepMs of 400.
     */
    CALF_RAISE("Calf raise", "Calf raises", Posture.STANDING,
        metricEn = "Lift",
        angleEn = "Ankle",
        enter = 0.45f, exit = 0.20f,
        goodPeak = 0.70f,
        minRepMs = 400L, fastRepMs = 700L,
        activeEn = "Rising", returnEn = "Lowering",
        shallowCue = Cue.RISE_HIGHER, greatCue = Cue.FULL_RISE,
        howToEn = "Stand tall with straight legs. Rise onto the balls of your feet, pause, and lower slowly.",
        faText = arrayOf(
            "ساق پا", "ساق پا",
            "ارتفاع", "مچ پا",
            "بالا رفتن", "پایین آمدن",
            "صاف بایستید و پاها را صاف نگه دارید. روی پنجه‌ها بالا بروید، مکث کنید و آرام پایین بیایید.",
        )
    ),
    /**
     * fastRepMs is 0 here and for HIGH_KNEES, the only two entries without a positive value, while
     * minRepMs still applies.
     */
    JUMPING_JACK("Jumping jack", "Jumping jacks", Posture.STANDING,
        metricEn = "Reach",
        angleEn = "Arm",
        enter = 0.55f, exit = 0.25f,
        goodPeak = 0.80f,
        minRepMs = 350L, fastRepMs = 0L,
        activeEn = "Jumping out", returnEn = "Jumping in",
        shallowCue = Cue.REACH_HIGHER, greatCue = Cue.GOOD_REP,
        howToEn = "Jump your feet wide while raising your arms overhead, then jump back together with arms down.",
        faText = arrayOf(
            "جامپینگ جک", "جامپینگ جک",
            "دامنه", "بازو",
            "باز شدن", "جمع شدن",
            "با یک پرش پاها را باز کنید و هم‌زمان دست‌ها را بالای سر ببرید، سپس با پرش پاها را جمع و دست‌ها را پایین بیاورید.",
        )
    ),
    /**
     * Shares the Depth/Knee texts and the GO_DEEPER/GREAT_DEPTH cues with SQUAT, but asks for 700
     * ms minimum reps against 350 and a higher goodPeak of 0.75.
     */
    LUNGE("Lunge", "Lunges", Posture.STANDING,
        metricEn = "Depth",
        angleEn = "Knee",
        enter = 0.44f, exit = 0.28f,
        goodPeak = 0.75f,
        minRepMs = 700L, fastRepMs = 1100L,
        activeEn = "Lowering", returnEn = "Pushing up",
        shallowCue = Cue.GO_DEEPER, greatCue = Cue.GREAT_DEPTH,
        howToEn = "Step one foot back and lower until both knees are bent about 90 degrees. Push up and alternate legs.",
        faText = arrayOf(
            "لانج", "لانج",
            "عمق", "زانو",
            "پایین رفتن", "بالا آمدن",
            "یک پا را عقب ببرید و پایین بروید تا هر دو زانو حدود ۹۰ درجه خم شوند. بالا بیایید و پاها را عوض کنید.",
        )
    ),
    // High knee: one repetition per driven knee.
    HIGH_KNEES("High knee", "High knees", Posture.STANDING,
        metricEn = "Knee height",
        angleEn = "Hip",
        enter = 0.50f, exit = 0.20f,
        goodPeak = 0.80f,
        minRepMs = 200L, fastRepMs = 0L,
        activeEn = "Knee up", returnEn = "Switching",
        shallowCue = Cue.KNEES_HIGHER, greatCue = Cue.GOOD_REP,
        howToEn = "Run in place, driving each knee up to hip height. Each knee counts as one rep.",
        faText = arrayOf(
            "زانو بلند", "زانو بلند",
            "ارتفاع زانو", "لگن",
            "زانو بالا", "تعویض پا",
            "درجا بدوید و هر زانو را تا ارتفاع لگن بالا بیاورید. هر زانو یک تکرار حساب می‌شود.",
        )
    ),
    /**
     * One of the two FLOOR entries, with SIT_UP; both how-to texts open by placing the phone low
     * and side-on.
     */
    PUSH_UP("Push-up", "Push-ups", Posture.FLOOR,
        metricEn = "Depth",
        angleEn = "Elbow",
        enter = 0.45f, exit = 0.20f,
        goodPeak = 0.75f,
        minRepMs = 600L, fastRepMs = 900L,
        activeEn = "Lowering", returnEn = "Pushing up",
        shallowCue = Cue.GO_DEEPER, greatCue = Cue.GREAT_DEPTH,
        howToEn = "Phone low and side-on. Body straight from head to heels, lower your chest to the floor, push back up.",
        faText = arrayOf(
            "شنا سوئدی", "شنا سوئدی",
            "عمق", "آرنج",
            "پایین رفتن", "بالا آمدن",
            "گوشی پایین و از پهلو. بدن از سر تا پاشنه صاف، سینه را تا نزدیک زمین پایین ببرید و دوباره بالا بیایید.",
        )
    ),
    /**
     * Here faText[2] and faText[4] hold the same Persian string, so metricName and activeVerb read
     * alike in Persian.
     */
    SIT_UP("Sit-up", "Sit-ups", Posture.FLOOR,
        metricEn = "Curl",
        angleEn = "Torso",
        enter = 0.45f, exit = 0.20f,
        goodPeak = 0.80f,
        minRepMs = 700L, fastRepMs = 1000L,
        activeEn = "Curling up", returnEn = "Lowering",
        shallowCue = Cue.SIT_HIGHER, greatCue = Cue.GOOD_REP,
        howToEn = "Phone low and side-on. Knees bent, feet flat. Curl up until your chest is near your knees, lower with control.",
        faText = arrayOf(
            "دراز و نشست", "دراز و نشست",
            "بالا آمدن", "تنه",
            "بالا آمدن", "پایین رفتن",
            "گوشی پایین و از پهلو. زانوها خم و کف پاها روی زمین. بالا بیایید تا سینه نزدیک زانوها شود و با کنترل پایین بروید.",
        )
    );

    /**
     * Each getter passes the English value first and the Persian one second; faText positions run
     * 0 label, 1 plural, 2 metric, 3 joint, 4 active, 5 return, 6 how-to.
     */
    val label get() = tr(labelEn, faText[0])
    val plural get() = tr(pluralEn, faText[1])
    val metricName get() = tr(metricEn, faText[2])
    val angleName get() = tr(angleEn, faText[3])
    val activeVerb get() = tr(activeEn, faText[4])
    val returnVerb get() = tr(returnEn, faText[5])
    /**
     * Index 6 is the last one read, so every faText array needs at least seven items or this
     * getter throws.
     */
    val howTo get() = tr(howToEn, faText[6])

    /** Compact name for tight labels; falls back to the plural. */
    val shortName get() = when (this) {
        // SQUAT and LUNGE fall through to plural; for PUSH_UP and SIT_UP the English short name
        // equals the English plural, so only the Persian text changes.
        JUMPING_JACK -> tr("Jacks", "جک")
        CALF_RAISE -> tr("Calves", "ساق")
        HIGH_KNEES -> tr("Knees", "زانو")
        PUSH_UP -> tr("Push-ups", "شنا")
        SIT_UP -> tr("Sit-ups", "دراز‌نشست")
        else -> plural
    }

    /**
     * Chooses the language from the flag instead of through tr; since every entry repeats its
     * Persian label as its Persian plural, pluralIn(true) equals the Persian label.
     */
    fun pluralIn(persian: Boolean) = if (persian) faText[1] else pluralEn

    /** Stable lowercase id. */
    val id get() = name.lowercase(Locale.ROOT)

    companion object {
        /**
         * Parses an id or enum name, case-insensitive. Also accepts common
         * alternative spellings (e.g. high_knees / highknees, squats, pushup).
         */
        fun parse(s: String?): ExerciseType? {
            // Lowercases with the root locale and swaps hyphens for underscores, so "Push-Up"
            // becomes "push_up"; null gives null, and spaces are kept, so "high knees" matches
            // nothing.
            val key = s?.lowercase(Locale.ROOT)?.replace('-', '_') ?: return null
            // Several spellings map to one entry, e.g. "Squats" → "squats" → SQUAT and "Jump-Jack"
            // → "jump_jack" → JUMPING_JACK; a string matching no alias or entry name yields null.
            return when (key) {
                "high_knee", "high_knees", "highknees" -> HIGH_KNEES
                "squat", "squats", "squant" -> SQUAT
                "push_up", "pushup", "push_ups", "pushups" -> PUSH_UP
                "sit_up", "situp", "sit_ups", "situps" -> SIT_UP
                "calf_raise", "calfraise", "calf" -> CALF_RAISE
                "jumping_jack", "jumping_jacks", "jumpjack", "jump_jack", "jumpjacks" -> JUMPING_JACK
                "lunge", "lunges" -> LUNGE
                else -> entries.firstOrNull { it.name.equals(s, ignoreCase = true) }
            }
        }
    }
}
