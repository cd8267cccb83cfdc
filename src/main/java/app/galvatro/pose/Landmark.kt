package app.galvatro.pose

/** One normalised landmark (see [PoseFrame]) with the model's in-frame visibility 0..1. */
data class Landmark(val x: Float, val y: Float, val z: Float, val visibility: Float)
