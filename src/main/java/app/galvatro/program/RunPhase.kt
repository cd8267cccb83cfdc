/*
 * Names the four phases a workout run can be in.
 */
package app.galvatro.program

enum class RunPhase { READY, ACTIVE, REST, DONE }
