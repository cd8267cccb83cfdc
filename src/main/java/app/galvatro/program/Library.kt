/*
 * Defines the built-in workouts and programs, plus the level keys and labels that programs use.
 * Each workout is a list of steps made with s(). Each program names its workouts in order by id
 * string, so every program entry must match an id in workouts. Both lists are getters that rebuild
 * every object and call tr again on each read, so their text follows whatever language is current
 * at that moment.
 */
package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import app.galvatro.ui.tr

/** Built-in workouts and programs. Strings via [tr] so they follow the app language. */
object Library {
    /**
     * Level values are stored untranslated: Program.level holds one of them, and programFromJson
     * falls back to LEVEL_CUSTOM when the JSON has no level. Only levelLabel turns them into
     * display text, so changing a value here would send previously saved levels to its else
     * branch, where they are shown raw.
     */
    const val LEVEL_ALL = "All levels"
    const val LEVEL_BEGINNER = "Beginner"
    const val LEVEL_CUSTOM = "Custom"
    const val LEVEL_INTERMEDIATE = "Intermediate"

    /**
     * These two-letter aliases only keep the step lists below short.
     */
    private val SQ = ExerciseType.SQUAT
    private val CR = ExerciseType.CALF_RAISE
    private val JJ = ExerciseType.JUMPING_JACK
    private val LU = ExerciseType.LUNGE
    private val HK = ExerciseType.HIGH_KNEES
    private val PU = ExerciseType.PUSH_UP
    private val SU = ExerciseType.SIT_UP

    /**
     * Builds one step from an exercise, a rep count and a rest value, which becomes restSec. Every
     * workout below ends with a step whose rest is 0.
     */
    private fun s(ex: ExerciseType, reps: Int, rest: Int) = WorkoutStep(ex, reps, rest)

    /**
     * Program.workoutIds refers to these ids, so renaming one breaks any program that lists it.
     * Adding up the rests gives a workout's planned rest time; for example, quick5 has 15 + 15 +
     * 15 + 0 = 45 seconds.
     */
    val workouts: List<Workout> get() = listOf(
        Workout(
            "wake_up",
            tr("Morning Wake-Up", "بیداری صبحگاهی"),
            tr("A gentle full-body warm-up to start the day.", "گرم کردن ملایم کل بدن برای شروع روز."),
            listOf(s(JJ, 20, 20), s(SQ, 10, 20), s(CR, 15, 20), s(HK, 20, 20), s(SQ, 10, 0)),
            true,
        ),
        Workout(
            "quick5",
            tr("5-Minute Quickie", "تمرین سریع ۵ دقیقه‌ای"),
            tr("Four moves, short rests. No excuses.", "چهار حرکت، استراحت کوتاه. بدون بهانه."),
            listOf(s(SQ, 15, 15), s(JJ, 25, 15), s(LU, 10, 15), s(HK, 20, 0)),
            true,
        ),
        Workout(
            "leg_basics",
            tr("Leg Basics", "پایه‌های پا"),
            tr("Squats, lunges and calf raises, twice through.", "اسکوات، لانج و ساق پا، دو دور."),
            listOf(s(SQ, 12, 40), s(LU, 10, 40), s(CR, 20, 40),
                   s(SQ, 12, 40), s(LU, 10, 40), s(CR, 20, 0)),
            true,
        ),
        Workout(
            "cardio",
            tr("Cardio Burst", "انفجار هوازی"),
            tr("Get your heart rate up with jacks and high knees.", "با جامپینگ جک و زانو بلند ضربان قلب را بالا ببرید."),
            listOf(s(JJ, 30, 25), s(HK, 30, 25), s(SQ, 15, 25), s(JJ, 30, 25), s(HK, 30, 0)),
            true,
        ),
        Workout(
            "lower_strength",
            tr("Lower Body Strength", "قدرت پایین‌تنه"),
            tr("Longer sets for stronger legs.", "ست‌های طولانی‌تر برای پاهای قوی‌تر."),
            listOf(s(SQ, 15, 45), s(LU, 12, 45), s(SQ, 15, 45), s(CR, 25, 45), s(SQ, 15, 45), s(LU, 12, 0)),
            true,
        ),
        Workout(
            "calf",
            tr("Calf & Ankle", "ساق و مچ پا"),
            tr("Three calf raise sets for strong, stable ankles.", "سه ست ساق پا برای مچ‌هایی قوی و پایدار."),
            listOf(s(CR, 20, 30), s(CR, 20, 30), s(CR, 20, 0)),
            true,
        ),
        Workout(
            "core_push",
            tr("Core & Push", "میان‌تنه و شنا"),
            tr("Floor work: push-ups and sit-ups. Place the phone low and side-on.",
               "تمرین روی زمین: شنا سوئدی و دراز و نشست. گوشی را پایین و از پهلو قرار دهید."),
            listOf(s(PU, 10, 45), s(SU, 15, 45), s(PU, 10, 45), s(SU, 15, 0)),
            true,
        ),
        Workout(
            "full_body",
            tr("Full Body Bodyweight", "تمرین کامل بدن با وزن بدن"),
            tr("Standing moves, then a short floor finisher.", "حرکات ایستاده و در پایان یک تمرین کوتاه روی زمین."),
            listOf(s(SQ, 15, 40), s(LU, 12, 40), s(JJ, 30, 40), s(CR, 20, 40), s(PU, 10, 40), s(SU, 15, 0)),
            true,
        ),
    )

    /**
     * Strings that match no constant come back unchanged, so a level loaded from JSON such as
     * "Advanced" is shown exactly as written.
     */
    fun levelLabel(level: String): String = when (level) {
        LEVEL_BEGINNER -> tr("Beginner", "مبتدی")
        LEVEL_INTERMEDIATE -> tr("Intermediate", "متوسط")
        LEVEL_ALL -> tr("All levels", "همه سطوح")
        LEVEL_CUSTOM -> tr("Custom", "سفارشی")
        else -> level
    }

    /**
     * Each of the four programs lists six workout ids, and ids may repeat, as leg_basics does in
     * starter. Setting builtIn = true sets these apart from programs built by programFromJson,
     * which leave it at its false default. The program id "cardio" also appears as a workout id,
     * in a separate list.
     */
    val programs: List<Program> get() = listOf(
        Program(
            "starter",
            tr("Bodyweight Starter", "شروع با وزن بدن"),
            tr("Two weeks of short, varied sessions to build the habit.",
               "دو هفته جلسه‌های کوتاه و متنوع برای ساختن عادت."),
            LEVEL_BEGINNER,
            listOf("wake_up", "leg_basics", "quick5", "wake_up", "cardio", "leg_basics"),
            builtIn = true,
        ),
        Program(
            "legs",
            tr("Stronger Legs", "پاهای قوی‌تر"),
            tr("Progressive leg sessions: squats, lunges and calves.", "جلسه‌های پیش\u200cرونده پا: اسکوات، لانج و ساق."),
            LEVEL_INTERMEDIATE,
            listOf("leg_basics", "calf", "lower_strength", "leg_basics", "calf", "lower_strength"),
            builtIn = true,
        ),
        Program(
            "cardio",
            tr("Cardio Kickstart", "شروع هوازی"),
            tr("Short, sweaty standing sessions to boost fitness.", "جلسه‌های کوتاه و پرتحرک ایستاده برای بالا بردن آمادگی."),
            LEVEL_ALL,
            listOf("quick5", "cardio", "wake_up", "cardio", "quick5", "cardio"),
            builtIn = true,
        ),
        Program(
            "full",
            tr("Full Body Foundations", "پایه‌های کل بدن"),
            tr("Standing strength plus floor push-ups and sit-ups.",
               "قدرت ایستاده به‌همراه شنا سوئدی و دراز و نشست."),
            LEVEL_INTERMEDIATE,
            listOf("full_body", "leg_basics", "core_push", "full_body", "cardio", "core_push"),
            builtIn = true,
        ),
    )
}
