package app.galvatro.analysis

/** Sliding-window max/min (monotonic deque). */
class RollingExtreme(private val windowMs: Long, private val max: Boolean) {
    private val dq = ArrayDeque<Pair<Long, Float>>()            // (time, value)
    val value: Float? get() = dq.firstOrNull()?.second          // current window extreme (front)

    fun add(t: Long, v: Float) {
        // Dropping back entries that are no better keeps the deque monotonic, so the front is the
        // window extreme. On ties the newer entry wins.
        while (dq.isNotEmpty() && (if (max) dq.last().second <= v else dq.last().second >= v)) dq.removeLast()
        dq.addLast(t to v)
        // Expiry only happens on add(), so value stays stale between adds. The new entry itself is
        // never expired.
        while (dq.isNotEmpty() && dq.first().first < t - windowMs) dq.removeFirst()   // drop expired
    }

    fun clear() = dq.clear()
}
