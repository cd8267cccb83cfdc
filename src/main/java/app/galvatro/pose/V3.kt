package app.galvatro.pose

import kotlin.math.sqrt

/** 2/3-D vector. Works in pixels or normalised units — angles/ratios are scale-free. */
data class V3(val x: Float, val y: Float, val z: Float = 0f) {
    operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Float) = V3(x * k, y * k, z * k)
    fun len() = sqrt(x * x + y * y + z * z)
    /**
     * Same as flat().len().
     */
    fun len2D() = sqrt(x * x + y * y)
    fun dot(o: V3) = x * o.x + y * o.y + z * o.z
    fun flat() = V3(x, y, 0f)
}
