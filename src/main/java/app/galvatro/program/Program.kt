package app.galvatro.program

/** A training program: an id, display text and an ordered list of [workoutIds]. */
data class Program(
    val id: String,
    val name: String,
    val description: String,
    /** One of [Library.LEVEL_BEGINNER], [Library.LEVEL_INTERMEDIATE], [Library.LEVEL_ALL] or [Library.LEVEL_CUSTOM]. */
    val level: String,
    val workoutIds: List<String>,
    val builtIn: Boolean = false,
)
