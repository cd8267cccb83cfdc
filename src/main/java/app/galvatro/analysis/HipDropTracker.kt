/*
 * Turns a pose frame into a hip-drop ratio by comparing the hip-to-ankle height, taken to the
 * ankle with the greatest y, with a reference held in a RollingExtreme, which stops taking samples
 * while freezeRef is true and it already has a value.
 */
package app.galvatro.analysis

import app.galvatro.pose.Joint
import app.galvatro.pose.PoseFrame

class HipDropTracker {
    private val ref = RollingExtreme(10_000L, true)
    fun update(f: PoseFrame, freezeRef: Boolean): Float? {
        val hm = hipMid(f) ?: return null
        val ankles = listOfNotNull(f.px(Joint.LEFT_ANKLE), f.px(Joint.RIGHT_ANKLE))
        if (ankles.isEmpty()) return null
        val groundY = ankles.maxOf { it.y }
        val hipDrop = groundY - hm.y
        if (!freezeRef || ref.value == null) ref.add(f.timestampMs, hipDrop)
        val base = ref.value ?: hipDrop
        if (base < 1f) return null
        // Example: base 200 and current 150 give 0.25; a height above base goes negative, floored
        // at -0.5.
        return (1f - hipDrop / base).coerceIn(-0.5f, 1f)
    }
    fun reset() { ref.clear() }
}
