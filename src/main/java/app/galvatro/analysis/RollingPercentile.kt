package app.galvatro.analysis

/** Value at percentile [p] of the samples added within the last [windowMs]. */
class RollingPercentile(private val windowMs: Long, private val p: Float) {
    private val dq = ArrayDeque<Pair<Long, Float>>()
    fun add(t: Long, v: Float) {
        dq.addLast(t to v)
        // Old samples are dropped only when a new one is added.
        while (dq.isNotEmpty() && dq.first().first < t - windowMs) dq.removeFirst()
    }
    val value: Float?
        get() = if (dq.isEmpty()) null else dq.map { it.second }.sorted().let { it[((it.size - 1) * p).toInt()] }
    fun clear() = dq.clear()
}
