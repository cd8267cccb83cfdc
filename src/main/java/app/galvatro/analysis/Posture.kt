package app.galvatro.analysis

/** Coarse body posture. */
enum class Posture { STANDING, FLOOR }
