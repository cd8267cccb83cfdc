package app.galvatro.analysis

/** A tracker's exercise-agnostic phase. */
enum class Phase {
    /** At rest, waiting for the start. */
    READY,
    /** Mid-rep, between the start and the return. */
    ACTIVE,
    /** Returning home after the rep. */
    RETURNING;
}
