package app.galvatro.pose

/**
 * Immutable per-frame landmark container, in normalised coordinates:
 *  - x, y ∈ ~[0,1] (multiply by imageWidth / imageHeight → pixels)
 *  - z depth-like, on the same scale as x (multiply by imageWidth)
 */
class PoseFrame(
    val timestampMs: Long,
    val imageWidth: Int,
    val imageHeight: Int,
    val landmarks: Map<Joint, Landmark>,
) {
    /**
     * A missing joint counts as visibility 0, so it is never visible when min is above 0.
     */
    fun visible(j: Joint, min: Float = MIN_VIS): Boolean = (landmarks[j]?.visibility ?: 0f) >= min

    /** Pixel coordinates; null if the joint is missing or its visibility is below [min]. */
    fun px(j: Joint, min: Float = MIN_VIS): V3? {
        val lm = landmarks[j] ?: return null
        if (lm.visibility < min) return null
        // z is scaled by imageWidth, not imageHeight, because toFrame divides z by width.
        return V3(lm.x * imageWidth, lm.y * imageHeight, lm.z * imageWidth)
    }

    /**
     * Keeps the timestamp and image size, and maps only the joints already present.
     */
    fun mapLandmarks(f: (Joint, Landmark) -> Landmark): PoseFrame =
        PoseFrame(timestampMs, imageWidth, imageHeight, landmarks.mapValues { f(it.key, it.value) })

    companion object { const val MIN_VIS = 0.5f }
}
