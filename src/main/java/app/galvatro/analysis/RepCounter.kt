package app.galvatro.analysis

/** Counts reps from a 0..1 exertion signal via a hysteretic excursion machine (no "home" needed),
 *  with a minimum rep duration, a relative exit, and a stall watchdog.
 *  [rearm] = minimum rise above the re-armed baseline required to enter a new rep — rejects ambient
 *  jitter/pre-movement bobbing. */
class RepCounter(
    private val enter: Float,
    private val exit: Float,
    private val minRepMs: Long,
    private val maxRepMs: Long = 12_000,
    private val relativeExit: Float = 0f,    // a rep also ends when s < peak*relativeExit
    private val rearm: Float = 0.25f,         // min rise above re-armed baseline to enter a new rep
) {
    data class Completed(val start: Long, val end: Long, val peak: Float, val peakT: Long)
    var inRep = false; private set
    private var start = 0L
    private var restT = -1L              // last time the signal was below exit = the start of the next rep
    var peak = 0f; private set
    var peakT = 0L; private set
    private var trough = 0f              // minimum score since last re-arm — baseline for new-rep threshold

    fun update(t: Long, s: Float): Completed? {
        if (restT < 0L) restT = t
        if (!inRep) {
            // While resting below exit the trough is pinned at 0, so entry needs s ≥ max(enter,
            // rearm).
            if (s < exit) { restT = t; trough = 0f }
            trough = minOf(trough, s)
            // must reach enter AND rise at least [rearm] above the trough to enter a new rep.
            if (s >= enter && s >= trough + rearm) { inRep = true; start = restT; peak = s; peakT = t }
            return null
        }
        if (s > peak) { peak = s; peakT = t }
        // An overlong excursion is dropped without a Completed. The trough becomes s, so the next
        // rep must rise rearm above this level.
        if (t - start > maxRepMs) { inRep = false; restT = t; trough = s; return null }  // stall watchdog
        // close below the absolute floor, OR once it has flattened below a fraction of its own peak
        if (s < exit || s < peak * relativeExit) {
            inRep = false; restT = t; trough = s   // re-arm
            // Too-short reps are discarded but still re-arm.
            return if (t - start >= minRepMs) Completed(start, t, peak, peakT) else null
        }
        return null
    }

    fun reset() { inRep = false; restT = -1L; peak = 0f; trough = 0f }
}
