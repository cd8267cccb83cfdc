package app.galvatro.ui

/** How the live body is visualised. */
enum class RenderMode { SKELETON, AVATAR }
