/*
 * Holds one timestamped signal reading as a read-only data value.
 */
package app.galvatro.analysis

data class Sample(val t: Long, val signal: Float)
