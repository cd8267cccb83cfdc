package app.galvatro.pose

/** Callback for per-frame pose events. */
fun interface PoseListener {
    /**
     * The frame also carries its own timestampMs.
     */
    fun onPose(timestampMs: Long, frame: PoseFrame)
}
