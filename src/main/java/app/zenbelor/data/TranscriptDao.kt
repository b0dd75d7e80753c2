/*
 * Inserts transcripts, streams them newest first by createdAt, and deletes one by id; an unknown
 * id deletes nothing.
 */
package app.zenbelor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptDao {
    @Insert
    suspend fun insert(item: TranscriptEntity)

    @Query("SELECT * FROM transcripts ORDER BY createdAt DESC")
    fun observe(): Flow<List<TranscriptEntity>>

    @Query("DELETE FROM transcripts WHERE id = :id")
    suspend fun delete(id: Long)
}
