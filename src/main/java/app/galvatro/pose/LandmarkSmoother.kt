package app.galvatro.pose

import kotlin.math.exp

/**
 * Per-joint temporal filter over the normalised landmarks: an exponential moving average whose
 * weight follows the time between frames, so the lag stays near [tauMs] at any frame rate.
 * Visibility is passed through unfiltered.
 */
class LandmarkSmoother(private val tauMs: Float = 40f) {
    private val last = HashMap<Joint, Landmark>()
    private var lastT = -1L

    fun smooth(f: PoseFrame): PoseFrame {
        val dt = f.timestampMs - lastT
        // The first frame, or one that does not move time forward, starts the filter afresh.
        if (lastT < 0 || dt <= 0) last.clear()
        lastT = f.timestampMs
        val a = 1f - exp(-dt / tauMs)
        return f.mapLandmarks { j, l ->
            val p = last[j]
            val s = if (p == null) l
            else Landmark(p.x + a * (l.x - p.x), p.y + a * (l.y - p.y), p.z + a * (l.z - p.z), l.visibility)
            last[j] = s
            s
        }
    }

    fun reset() {
        last.clear()
        lastT = -1L
    }
}
