/*
 * Four severity levels that each Cue carries as its kind.
 */
package app.galvatro.analysis

enum class CueKind { GOOD, INFO, WARN, BAD }
