/*
 * Edits a custom workout (an ordered list of exercise steps) or a custom program (an ordered list
 * of workout ids, one per day), with the mode chosen by the "mode" intent extra. onCreate fills
 * the in-memory steps or sessions list from an existing custom item or a copy seed. It then builds
 * the fixed title, text fields and buttons, and calls render() to build one card per list entry.
 * Spinners and steppers write into those lists by index, while move and remove buttons change the
 * list and then call render() again. save() checks the name and that the list is not empty, writes
 * through WorkoutStore and closes the screen.
 */
package app.galvatro

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Posture
import app.galvatro.data.WorkoutStore
import app.galvatro.program.Library
import app.galvatro.program.Program
import app.galvatro.program.Workout
import app.galvatro.program.WorkoutStep
import app.galvatro.ui.I18n
import app.galvatro.ui.Palette
import app.galvatro.ui.TEXT_DIM
import app.galvatro.ui.add
import app.galvatro.ui.addWeighted
import app.galvatro.ui.button
import app.galvatro.ui.card
import app.galvatro.ui.dp
import app.galvatro.ui.hbox
import app.galvatro.ui.label
import app.galvatro.ui.section
import app.galvatro.ui.tr
import app.galvatro.ui.vbox

class EditorActivity : AppCompatActivity() {

    private lateinit var store: WorkoutStore
    private lateinit var root: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var name: EditText
    private lateinit var desc: EditText

    /**
     * Working list for workout mode. Rows replace entries by index with copy(), and only save()
     * passes a snapshot of it to the store.
     */
    private val steps = mutableListOf<WorkoutStep>()
    /**
     * Workout ids for program mode, one per session. The same id may appear more than once.
     */
    private val sessions = mutableListOf<String>()

    /**
     * Set only when an existing custom item is being edited. Null makes save() ask the store for a
     * new id, which is how copies and new items are stored separately.
     */
    private var editingId: String? = null
    private var programMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        I18n.sync(this)
        store = WorkoutStore(this)
        // Any value other than exactly "program", including a missing extra, opens the workout
        // editor.
        programMode = intent.getStringExtra("mode") == "program"

        root = vbox(20)
        val scroll = ScrollView(this).apply { addView(root); setBackgroundColor(Color.parseColor("#0B0F14")) }
        setContentView(scroll)
        // Adds the system bar heights to the top and bottom padding so the content scrolls clear
        // of them, and keeps the side padding unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(root.paddingLeft, bars.top + dp(16), root.paddingRight, bars.bottom + dp(24))
            insets
        }

        var title = tr("New workout", "تمرین جدید")
        if (programMode) {
            title = tr("New program", "برنامه جدید")
            // Built-in programs are filtered out, so asking to edit one opens an empty "New
            // program" instead. A missing extra looks up the empty id.
            store.program(intent.getStringExtra("program") ?: "")?.takeIf { !it.builtIn }?.let { p ->
                editingId = p.id
                title = tr("Edit program", "ویرایش برنامه")
                sessions.addAll(p.workoutIds)
                initFields(p.name, p.description)
            }
        } else {
            // The "workout" extra is used only for non-built-in items. The "copy" seed may be
            // built-in, and it is used only when no editable workout was found.
            val workout = store.workout(intent.getStringExtra("workout") ?: "")?.takeIf { !it.builtIn }
            val seed = store.workout(intent.getStringExtra("copy") ?: "")
            if (workout != null) {
                editingId = workout.id
                title = tr("Edit workout", "ویرایش تمرین")
                steps.addAll(workout.steps)
                initFields(workout.name, workout.description)
            } else if (seed != null) {
                steps.addAll(seed.steps)
                // A copy keeps editingId null and gets a suffixed name, so saving it creates a new
                // workout and leaves the source unchanged.
                initFields(tr("${seed.name} (mine)", "${seed.name} (من)"), seed.description)
            }
        }
        // initFields creates the EditText views, so they must exist here before being added below
        // even when nothing was loaded.
        if (!::name.isInitialized) initFields("", "")
        if (!programMode && steps.isEmpty()) steps.add(WorkoutStep(ExerciseType.SQUAT, 10, 30))

        root.add(label(title, 26f, bold = true))
        root.add(name, 16)
        root.add(desc, 8)
        root.add(section(tr(if (programMode) "Sessions (one per day)" else "Exercises", if (programMode) "جلسه‌ها (روزی یکی)" else "حرکت‌ها")))
        list = vbox()
        root.add(list)
        root.add(button(tr(if (programMode) "Add session" else "Add exercise", if (programMode) "افزودن جلسه" else "افزودن حرکت"), outlined = true) {
            if (programMode) {
                // A new session starts as the first stored workout, and the user changes it with
                // the row's spinner.
                sessions.add(store.allWorkouts().first().id)
            } else {
                // Duplicates the last step so a new row inherits its exercise, reps and rest. The
                // default step is used only when the list is empty.
                steps.add(steps.lastOrNull()?.copy() ?: WorkoutStep(ExerciseType.SQUAT, 10, 30))
            }
            render()
        }, 10)
        root.add(hbox().apply {
            addWeighted(button(tr("Cancel", "انصراف"), outlined = true) { finish() })
            addWeighted(button(tr("Save", "ذخیره")) { save() }, marginDp = 8)
        }, 24)

        render()
        I18n.applyFont(root)
    }

    /**
     * Creates new EditText views on each call. onCreate calls it exactly once, either in a load
     * branch or in the fallback.
     */
    private fun initFields(n: String, d: String) {
        name = EditText(this).apply {
            hint = tr("Name", "نام"); setText(n); textSize = 18f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        desc = EditText(this).apply {
            hint = tr("Description (optional)", "توضیحات (اختیاری)"); setText(d); textSize = 15f
        }
    }

    /**
     * Rebuilds every row from scratch. Each row's closures capture its index i, so a reorder or
     * removal must re-render, or those indices would point at the wrong entries.
     */
    private fun render() {
        list.removeAllViews()
        if (programMode) sessions.forEachIndexed { i, id -> list.add(sessionRow(i, id), 8) }
        else steps.forEachIndexed { i, s -> list.add(stepRow(i, s), 8) }
        I18n.applyFont(list)
    }

    /** Move up / move down / remove controls for a row. */
    private fun controls(i: Int, size: Int, move: (Int, Int) -> Unit, remove: (Int) -> Unit) = hbox().apply {
        // Up is disabled on the first row and down on the last. Remove is disabled when one row is
        // left, so the list cannot be emptied from here. For example, with size 3 and i 0, up is
        // off and down and remove are on.
        addView(iconButton(R.drawable.ic_up, tr("Move up", "انتقال به بالا"), i > 0) { move(i, i - 1) },
            LinearLayout.LayoutParams(dp(36), dp(36)))
        addView(iconButton(R.drawable.ic_down, tr("Move down", "انتقال به پایین"), i < size - 1) { move(i, i + 1) },
            LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginStart = dp(6) })
        addView(iconButton(R.drawable.ic_delete, tr("Remove", "حذف"), size > 1) { remove(i) },
            LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginStart = dp(6) })
    }

    private fun iconButton(icon: Int, desc: String, enabled: Boolean, onClick: () -> Unit): ImageButton =
        ImageButton(this).apply {
            setImageResource(icon)
            contentDescription = desc
            isEnabled = enabled
            // The tint shows the enabled state: disabled buttons use the outline colour.
            imageTintList = ColorStateList.valueOf(if (enabled) Palette.TEXT else Palette.OUTLINE)
            setBackgroundResource(R.drawable.circle_bg)
            // The list change runs first, then the whole list is rebuilt with fresh indices and
            // enabled states.
            setOnClickListener { onClick(); render() }
        }

    private fun header(title: String, i: Int, size: Int, move: (Int, Int) -> Unit, remove: (Int) -> Unit) = hbox().apply {
        addWeighted(label(title, 13f, color = TEXT_DIM, bold = true))
        addView(controls(i, size, move, remove))
    }

    private fun stepRow(i: Int, s: WorkoutStep): View = card().apply {
        add(header(tr("Step ${i + 1}", "مرحله ${i + 1}"), i, steps.size,
            { a, b -> steps.add(b, steps.removeAt(a)) }) { steps.removeAt(it) })
        val types = ExerciseType.entries
        val spinner = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, types.map {
                // Floor exercises get a suffix in the dropdown. List positions match
                // ExerciseType.entries, so pos maps directly back to a type.
                it.plural + if (it.posture == Posture.FLOOR) tr(" (floor)", " (روی زمین)") else ""
            })
            setSelection(types.indexOf(s.exercise))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Replaces the step at the captured index and does not re-render, so the
                    // spinner's own display is the only visible change.
                    steps[i] = steps[i].copy(exercise = types[pos])
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }
        add(spinner, 4)
        add(hbox().apply {
            // Reps go up and down by 1 with a minimum of 1. Rest goes up and down by 5 seconds
            // with a minimum of 0.
            addWeighted(stepper(tr("Reps", "تکرار"), s.reps, 1, 1, "") { steps[i] = steps[i].copy(reps = it) })
            addWeighted(stepper(tr("Rest after", "استراحت بعد"), s.restSec, 5, 0, tr("s", " ث")) {
                steps[i] = steps[i].copy(restSec = it)
            }, marginDp = 12)
        }, 8)
    }

    private fun sessionRow(i: Int, id: String): View = card().apply {
        add(header(tr("Session ${i + 1}", "جلسه ${i + 1}"), i, sessions.size,
            { a, b -> sessions.add(b, sessions.removeAt(a)) }) { sessions.removeAt(it) })
        val all = store.allWorkouts()
        add(Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, all.map {
                tr("${it.name}  ·  ~${it.estimatedMinutes} min", "${it.name}  ·  حدود ${it.estimatedMinutes} دقیقه")
            })
            // An id not found among all workouts gives -1, which is clamped to 0, so the first
            // workout is shown.
            setSelection(all.indexOfFirst { it.id == id }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // all is read once per render, so pos indexes the same list the adapter was built
                // from.
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, x: Long) { sessions[i] = all[pos].id }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }, 4)
    }

    /** A compact "  −  12 s  +" stepper. */
    private fun stepper(title: String, value: Int, step: Int, min: Int, unit: String, onChange: (Int) -> Unit) = vbox().apply {
        // Local state for this stepper only. It starts from the value at render time, and clicks
        // update the label and the callback without rebuilding the list.
        var current = value
        add(label(title, 12f, color = TEXT_DIM))
        val pill = hbox().apply {
            setBackgroundResource(R.drawable.pill_bg)
            backgroundTintList = ColorStateList.valueOf(Palette.SURFACE_2)
        }
        val valueLabel = label("$current$unit", 18f, bold = true).apply { gravity = Gravity.CENTER }
        fun iconButton(icon: Int, desc: String, delta: Int) = ImageButton(context).apply {
            setImageResource(icon)
            contentDescription = desc
            imageTintList = ColorStateList.valueOf(Palette.GREEN)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener {
                // Clamps only from below. For example, rest 5 minus 5 gives 0, and pressing minus
                // again stays at 0. There is no upper limit.
                current = (current + delta).coerceAtLeast(min)
                valueLabel.text = "$current$unit"
                onChange(current)
            }
        }
        pill.addView(iconButton(R.drawable.ic_remove, tr("Less $title", "کمتر: $title"), -step),
            LinearLayout.LayoutParams(dp(44), dp(44)))
        pill.addWeighted(valueLabel)
        pill.addView(iconButton(R.drawable.ic_add, tr("More $title", "بیشتر: $title"), step),
            LinearLayout.LayoutParams(dp(44), dp(44)))
        add(pill, 4)
    }

    private fun save() {
        // The name is trimmed, so a name made only of spaces counts as empty and puts an error on
        // the field.
        val n = name.text.toString().trim()
        if (n.isEmpty()) { name.error = tr("Give it a name", "یک نام بگذارید"); return }
        if (programMode) {
            if (sessions.isEmpty()) {
                Toast.makeText(this, tr("Add at least one session", "حداقل یک جلسه اضافه کنید"), Toast.LENGTH_SHORT).show(); return
            }
            // toList() passes a snapshot, so later changes to sessions do not affect the saved
            // Program. Programs from this editor always get Library.LEVEL_CUSTOM.
            store.saveProgram(Program(editingId ?: store.newId("program"), n, desc.text.toString().trim(),
                Library.LEVEL_CUSTOM, sessions.toList()))
        } else {
            if (steps.isEmpty()) {
                Toast.makeText(this, tr("Add at least one exercise", "حداقل یک حرکت اضافه کنید"), Toast.LENGTH_SHORT).show(); return
            }
            // Reuses editingId when editing, otherwise asks the store for a new "workout" id.
            store.saveWorkout(Workout(editingId ?: store.newId("workout"), n, desc.text.toString().trim(), steps.toList()))
        }
        // Confirmation is shown only after a successful store call; both validation failures
        // return before this.
        Toast.makeText(this, tr("Saved", "ذخیره شد"), Toast.LENGTH_SHORT).show()
        finish()
    }
}
