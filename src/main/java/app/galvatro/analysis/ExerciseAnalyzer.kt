package app.galvatro.analysis

import app.galvatro.pose.PoseFrame

/**
 * Per-exercise logic: measures a pose frame and supplies the exercise's cues.
 */
interface ExerciseAnalyzer {
    /**
     * The exercise whose frames this analyzer measures and whose cues it supplies.
     */
    val type: ExerciseType

    /** Measures the given frame; [inRep] tells whether a rep is in progress. */
    fun measure(frame: PoseFrame, inRep: Boolean): Measurement?

    /** Cue shown when the body can't be measured. */
    val missingCue: Cue

    /** Whether the current rep should be rejected; defaults to false. */
    fun repRejected(): Boolean = false

    /** Resets all tracking data. */
    fun reset()
}
