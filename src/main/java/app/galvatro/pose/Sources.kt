package app.galvatro.pose

import com.google.mlkit.vision.pose.Pose

/** ML Kit → normalised [PoseFrame]. Null if no landmarks were found. */
fun Pose.toFrame(t: Long, w: Int, h: Int): PoseFrame? {
    if (allPoseLandmarks.isEmpty()) return null
    val m = HashMap<Joint, Landmark>()
    for (l in allPoseLandmarks) {
        // Landmark types that fromId does not map are skipped, so frames may lack joints.
        val joint = Joint.fromId(l.landmarkType) ?: continue
        val p = l.position3D
        // z is divided by w to keep x's scale.
        m[joint] = Landmark(p.x / w, p.y / h, p.z / w, l.inFrameLikelihood)
    }
    return PoseFrame(t, w, h, m)
}
