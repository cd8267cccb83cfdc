/*
 * Runs the live exercise-tracking screen. Each pose frame from CameraSource reaches onPose, which
 * feeds either a WorkoutRunner (a guided workout, when the intent names a workout) or a bare
 * MultiTracker (a free set). onPose then redraws the HUD in render and mirrors the state to a
 * paired TV through TvLink. Launch settings come from intent extras first and the "settings"
 * preferences second, and free-set choices are written back there. A free set is saved and reset
 * from the Save button. A guided workout ends when the runner reports DONE or the user confirms
 * End, and finishWorkout then saves summaries once and shows a result dialog.
 */
package app.galvatro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import app.galvatro.analysis.Cue
import app.galvatro.analysis.CueKind
import app.galvatro.analysis.EngineState
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.MultiState
import app.galvatro.analysis.MultiTracker
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.data.SessionStore
import app.galvatro.data.SessionSummary
import app.galvatro.data.WorkoutStore
import app.galvatro.databinding.ActivityMainBinding
import app.galvatro.link.LinkMessage
import app.galvatro.link.LinkState
import app.galvatro.link.TvLink
import app.galvatro.link.WorkoutProgress
import app.galvatro.pose.CameraSource
import app.galvatro.pose.PoseFrame
import app.galvatro.program.Program
import app.galvatro.program.RunPhase
import app.galvatro.program.RunState
import app.galvatro.program.Workout
import app.galvatro.program.WorkoutRunner
import app.galvatro.ui.I18n
import app.galvatro.ui.Palette
import app.galvatro.ui.RenderMode
import app.galvatro.ui.pct
import app.galvatro.ui.tr

import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The phone screen during a workout: live camera + avatar, the rep count,
 * form feedback, and a clean exercise switcher for free sets.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other method touches a view.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Lazy, so the Context is ready when it is first read. This screen reads and writes the keys
     * exercise, goal, render and front.
     */
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    /**
     * The current camera pipeline. startCamera stops and replaces it on each start (after a flip
     * or a permission grant), and onDestroy stops it.
     */
    private var camera: CameraSource? = null
    private var frontCamera = true
    private var renderMode = RenderMode.SKELETON
    /**
     * Rep target for free sets only. Guided workouts show each step's own reps instead.
     */
    private var goal = 10
    /**
     * When true, every pose frame writes a SIG debug line to the log.
     */
    private var trace = false

    /**
     * Either the runner's own tracker or a standalone one. It is assigned in onCreate before
     * setupControls runs, so every later use finds it set.
     */
    private lateinit var tracker: MultiTracker
    /**
     * Non-null only in a guided workout. Its presence turns Reset/Save into Skip/End and shows the
     * step HUD.
     */
    private var runner: WorkoutRunner? = null
    private var workout: Workout? = null
    /** The program this session belongs to, if launched as part of one. */
    private var program: Program? = null
    private lateinit var sessions: SessionStore
    private lateinit var workouts: WorkoutStore
    /**
     * Zero-based index of this session within program. The TV subtitle shows it plus one, and
     * completeSession receives it as is.
     */
    private var programSession = 0

    /**
     * Frame timestamp until which a banner stays up and form cues may not replace it.
     */
    private var bannerUntil = 0L
    /**
     * The cue currently shown, so the same cue is not re-animated on every frame. Setting it to
     * null makes the next cue show even if it equals the old one.
     */
    private var lastCue: Cue? = null
    /**
     * Kept only so that STATUS lines are logged on changes rather than on every frame.
     */
    private var lastStatus: TrackingStatus? = null
    /**
     * Stays -1 until the first frame arrives. Elapsed time is lastT - firstT, clamped at zero.
     */
    private var firstT = -1L
    private var lastT = 0L
    /**
     * Last state the runner returned. The end dialog reads its per-step counts, including when the
     * workout is ended from the confirm dialog rather than by a frame.
     */
    private var lastRun: RunState? = null
    /**
     * Once true, onPose ignores frames and finishWorkout returns at once, so results are saved at
     * most once.
     */
    private var finished = false

    /** The quick-pick pill row for free sets (see [setupControls]). */
    private val chips = HashMap<ExerciseType, Chip>()
    /**
     * Raised while syncChips sets checked states; chip clicks arriving while it is true are
     * ignored.
     */
    private var suppressChips = false

    /**
     * Registered as a field initializer so it exists before the activity starts, as the AndroidX
     * result API requires. A grant starts the camera; a refusal opens the explanation dialog.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else showNoPermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars. applyInsets
        // then pads the HUD and panel to stay clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs before inflation and before any tr call in this method.
        I18n.sync(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Keeps the display on for the whole session, since the user stands away from the phone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        TvLink.init(this)
        sessions = SessionStore(this)
        workouts = WorkoutStore(this)
        // Without a "workout" extra this stays null, and the screen runs as a free set.
        workout = intent.getStringExtra("workout")?.let { workouts.workout(it) }
        program = intent.getStringExtra("program")?.let { workouts.program(it) }
        programSession = intent.getIntExtra("session", 0)

        // Exercise precedence is the intent extra, then the saved name, then SQUAT. valueOf throws
        // on an unknown or empty name, and runCatching turns that into null. For example, a saved
        // "" falls through to SQUAT.
        val start = ExerciseType.parse(intent.getStringExtra("exercise"))
            ?: runCatching {
                ExerciseType.valueOf(prefs.getString("exercise", "") ?: "")
            }.getOrNull() ?: ExerciseType.SQUAT
        // In a guided workout the runner's tracker is used, so the runner and this screen share
        // one tracker state, and start is not used.
        workout?.let { w ->
            val r = WorkoutRunner(w)
            tracker = r.tracker
            runner = r
        } ?: run { tracker = MultiTracker(start) }

        // An intent "goal" wins; otherwise the saved goal, defaulting to 10.
        goal = intent.getIntExtra("goal", prefs.getInt("goal", 10))
        trace = intent.getBooleanExtra("trace", false)
        // Only the value "avatar" selects AVATAR. Any other value, including the default "feed",
        // gives SKELETON.
        renderMode = if ((intent.getStringExtra("render")
                ?: prefs.getString("render", "feed")) == "avatar") {
            RenderMode.AVATAR
        } else RenderMode.SKELETON
        // An intent "front" or "back" overrides the camera choice for this launch only. Anything
        // else uses the saved choice, defaulting to the front camera.
        frontCamera = when (intent.getStringExtra("camera")) {
            "front" -> true
            "back" -> false
            else -> prefs.getBoolean("front", true)
        }

        // The views are fully configured before the camera is started on the last line, so the
        // first pose frame finds them ready.
        applyInsets()
        setupControls()
        applyExercise(tracker.active)
        applyRenderMode()
        renderEmpty()
        // Runs after setupControls has added the chips, so they are already inside b.root.
        I18n.applyFont(b.root)
        startCameraWithPermission()
    }

    override fun onResume() {
        super.onResume()
        // The TV listener is attached only between onResume and onPause.
        TvLink.addListener(tvListener)
    }

    override fun onPause() {
        TvLink.removeListener(tvListener)
        super.onPause()
    }

    // --- layout -------------------------------------------------------------

    private fun applyInsets() {
        // Puts the status-bar height (plus 8dp) into the HUD's top padding and the navigation-bar
        // height (plus 8dp) into the panel's bottom padding. The other padding sides are left as
        // they were.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            b.hud.setPadding(
                b.hud.paddingLeft, sb.top + dp(8),
                b.hud.paddingRight, b.hud.paddingBottom
            )
            b.panel.setPadding(
                b.panel.paddingLeft, b.panel.paddingTop,
                b.panel.paddingRight, sb.bottom + dp(8)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Keep the live feed clear of the analysis panel: the stage's bottom
        // margin follows the panel's height.
        b.panel.addOnLayoutChangeListener { panel, _, _, _, _, _, _, _, _ ->
            val target = max(0, panel.height - dp(22))
            val lp = b.stage.layoutParams as FrameLayout.LayoutParams
            // Changing the margin triggers another layout pass. Skipping the update when the value
            // already matches stops the listener from looping.
            if (lp.bottomMargin != target) {
                b.stage.updateLayoutParams<FrameLayout.LayoutParams> {
                    bottomMargin = target
                }
            }
        }
    }

    private fun setupControls() {
        // Fixed for the life of the activity. Every listener below closes over this value.
        val inWorkout = runner != null

        // exercise quick-pick (free sets only): horizontally scrolling pills
        for (e in ExerciseType.entries) {
            // One checkable chip per ExerciseType, in enum order, with no check icon. The
            // highlight alone marks the active one.
            val chip = Chip(this).apply {
                text = e.plural
                isCheckable = true
                isCheckedIconVisible = false
                setOnClickListener {
                    // A tap on the chip that is already active only re-runs syncChips, which
                    // checks it again after the tap toggled it off.
                    if (suppressChips) return@setOnClickListener
                    if (e != tracker.active) {
                        // Switches tracking to the chosen exercise and saves it, so the next free
                        // set starts on it.
                        tracker.active = e
                        prefs.edit().putString("exercise", e.name).apply()
                        applyExercise(e)
                        Log.i(TAG, "EXERCISE ${e.name} (chosen)")
                    }
                    syncChips()
                }
            }
            chips[e] = chip
            b.exerciseChips.addView(chip)
        }
        // The chips are still built in a workout, but the row stays hidden.
        b.exerciseScroll.isVisible = !inWorkout
        syncChips()

        b.btnView.setOnClickListener {
            // Toggles between the two render modes. The saved values "avatar" and "feed" match the
            // parsing in onCreate.
            renderMode = if (renderMode == RenderMode.AVATAR) RenderMode.SKELETON
            else RenderMode.AVATAR
            prefs.edit().putString(
                "render", if (renderMode == RenderMode.AVATAR) "avatar" else "feed"
            ).apply()
            applyRenderMode()
        }
        b.btnFlip.setOnClickListener {
            // The flip is saved, and the camera restarts through the permission check.
            frontCamera = !frontCamera
            prefs.edit().putBoolean("front", frontCamera).apply()
            startCameraWithPermission()
        }
        b.btnReset.text = tr(if (inWorkout) "Skip" else "Reset", if (inWorkout) "رد کردن" else "از نو")
        b.btnReset.setIconResource(if (inWorkout) R.drawable.ic_skip else R.drawable.ic_reset)

        b.btnReset.setOnClickListener {
            if (inWorkout) {
                // Skips using lastT, the timestamp of the most recent frame, as the current time.
                runner?.skip(lastT)
            } else {
                // A free-set reset clears the tracker and the HUD and tells the TV to clear as
                // well.
                tracker.reset()
                resetView()
                TvLink.send(LinkMessage.Reset)
            }
        }
        b.btnSave.text = tr(if (inWorkout) "End" else "Save", if (inWorkout) "پایان" else "ذخیره")
        b.btnSave.setIconResource(if (inWorkout) R.drawable.ic_stop else R.drawable.ic_check)
        // The step bar and workout line are shown only in workouts. render fills them once a
        // runner state arrives.
        if (inWorkout) {
            b.stepBar.isVisible = true
            b.workoutBar.isVisible = true
        }

        // show the target placement zone on the live camera
        b.overlay.showPlacementGuide = true
        b.overlay.guideTop = 0.31f
        b.overlay.guideHeight = 0.55f
        // Same cyan the HUD uses for rest in render.
        b.restRing.color = Palette.CYAN

        b.btnSave.setOnClickListener {
            // In a workout, End asks for confirmation first. In a free set, Save acts at once.
            if (inWorkout) confirmEnd() else saveFree()
        }

        b.btnTv.setOnClickListener { onTvButton() }

        // Tap the ring during a free set to cycle the goal (5 -> 30).
        b.ring.setOnClickListener {
            // The goal is fixed by the workout's steps, so ring taps are ignored there.
            if (inWorkout) return@setOnClickListener
            // Cycles 5→10→15→20→30→5. Any other value, such as a goal of 12 from an intent, jumps
            // to 5.
            goal = when (goal) { 5 -> 10; 10 -> 15; 15 -> 20; 20 -> 30; else -> 5 }
            prefs.edit().putInt("goal", goal).apply()
            // Only the caption changes here; the next rendered frame recomputes progress against
            // the new goal.
            b.ring.caption = goal.ofText()
            Toast.makeText(this, tr("Goal: $goal reps", "هدف: $goal تکرار"), Toast.LENGTH_SHORT).show()
        }
    }

    /** Sync the chip highlight to the tracker's active exercise, and keep it in view. */
    private fun syncChips() {
        // The guard brackets only the loop of isChecked assignments.
        suppressChips = true
        for ((e, chip) in chips) chip.isChecked = e == tracker.active
        suppressChips = false
        // Posted so the scroll runs after layout, when chip.left holds its real position. It
        // leaves 40dp of room before the chip.
        chips[tracker.active]?.let { chip ->
            b.exerciseScroll.post {
                b.exerciseScroll.smoothScrollTo(max(0, chip.left - dp(40)), 0)
            }
        }
    }

    // --- camera -------------------------------------------------------------

    private fun startCameraWithPermission() {
        // With permission already granted the camera starts directly. Otherwise the launcher asks,
        // and its callback decides.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        // The old pipeline is stopped before a new one is made, so two cameras never run at once
        // after a flip.
        camera?.stop()
        // The overlay is set to fill, to mirror only the front camera, to stay transparent over
        // the preview and to expect 3:4 content.
        b.overlay.fill = true
        b.overlay.mirror = frontCamera
        b.overlay.opaque = false
        b.overlay.contentAspect = 3f / 4f
        // Each frame's timestamp and pose go to onPose.
        camera = CameraSource(this, this, b.previewView, frontCamera) { t, frame -> onPose(t, frame) }
            .also { it.start() }
        Log.i(TAG, "CAMERA ${if (frontCamera) "front" else "back"} " +
            "mode=${workout?.id ?: "free"} render=${renderMode.name}")
    }

    /**
     * Shown after a refusal. Grant asks again, and Back closes the screen.
     */
    private fun showNoPermission() {
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("Camera needed", "دسترسی به دوربین لازم است"))
            .setMessage(tr(
                "GalvaTro tracks your exercises with the camera. Nothing is " +
                    "recorded or uploaded; all tracking happens on the phone.",
                "هوم\u200cرپس تمرین\u200cهای شما را با دوربین دنبال می\u200cکند. چیزی ضبط یا ارسال " +
                    "نمی\u200cشود؛ همه پردازش روی گوشی انجام می\u200cشود."))
            .setPositiveButton(tr("Grant camera access", "اجازه دسترسی به دوربین"))
            { _, _ -> requestCamera.launch(Manifest.permission.CAMERA) }
            .setNegativeButton(tr("Back", "بازگشت")) { _, _ -> finish() }
            .show()
    }

    // --- per pose frame -----------------------------------------------------

    private fun onPose(t: Long, frame: PoseFrame) {
        // After a workout ends, late frames are dropped so nothing is counted or saved twice.
        if (finished) return
        if (firstT < 0) firstT = t
        lastT = t

        // Null in free sets. In a workout it is null when the runner returns no state.
        val run = runner?.onPose(t, frame)
        // Only a non-null result replaces lastRun, so the end dialog keeps the last real counts.
        runner?.let { lastRun = run ?: lastRun }
        // When there is no run state, the tracker is fed directly. This covers free sets and any
        // frame where the runner returns nothing.
        val m = run?.multi ?: tracker.onPose(t, frame)
        val s = m.engine

        // The on-device scientist: grep logcat for REP/STATUS/SWITCH lines.
        if (trace) Log.d(TAG, "SIG t=$t ex=${m.active} s=${"%.3f".format(s.signal)} status=${s.status}")
        if (s.status != lastStatus) {
            Log.i(TAG, "STATUS ${s.status}")
            lastStatus = s.status
        }

        // Exercise switch: retune the overlay and the quick-pick highlight.
        m.switchedFrom?.let {
            applyExercise(m.active)
            syncChips()
            banner(tr("Switched to ${m.active.plural}", "تغییر به ${m.active.plural}"), CueKind.INFO, t)
            Log.i(TAG, "SWITCH $it -> ${m.active}, credited ${m.credited.size}")
        } ?: run {
            // With no switch reported, a guided workout can still move to a different exercise
            // between steps, so the overlay is resynced whenever it disagrees with the active
            // exercise.
            if (run != null && m.active != b.overlay.exercise) applyExercise(m.active)
        }

        // Only the last credited rep triggers onRep, so feedback fires once per frame even when
        // several reps are credited together.
        val rep = m.credited.lastOrNull()
        if (rep != null) onRep(m.active, rep, m)
        // Fires only on the frame where the runner reports a finished step.
        run?.stepCompleted?.let { onStepCompleted(run, it, t) }

        render(s, m, run)
        sendTvFrame(t, s, m, run)

        // Runs after render and the TV frame, so the final counts are drawn before the results
        // dialog appears.
        if (run?.phase == RunPhase.DONE) finishWorkout(completed = true)
    }

    private fun onRep(exercise: ExerciseType, rep: RepRecord, m: MultiState) {
        Log.i(TAG, "REP ${exercise.name} ${rep.index} peak=${"%.2f".format(rep.peak)} " +
            "dur=${rep.durationMs} good=${rep.good} cue=${rep.cue.name}")
        // CONFIRM needs API 30 (R), so older devices get VIRTUAL_KEY.
        val haptic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
        b.root.performHapticFeedback(haptic)
        // The ring pulses on each rep: it grows to 112% in 90ms, then settles back in 160ms.
        b.ring.animate().scaleX(1.12f).scaleY(1.12f).setDuration(90).withEndAction {
            b.ring.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
        }.start()
        // An exercise with no tally entry sends an empty list.
        TvLink.send(LinkMessage.Reps(exercise, m.tallies[exercise].orEmpty()))
    }

    private fun onStepCompleted(run: RunState, index: Int, t: Long) {
        // Both steps are looked up by the reported index. On the last step next is null, so no
        // banner is shown, and the DONE phase takes over.
        val done = run.workout.steps[index]
        val next = run.workout.steps.getOrNull(index + 1)
        Log.i(TAG, "STEP_DONE $index ${done.exercise} ${run.stepCounts[index]}/${done.reps}")
        next?.let {
            // Held for 3000ms instead of the usual 1800, so it outlasts the form cues.
            banner(tr("${done.exercise.plural} done! Up next: ${it.exercise.plural}",
                "${done.exercise.plural} تمام شد! بعدی: ${it.exercise.plural}"),
                CueKind.GOOD, t, 3000)
        }
    }

    // --- rendering ----------------------------------------------------------

    private fun applyExercise(e: ExerciseType) {
        // Retitles every metric view for the exercise, so the labels and charts name its
        // metricName.
        b.overlay.exercise = e
        b.exerciseLabel.text = e.plural
        b.liveLabel.text = e.metricName
        b.bestLabel.text = tr("Best", "بهترین")
        b.repBars.title = tr("${e.metricName} per rep", "${e.metricName} هر تکرار")
        b.signalChart.title = tr("${e.metricName} over time", "${e.metricName} در طول زمان")
    }

    private fun applyRenderMode() {
        b.overlay.mode = renderMode
        // Forces a redraw so a mode change shows even while no new frame arrives.
        b.overlay.invalidate()
        val avatar = renderMode == RenderMode.AVATAR
        b.btnView.text = tr(if (avatar) "Camera" else "Avatar", if (avatar) "دوربین" else "آواتار")
        b.btnView.setIconResource(if (avatar) R.drawable.ic_videocam else R.drawable.ic_person)
    }

    private fun resetView() {
        b.overlay.clear()
        lastCue = null
        renderEmpty()
    }

    /**
     * Sets the HUD back to its starting state. A workout's ring caption shows the first step's
     * reps; a free set shows the goal.
     */
    private fun renderEmpty() {
        b.ring.value = "0"
        b.ring.caption = (runner?.workout?.steps?.first()?.reps ?: goal).ofText()
        b.ring.setProgress(0f, false)
        b.liveValue.text = pct(0)
        b.tempoValue.text = "–"
        b.goodValue.text = "–"
        b.bestValue.text = "–"
        b.timer.text = "0:00"
        b.phase.text = tr("READY", "آماده")
        b.tallies.text = ""
        b.cue.animate().alpha(0f).setDuration(150).start()
        // The chart restarts empty, using the active exercise's enter value as its reference.
        b.signalChart.setData(emptyList(), emptyList(), tracker.active.enter, 0)
        b.repBars.setReps(emptyList())
    }

    /**
     * Redraws the HUD for one frame: the ring, live stats, phase pill, the workout HUD, cues and
     * charts.
     */
    private fun render(s: EngineState, m: MultiState, run: RunState?) {
        b.overlay.update(s)
        val reps = s.reps
        val active = m.active
        // In a workout the ring counts the current step's reps. In a free set it counts the
        // engine's reps.
        val count = run?.count ?: reps.size
        val target = run?.step?.reps ?: goal

        b.ring.value = "$count"
        b.ring.caption = target.ofText()
        b.ring.color = if (run?.phase == RunPhase.REST) Palette.CYAN else Palette.GREEN
        // max(1, target) avoids dividing by zero. For example, 7 of 10 gives 0.7.
        b.ring.setProgress(count.toFloat() / max(1, target))
        // A negative signal is shown as 0%. For example, 0.734 shows as 73%.
        b.liveValue.text = pct((max(0f, s.signal) * 100).roundToInt())

        if (reps.isNotEmpty()) {
            // Tempo is the mean rep duration in seconds. For example, reps of 1800 and 2200ms show
            // "2.0s".
            b.tempoValue.text = tr("%.1fs", "%.1f ث").format(reps.map { it.durationMs }.average() / 1000.0)
            b.goodValue.text = "${reps.count { it.good }}/${reps.size}"
            b.bestValue.text = pct((reps.maxOf { it.peak } * 100).roundToInt())
        } else {
            b.tempoValue.text = "–"; b.goodValue.text = "–"; b.bestValue.text = "–"
        }

        // Whole seconds since the first frame. For example, 125,400ms gives 125, shown as "2:05".
        val elapsed = max(0, lastT - firstT) / 1000
        b.timer.text = "%d:%02d".format(elapsed / 60, elapsed % 60)

        // live session history: done reps of each exercise, tallied as you go
        b.tallies.text = m.tallies.filterValues { it.isNotEmpty() }
            .entries.joinToString("   ·   ") { "${it.key.plural} ${it.value.size}" }

        // The first match wins: rest, then lost or partial view, then the engine phase. So a
        // resting user never sees "NOT IN VIEW".
        val (label, bgColor) = when {
            run?.phase == RunPhase.REST -> tr("REST", "استراحت") to 0xFF0C4A6E.toInt()
            s.status == TrackingStatus.NO_PERSON -> tr("NOT IN VIEW", "خارج از کادر") to 0xFF334155.toInt()
            s.status == TrackingStatus.PARTIAL -> tr("PARTIAL VIEW", "دید ناقص") to 0xFF334155.toInt()
            s.phase == Phase.READY -> tr("READY", "آماده") to 0xFF0C4A6E.toInt()
            s.phase == Phase.ACTIVE -> active.activeVerb.uppercase() to 0xFF92400E.toInt()
            else -> active.returnVerb.uppercase() to 0xFF14532D.toInt()
        }
        b.phase.text = label
        b.phase.backgroundTintList = ColorStateList.valueOf(bgColor)

        // Workout progression HUD.
        if (run != null) {
            // During rest, this screen labels run.step as the upcoming step, both in restNext and
            // in the step bar's active slot.
            val step = run.step
            val resting = run.phase == RunPhase.REST
            b.stepBar.activeColor = if (resting) Palette.CYAN else Palette.GREEN
            // Step progress is 0 while resting and otherwise the step's count over its reps, at
            // least 1 in the divisor.
            b.stepBar.set(
                run.workout.steps.map { it.exercise.shortName },
                run.index,
                if (resting) 0f else run.count.toFloat() / max(1, step.reps)
            )

            // The text always looks one step past run.index. When none is left, it says finish.
            val nextStep = run.workout.steps.getOrNull(run.index + 1)
            b.workoutBar.text = when (run.phase) {
                RunPhase.REST -> tr("Then: ", "سپس: ") +
                    (nextStep?.let { "${it.exercise.plural} × ${it.reps}" } ?: tr("finish", "پایان"))
                RunPhase.ACTIVE -> tr("Up next: ", "بعدی: ") +
                    (nextStep?.let { "${it.exercise.plural} × ${it.reps}" } ?: tr("finish!", "پایان!"))
                RunPhase.READY -> tr(
                    "Step ${run.index + 1} of ${run.workout.steps.size}" +
                        "  ·  start when you're ready",
                    "مرحله ${run.index + 1} از ${run.workout.steps.size}" +
                        "  ·  هر وقت آماده بودید شروع کنید")
                RunPhase.DONE -> tr("Workout complete!", "تمرین تمام شد!")
            }

            if (resting) {
                b.restPanel.isVisible = true
                // Rounds up to whole seconds, so 1ms shows 0:01 and 1001ms shows 0:02, and the
                // display only reaches 0:00 when no rest remains.
                val remain = (run.restRemainingMs + 999) / 1000
                // The rest length is taken from the step before run.index. At index 0, or without
                // such a step, it falls back to 30 seconds.
                val total = (run.workout.steps
                    .getOrNull(run.index - 1)?.restSec ?: 30) * 1000L
                b.restRing.value = "%d:%02d".format(remain / 60, remain % 60)
                b.restRing.caption = tr("rest", "استراحت")
                // The ring drains as the rest runs down. For example, 12,000 of 30,000ms left
                // gives 0.4.
                b.restRing.setProgress(run.restRemainingMs.toFloat() / max(1, total), false)
                b.restNext.text = tr("Up next: ", "بعدی: ") +
                    "${step.exercise.plural} × ${step.reps}"
            } else {
                b.restPanel.isVisible = false
            }
        }

        // SHOW_BODY is dropped when no person is seen, since the phase pill already says "NOT IN
        // VIEW".
        var cue = s.cue
        if (cue == Cue.SHOW_BODY && s.status == TrackingStatus.NO_PERSON) cue = null
        // A cue only replaces the display once any banner has expired and the cue differs from the
        // one shown. A null cue fades the box out.
        if (s.timestampMs > bannerUntil && cue != lastCue) {
            lastCue = cue
            if (cue == null) b.cue.animate().alpha(0f).setDuration(200).start()
            else showCue(cue.text, cue.kind)
        }

        b.signalChart.setData(s.history, reps, active.enter, s.timestampMs)
        // The bars are rebuilt only when the exercise or the rep count changes, not on every
        // frame.
        val tag = "${active.name}:${reps.size}"
        if (b.repBars.tag != tag) {
            b.repBars.tag = tag
            b.repBars.setReps(reps)
        }
    }

    private fun Int.ofText(): String = tr("of $this", "از $this")

    /**
     * lastCue is cleared so that, once the banner expires, the next cue shows even if it matches
     * the one shown before.
     */
    private fun banner(text: String, kind: CueKind, t: Long, ms: Long = 1800) {
        bannerUntil = t + ms
        lastCue = null
        showCue(text, kind)
    }

    /**
     * Tints the cue box by kind, using colours with the same partial alpha (E6), and slides it in
     * from 8dp above while fading it in.
     */
    private fun showCue(text: String, kind: CueKind) {
        b.cue.text = text
        b.cue.backgroundTintList = ColorStateList.valueOf(
            when (kind) {
                CueKind.GOOD -> 0xE6166534.toInt()
                CueKind.INFO -> 0xE61E293B.toInt()
                CueKind.WARN -> 0xE6B45309.toInt()
                CueKind.BAD  -> 0xE6B91C1C.toInt()
            }
        )
        b.cue.alpha = 0f
        b.cue.translationY = -dp(8).toFloat()
        b.cue.animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    // --- TV -----------------------------------------------------------------

    private val tvListener: (LinkState?) -> Unit = { state ->
        updateTvBadge(state)
        if (state == LinkState.CONNECTED) sendTvSnapshot()
    }

    /**
     * Nothing is sent while no TV is connected. Each frame carries the pose, the signal and phase,
     * the elapsed time, non-zero tallies and, in a workout, the step progress.
     */
    private fun sendTvFrame(t: Long, s: EngineState, m: MultiState, run: RunState?) {
        if (!TvLink.connected) return
        val active = m.active
        TvLink.send(
            LinkMessage.Frame(
                t = t,
                exercise = active,
                goal = run?.step?.reps ?: goal,
                mirror = frontCamera,
                pose = s.frame,
                signal = s.signal,
                status = s.status,
                phase = s.phase,
                cue = s.cue,
                angle = s.measurement?.angleDeg,
                elapsedMs = max(0, t - firstT),
                tallies = m.tallies.mapValues { it.value.size }.filterValues { it > 0 },
                workout = run?.let { WorkoutProgress(it.index, it.phase, it.stepCounts, it.restRemainingMs) },
            )
        )
    }

    /** Resend everything a freshly-connected TV needs to draw the current state. */
    private fun sendTvSnapshot() {
        // A workout sends its plan, with a program subtitle when there is one. A free set sends a
        // WorkoutEnd with no totals instead. Both then send the active exercise's current reps.
        workout?.let {
            val sub = program?.let { p ->
                tr("${p.name}  ·  session ${programSession + 1} of ${p.workoutIds.size}",
                    "${p.name}  ·  جلسه ${programSession + 1} از ${p.workoutIds.size}")
            } ?: tr("Workout", "تمرین")
            TvLink.send(LinkMessage.WorkoutPlan(it.name, sub, it.steps))
        } ?: TvLink.send(LinkMessage.WorkoutEnd(false, emptyMap()))
        TvLink.send(LinkMessage.Reps(tracker.active, tracker.tally(tracker.active)))
    }

    /**
     * A null state hides the badge. Any state other than CONNECTED shows it as connecting.
     */
    private fun updateTvBadge(state: LinkState?) {
        val name = TvLink.pairing?.name ?: "TV"
        b.tvBadge.isVisible = state != null
        when (state) {
            LinkState.CONNECTED -> {
                b.tvBadge.text = tr("ON TV · $name", "روی تلویزیون · $name")
                b.tvBadge.backgroundTintList = ColorStateList.valueOf(0xFF166534.toInt())
                b.btnTv.text = tr("On TV", "روی تلویزیون")
            }
            else -> {
                b.tvBadge.text = tr("CONNECTING TV…", "در حال اتصال به تلویزیون…")
                b.tvBadge.backgroundTintList = ColorStateList.valueOf(0xFF475569.toInt())
                b.btnTv.text = tr("TV", "تلویزیون")
            }
        }
    }

    /**
     * Without a pairing this opens the scan screen. With one, a dialog offers scanning another TV
     * or unpairing.
     */
    private fun onTvButton() {
        val pairing = TvLink.pairing
        if (pairing == null) {
            startActivity(Intent(this, ScanActivity::class.java))
            return
        }
        val status = if (TvLink.connected) {
            tr("Showing your workout on this TV.", "تمرین شما روی این تلویزیون نمایش داده می\u200cشود.")
        } else {
            tr("Trying to reach this TV. Make sure GalvaTro is open on it.",
                "در حال اتصال به این تلویزیون. مطمئن شوید هوم\u200cرپس روی آن باز است.")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(pairing.name)
            .setMessage(status)
            .setPositiveButton(tr("Scan another TV", "اسکن تلویزیون دیگر")) { _, _ ->
                startActivity(Intent(this, ScanActivity::class.java))
            }
            .setNegativeButton(tr("Unpair", "قطع اتصال")) { _, _ -> TvLink.forget() }
            .setNeutralButton(tr("Close", "بستن"), null)
            .show()
    }

    // --- saving & summary ---------------------------------------------------

    private fun summaries(): List<SessionSummary> =
        tracker.allTallies
            .filterValues { it.isNotEmpty() }
            .map { (exercise, reps) ->
                SessionSummary(
                    dateMs = System.currentTimeMillis(),
                    exercise = exercise,
                    reps = reps.size,
                    goodReps = reps.count { it.good },
                    avgPeak = reps.map { it.peak }.average().toFloat(),
                    avgRepMs = reps.map { it.durationMs }.average().toLong(),
                    durationMs = max(0, lastT - firstT),
                )
            }

    /**
     * Saves one summary per exercise that has reps, then resets the tracker, the HUD and the TV,
     * so the same reps are never saved twice.
     */
    private fun saveFree() {
        val list = summaries()
        // With no reps yet, only a short notice is shown and nothing is reset.
        if (list.isEmpty()) {
            Toast.makeText(this, tr("No reps to save yet", "هنوز تکراری برای ذخیره نیست"), Toast.LENGTH_SHORT)
                .show()
            return
        }
        list.forEach { sessions.add(it) }
        Log.i(TAG, "SAVED ${list.joinToString { "${it.exercise}=${it.reps}" }}")
        Toast.makeText(
            this,
            tr("Saved: ", "ذخیره شد: ") +
                list.joinToString(tr(", ", "، ")) { "${it.reps} ${it.exercise.plural.lowercase()}" },
            Toast.LENGTH_LONG
        ).show()
        tracker.reset()
        resetView()
        TvLink.send(LinkMessage.Reset)
    }

    /**
     * Cancelling leaves the workout running untouched.
     */
    private fun confirmEnd() {
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("End workout?", "تمرین تمام شود؟"))
            .setMessage(tr("Your reps so far will be saved.", "تکرارهای شما تا اینجا ذخیره می\u200cشوند."))
            .setPositiveButton(tr("End", "پایان")) { _, _ -> finishWorkout(completed = false) }
            .setNegativeButton(tr("Keep going", "ادامه می\u200cدهم"), null)
            .show()
    }

    /**
     * finished is set before the workout check, so even without a workout, frame handling stops.
     */
    private fun finishWorkout(completed: Boolean) {
        if (finished) return
        finished = true
        val w = workout ?: return

        // Per-exercise rep totals, with zero counts removed. They go both to the TV and to the
        // tiles below.
        val totals = tracker.allTallies
            .mapValues { it.value.size }.filterValues { it > 0 }
        summaries().forEach { sessions.add(it) }
        // Only a workout that reached DONE marks the program session as complete. Ending early
        // saves reps but not completion.
        if (completed) program?.let { workouts.completeSession(it.id, programSession) }
        TvLink.send(LinkMessage.WorkoutEnd(completed, totals))
        Log.i(TAG, "WORKOUT_END completed=$completed totals=$totals")

        val counts = lastRun?.stepCounts ?: emptyList()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }
        box.addView(textView(if (completed) tr("Great work!", "عالی بود!")
            else tr("Workout ended", "تمرین پایان یافت"), 15f, Palette.TEXT_DIM))

        // exercise tiles, TV stats style
        val tiles = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // One tile per exercise with reps. Equal weights share the row width evenly.
        totals.forEach { (exercise, count) ->
            val tile = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.card_bg)
                setPadding(dp(6), dp(10), dp(6), dp(10))
                addView(textView(count.toString(), 30f, Palette.TEXT, bold = true).apply {
                    gravity = Gravity.CENTER; typeface = I18n.numberTypeface()
                })
                addView(textView(exercise.plural, 11f, Palette.TEXT_DIM).apply {
                    gravity = Gravity.CENTER; maxLines = 1
                })
            }
            tiles.addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(6) })
        }
        if (totals.isNotEmpty()) box.addView(tiles, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(12) })

        // Each step lists its reps against its target and gets a check when the target is met. A
        // step with no recorded count shows 0.
        w.steps.forEachIndexed { i, step ->
            val done = counts.getOrElse(i) { 0 }
            val ok = done >= step.reps
            box.addView(textView(
                "${if (ok) "✓" else "·"}   ${step.exercise.plural}   $done / ${step.reps}",
                15f, if (ok) Palette.GREEN else Palette.TEXT_DIM
            ).apply { setPadding(0, dp(if (i == 0) 14 else 4), 0, 0) })
        }
        // Same elapsed-time formatting as the HUD timer.
        val secs = max(0, lastT - firstT) / 1000
        val total = textView(
            tr("${totals.values.sum()} reps", "${totals.values.sum()} تکرار") +
                "  ·  %d:%02d".format(secs / 60, secs % 60),
            15f, Palette.TEXT, bold = true
        )
        total.setPadding(0, dp(14), 0, 0)
        box.addView(total)

        // The dialog cannot be cancelled, so Done is the only way out, and it closes the activity.
        MaterialAlertDialogBuilder(this)
            .setTitle(w.name)
            .setView(box)
            .setCancelable(false)
            .setPositiveButton(tr("Done", "تمام")) { _, _ -> finish() }
            .show()
    }

    /**
     * Makes a dialog label with the given size and colour, using the I18n typeface.
     */
    private fun textView(s: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color)
            typeface = I18n.typeface(bold)
        }

    override fun onDestroy() {
        // Left without finishing a workout (back button etc.): tell the TV.
        if (workout != null && !finished) TvLink.send(LinkMessage.WorkoutEnd(false, emptyMap()))
        camera?.stop()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 8dp at density 2.75 gives
     * 22px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

    companion object {
        // Tag shared by all the REP, STATUS, SWITCH, STEP_DONE, SAVED and WORKOUT_END log lines.
        const val TAG = "GalvaTro"
    }
}
