/*
 * Reads and edits dictionary rows. observe and all run the same case-insensitive query by
 * spelling: observe re-emits after each change to the table, while all returns a single snapshot.
 */
package app.zenbelor.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DictionaryDao {
    @Insert
    suspend fun insert(item: DictionaryEntity): Long

    @Update
    suspend fun update(item: DictionaryEntity)

    @Query("SELECT * FROM dictionary ORDER BY spelling COLLATE NOCASE ASC")
    fun observe(): Flow<List<DictionaryEntity>>

    @Query("SELECT * FROM dictionary ORDER BY spelling COLLATE NOCASE ASC")
    suspend fun all(): List<DictionaryEntity>

    @Query("SELECT COUNT(*) FROM dictionary")
    suspend fun count(): Int

    @Query("DELETE FROM dictionary WHERE id = :id")
    suspend fun delete(id: Long)
}
