/*
 * Room row for one finished dictation, keeping both the delivered text and the untouched
 * transcript alongside outcome flags.
 */
package app.zenbelor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transcripts")
data class TranscriptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val rawText: String,
    val createdAt: Long,
    val cleanupSkipped: Boolean,
    val inserted: Boolean,
)
