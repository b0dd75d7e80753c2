/*
 * Lifetime word count and speaking milliseconds, both starting from zero.
 */
package app.zenbelor.data

data class TimeSavedTotals(val words: Long, val speakingMs: Long)
