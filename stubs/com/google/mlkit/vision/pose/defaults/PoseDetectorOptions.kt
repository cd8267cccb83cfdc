// Stand-in for ML Kit's pose detector options (see ../PoseDetection.kt): the detector mode only.
package com.google.mlkit.vision.pose.defaults

class PoseDetectorOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var mode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun build() = PoseDetectorOptions(mode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
