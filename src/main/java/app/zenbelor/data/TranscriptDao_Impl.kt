/*
 * Implements TranscriptDao over Room's connection API. It has three operations: insert through an
 * insert adapter built once, a Flow of every transcript newest first that runs its query again
 * whenever the transcripts table changes, and delete by id. Each query statement is prepared for
 * its call and closed in a finally block, even when reading throws. Booleans are stored as the
 * integers 1 and 0, and any non-zero value reads back as true.
 */
package app.zenbelor.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TranscriptDao_Impl(
  __db: RoomDatabase,
) : TranscriptDao {
  /**
   * The one database that the insert, observe and delete operations all run against.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert call.
   */
  private val __insertAdapterOfTranscriptEntity: EntityInsertAdapter<TranscriptEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTranscriptEntity = object : EntityInsertAdapter<TranscriptEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `transcripts` (`id`,`text`,`rawText`,`createdAt`,`cleanupSkipped`,`inserted`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Indices 1 to 6 follow the column order in createQuery. For example, an entity with id 0
      // and inserted true binds 0 at 1, which nullif turns into a new id, and binds 1 at 6.
      protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.rawText)
        statement.bindLong(4, entity.createdAt)
        val _tmp: Int = if (entity.cleanupSkipped) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.inserted) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
      }
    }
  }

  /**
   * Runs as a writable transaction: the false means not read-only, and the true means in a
   * transaction. Because of OR ABORT, an id that already exists makes the insert throw and leaves
   * the table unchanged.
   */
  public override suspend fun insert(item: TranscriptEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTranscriptEntity.insert(_connection, item)
  }

  public override fun observe(): Flow<List<TranscriptEntity>> {
    val _sql: String = "SELECT * FROM transcripts ORDER BY createdAt DESC"
    // Re-runs the query whenever the transcripts table changes.
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name before the rows are stepped, so the column order of SELECT
        // * does not matter; a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCleanupSkipped: Int = getColumnIndexOrThrow(_stmt, "cleanupSkipped")
        val _columnIndexOfInserted: Int = getColumnIndexOrThrow(_stmt, "inserted")
        val _result: MutableList<TranscriptEntity> = mutableListOf()
        // step() returns false after the last row, so an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: TranscriptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCleanupSkipped: Boolean
          val _tmp: Int
          // The stored 0 or 1 is read as a Long and narrowed. For example, 1 becomes true and 0
          // becomes false.
          _tmp = _stmt.getLong(_columnIndexOfCleanupSkipped).toInt()
          _tmpCleanupSkipped = _tmp != 0
          val _tmpInserted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInserted).toInt()
          _tmpInserted = _tmp_1 != 0
          _item = TranscriptEntity(_tmpId,_tmpText,_tmpRawText,_tmpCreatedAt,_tmpCleanupSkipped,_tmpInserted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id that matches no row deletes nothing and raises no error.
   */
  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM transcripts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty because every column maps straight to a Long, String or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
