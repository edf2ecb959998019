/*
 * Immutable value type holding three Long positions: start, cursor and end.
 */
package app.mdm.mobile.core

data class Segment(val start: Long, val cursor: Long, val end: Long)
