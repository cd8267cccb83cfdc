package app.galvatro.analysis

/**
 * Immutable snapshot of a multi-exercise session, with reps tallied per exercise type.
 */
data class MultiState(
    val engine: EngineState,
    val active: ExerciseType,
    val tallies: Map<ExerciseType, List<RepRecord>>,
    val switchedFrom: ExerciseType?,
    /** The active type's credited reps this frame. */
    val credited: List<RepRecord>,
)
