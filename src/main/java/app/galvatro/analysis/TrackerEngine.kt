package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.LandmarkSmoother
import app.galvatro.pose.PoseFrame

/**
 * Landmarks in -> [EngineState] out: smooths the pose, measures the current
 * exercise's signal, counts reps on it and picks the cue to show.
 */
class TrackerEngine(initial: ExerciseType, private val smooth: Boolean = true) {

    /**
     * Changing the exercise swaps the analyzer and then clears all counts, reps and cues, because
     * the counter thresholds come from the new exercise.
     */
    var exercise = initial
        set(value) {
            field = value
            analyzer = analyzerFor(value)
            reset()
        }
    var goal: Int = 10

    private var analyzer = analyzerFor(initial)
    private val smoother = LandmarkSmoother()
    /**
     * Built the same way in reset() and in the rewind branch of onPose; keep the three in step.
     */
    private var counter = RepCounter(
        enter = initial.enter,
        exit = initial.exit,
        minRepMs = initial.minRepMs,
        relativeExit = if (initial == ExerciseType.SQUAT) SQUAT_RELATIVE_EXIT else 0f,
    )
    private val reps = mutableListOf<RepRecord>()
    private val history = ArrayDeque<Sample>()
    private var firstT = -1L
    private var lastT = 0L
    private var signal = 0f

    // cue plumbing
    private var cue: Cue? = null
    private var cueUntil = 0L
    private var formCueCandidate: Cue? = null
    private var formCueFrames = 0
    private var lastFrameT = -1L

    // per-rep form tracking
    private var repFormCue: Cue? = null
    private var repExtremeAngle: Float? = null
    private var goalAnnounced = false

    // rep quality: a rep with three or more invalid frames, or one the
    // analyzer rejects, is not counted.
    private var invalidFrames = 0
    var rejectedReps = 0
        private set

    fun reset() {
        analyzer.reset()
        smoother.reset()
        counter = RepCounter(
            exercise.enter, exercise.exit, exercise.minRepMs,
            relativeExit = if (exercise == ExerciseType.SQUAT) SQUAT_RELATIVE_EXIT else 0f,
        )
        reps.clear()
        history.clear()
        firstT = -1; signal = 0f
        cue = null; cueUntil = 0; lastFrameT = -1
        formCueCandidate = null; formCueFrames = 0
        repFormCue = null; repExtremeAngle = null
        goalAnnounced = false
        invalidFrames = 0; rejectedReps = 0
    }

    val repList: List<RepRecord> get() = reps.toList()
    val elapsedMs: Long get() = if (firstT >= 0) lastT - firstT else 0L

    fun onPose(t: Long, raw: PoseFrame?): EngineState {
        // A timestamp jumping back by more than 500 ms rebuilds the temporal
        // filters, the analyzer, the rep counter and the signal history.
        val prev = lastFrameT
        lastFrameT = t
        // Example: previous frame at 2000 ms and this one at 1400 ms rebuilds the filters; 1600 ms
        // does not. Reps, cues and firstT survive; a showing cue keeps its time left.
        if (prev >= 0 && t < prev - 500) {
            cueUntil -= prev - t
            smoother.reset()
            analyzer.reset()
            counter = RepCounter(
                exercise.enter, exercise.exit, exercise.minRepMs,
                relativeExit = if (exercise == ExerciseType.SQUAT) SQUAT_RELATIVE_EXIT else 0f,
            )
            history.clear()
        }

        if (firstT < 0) firstT = t
        lastT = t

        if (raw == null || !hasBody(raw)) {
            // Cues are time-bounded; don't overwrite one that is still showing.
            if (t > cueUntil) setCue(Cue.SHOW_BODY, t, 600L)
            return state(null, TrackingStatus.NO_PERSON, null, t, null)
        }

        val f = if (smooth) smoother.smooth(raw) else raw

        // The analyzer sees whether a rep was open before this frame's update.
        val m = analyzer.measure(f, counter.inRep)
            ?: run {
                if (t > cueUntil) setCue(analyzer.missingCue, t, 600L)
                return state(f, TrackingStatus.PARTIAL, null, t, null)
            }

        signal = m.signal
        history.addLast(Sample(t, signal))
        // Keeps the last 10 s. At t = 25000, samples before 15000 are dropped.
        while (history.isNotEmpty() && history.first().t < t - HISTORY_MS) history.removeFirst()

        // Read before update() so a rep that opens on this frame can be detected.
        val wasInRep = counter.inRep
        val result = counter.update(t, signal)

        if (counter.inRep && !wasInRep) {
            // a fresh rep just opened
            repFormCue = null
            repExtremeAngle = null
            formCueFrames = 0
            invalidFrames = 0
        }
        // The frame that closes a rep is counted too, so invalidity at the end still counts.
        if (counter.inRep || result != null) {
            if (!m.valid) invalidFrames++
        }

        // form checking only while a rep is open, with light debounce
        if (counter.inRep) {
            val ang = m.angleDeg
            if (ang != null) {
                // Calf raises, sit-ups and high knees keep the largest angle; other exercises keep
                // the smallest.
                repExtremeAngle = when (exercise) {
                    ExerciseType.CALF_RAISE, ExerciseType.SIT_UP, ExerciseType.HIGH_KNEES ->
                        maxOf(repExtremeAngle ?: ang, ang)
                    else -> minOf(repExtremeAngle ?: ang, ang)
                }
            }
            val fc = m.formCue
            // The count starts at 0 on a cue's first frame, so a cue fires on its fifth identical
            // frame in a row. Any change or null restarts it.
            if (fc != null && fc == formCueCandidate) formCueFrames++ else formCueFrames = 0
            formCueCandidate = fc
            if (formCueFrames >= 4 && fc != null) {
                // Only the first cue that fires in a rep is kept for the rep record. Later ones
                // are still shown.
                if (repFormCue == null) repFormCue = fc
                setCue(fc, t, 1500L)
            }
        }

        var newRep: RepRecord? = null
        if (result != null && (invalidFrames >= 3 || analyzer.repRejected())) {
            // Rejected reps are only counted as rejections; squats say so.
            rejectedReps++
            if (exercise == ExerciseType.SQUAT) setCue(Cue.NOT_A_SQUAT, t, 2500L)
        } else if (result != null) {
            val duration = result.end - result.start
            val good = result.peak >= exercise.goodPeak
            // A form cue seen during the rep wins; otherwise judge speed, then depth.
            val rc = when {
                repFormCue != null -> repFormCue!!
                duration < exercise.fastRepMs -> Cue.SLOW_DOWN
                !good -> exercise.shallowCue
                // A peak of 1 or more earns the exercise's top cue. Between goodPeak and 1 gives
                // GOOD_REP.
                result.peak >= 1f -> exercise.greatCue
                else -> Cue.GOOD_REP
            }
            val rec = RepRecord(
                index = reps.size + 1,
                startMs = result.start,
                endMs = result.end,
                peakMs = result.peakT,
                peak = result.peak,
                extremeAngle = repExtremeAngle,
                good = good && repFormCue == null,
                cue = rc,
            )
            reps.add(rec)
            newRep = rec
            // The goal cue shows only once until reset(). Changing goal afterwards does not show
            // it again.
            if (reps.size >= goal && !goalAnnounced) {
                goalAnnounced = true
                setCue(Cue.SET_DONE, t, 3000L)
            } else {
                setCue(rc, t, 2200L)
            }
        } else if (cue == Cue.SHOW_BODY || cue == Cue.SHOW_FEET) {
            cue = null
        }

        return state(f, TrackingStatus.TRACKING, m, t, newRep)
    }

    private fun hasBody(f: PoseFrame): Boolean =
        f.visible(Joint.LEFT_HIP, 0.3f) || f.visible(Joint.RIGHT_HIP, 0.3f) ||
            f.visible(Joint.LEFT_SHOULDER, 0.3f) || f.visible(Joint.RIGHT_SHOULDER, 0.3f)

    private fun setCue(c: Cue, t: Long, ms: Long) {
        cue = c
        cueUntil = t + ms
    }

    private fun state(
        f: PoseFrame?,
        status: TrackingStatus,
        m: Measurement?,
        t: Long,
        newRep: RepRecord?,
    ): EngineState {
        // Expired cues are dropped here, so every return path honours cueUntil.
        if (t > cueUntil) cue = null
        val phase = when {
            !counter.inRep -> Phase.READY
            // ACTIVE is within 8% of the counter's peak. Example: peak 0.8 gives a threshold of
            // 0.736.
            signal >= counter.peak * 0.92f -> Phase.ACTIVE
            else -> Phase.RETURNING
        }
        return EngineState(
            frame = f,
            status = status,
            measurement = m,
            signal = signal,
            phase = phase,
            reps = reps.toList(),
            history = history.toList(),
            cue = cue,
            elapsedMs = elapsedMs,
            newRep = newRep,
            timestampMs = t,
        )
    }

    companion object {
        const val HISTORY_MS = 10_000L
        const val SQUAT_RELATIVE_EXIT = 0.5f
    }
}
