/*
 * Per-frame tracking outcome: no body seen, body but unmeasurable, or measured.
 */
package app.galvatro.analysis

enum class TrackingStatus { NO_PERSON, PARTIAL, TRACKING }
