package app.galvatro.analysis

import app.galvatro.pose.PoseFrame

/**
 * One coaching tick. [newRep] is the rep recorded on this tick, if any.
 */
data class EngineState(
    val frame: PoseFrame?,
    val status: TrackingStatus,
    val measurement: Measurement?,
    val signal: Float,
    val phase: Phase,
    val reps: List<RepRecord>,
    val history: List<Sample>,
    val cue: Cue?,
    val elapsedMs: Long,
    val newRep: RepRecord?,
    val timestampMs: Long,
)
