/*
 * Holds a finished recording's audio file and its length in milliseconds.
 */
package app.zenbelor.audio

import java.io.File

data class Recording(val file: File, val durationMs: Long)
