// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection), which no registry here
// serves. Only the members the app calls. It has no pose model: every image yields a Pose with no
// landmarks, that is, no person detected.
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector()
}

class PoseDetector internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(emptyList()))
    override fun close() {}
}

class Pose(val allPoseLandmarks: List<PoseLandmark>)

class PoseLandmark(val landmarkType: Int, val position3D: PointF3D, val inFrameLikelihood: Float)
