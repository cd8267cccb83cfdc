package app.galvatro.analysis

import app.galvatro.pose.LandmarkSmoother
import app.galvatro.pose.PoseFrame

/**
 * Engine-per-exercise selection tracking.
 *
 * Every candidate exercise gets its own full [TrackerEngine], all fed the SAME smoothed pose.
 * When the user shows a different movement, the other engine logs reps while the active one
 * stays flat → we SWITCH to it and carry its buffered reps over.
 *
 * Each exercise keeps its OWN tally. Credit is applied through the single `credit()` choke point
 * so the indices stay continuous:
 *  - **Branch A** — the active engine logged a rep → append it to the active tally.
 *  - **Branch B** — another engine logged reps → buffer them, then switch after [switchAfter]
 *    buffered reps (buffered reps older than [pendingTtlMs] are dropped).
 * Exercises can be excluded from selection via [canSwitchTo].
 */
class MultiTracker(
    initial: ExerciseType,
    val candidates: Set<ExerciseType> = ExerciseType.entries.toSet(),
    private val switchAfter: Int = 2,
    private val pendingTtlMs: Long = 15_000L,
) {
    /** Selection-eligibility gate (false → excluded from auto-select). */
    var canSwitchTo: (ExerciseType) -> Boolean = { true }

    /**
     * Built for candidates plus initial, so the starting exercise always has an engine even when
     * it is not a candidate. Each goal is Int.MAX_VALUE, so no engine ever reaches its goal.
     */
    private val engines: Map<ExerciseType, TrackerEngine> =
        (candidates + initial).associateWith { e ->
            TrackerEngine(e, smooth = false).apply { goal = Int.MAX_VALUE }
        }

    private val tally = LinkedHashMap<ExerciseType, MutableList<RepRecord>>()
    private val pending = HashMap<ExerciseType, MutableList<RepRecord>>()
    private val smoother = LandmarkSmoother()
    private var currentActive = initial

    /** The exercise currently being counted. */
    var active: ExerciseType
        get() = currentActive
        set(value) {
            // Setting the same exercise again returns early and leaves its buffered reps
            // untouched.
            if (value == currentActive) return
            currentActive = value
            // Hand off the buffered reps — a manual switch moves them to this exercise's tally.
            pending.remove(value)?.let { credit(value, it) }
        }

    /** This exercise's running tally. */
    fun tally(type: ExerciseType): List<RepRecord> = tally[type] ?: emptyList()
    fun count(type: ExerciseType): Int = tally[type]?.size ?: 0

    /** Every exercise's tally. */
    val allTallies: Map<ExerciseType, List<RepRecord>> get() = tally.mapValues { it.value.toList() }

    fun reset() {
        smoother.reset()
        engines.values.forEach { it.reset() }
        tally.clear()
        pending.clear()
    }

    /**
     * @param raw   this frame's landmarks, or null when the body wasn't detected; null is passed
     *              on to every engine unsmoothed.
     */
    fun onPose(t: Long, raw: PoseFrame?): MultiState {
        // Smoothed once per frame, so every engine sees the identical frame. A null frame skips
        // the smoother entirely.
        val frame = raw?.let { smoother.smooth(it) }
        val credited = ArrayList<RepRecord>()
        // Every engine steps on every frame, including the inactive ones, so each can log reps.
        val states = engines.mapValues { (_, e) -> e.onPose(t, frame) }
        val act = states.getValue(currentActive)

        // Active exercise logged a rep → credit it to the active tally.
        act.newRep?.let { credited += credit(currentActive, listOf(it)); pending.clear() }

        // Another exercise logged reps → buffer them.
        for ((type, st) in states) if (type != currentActive) st.newRep?.let {
            // Buffered reps keep their engine's own index. credit() renumbers them on hand-off.
            pending.getOrPut(type) { ArrayList() }.add(it)
        }

        // Drop stale buffered reps, then switch to the eligible exercise with the most buffered reps.
        for (e in pending.values) e.removeAll { t - it.endMs > pendingTtlMs }
        // Reps older than pendingTtlMs, measured from endMs, were just dropped. Lists left empty
        // stay in the map but fail the size filter.
        var prev: ExerciseType? = null
        // On a tie in buffered count, the winner is whichever entry the HashMap iterates first.
        pending.filter { (e, reps) -> reps.size >= switchAfter && canSwitchTo(e) }
            .maxByOrNull { it.value.size }
            ?.key?.let { new ->
                prev = currentActive
                currentActive = new
                // The key came from pending just above, so remove() returns its list.
                val alt = pending.remove(new)!!
                credited += credit(new, alt)   // hand its buffered reps to the new active as its own
                // After a switch, every other exercise starts buffering from zero again.
                pending.clear()
            }

        // One state: the active engine's, with its tally + the freshest credited rep.
        val tallyList = tally(currentActive)
        // Set only when this frame credited a rep that is now the tail of the active tally.
        // Otherwise null.
        val newRep = credited.lastOrNull()?.takeIf { it == tallyList.lastOrNull() }
        return MultiState(
            states.getValue(currentActive).copy(reps = tallyList, newRep = newRep),
            currentActive, allTallies, prev, credited,
        )
    }

    /** Appends the reps to [type]'s tally, renumbering their indices to continue that tally. */
    private fun credit(type: ExerciseType, finished: List<RepRecord>): List<RepRecord> {
        // The index is read before each add, so numbering continues. A tally of 3 credited 2 reps
        // gets indices 4 and 5.
        val list = tally.getOrPut(type) { ArrayList() }
        return finished.map { r ->
            r.copy(index = list.size + 1).also {
                list.add(it)
            }
        }
    }
}
