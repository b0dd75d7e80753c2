/*
 * Runs DictionaryDao's queries on the shared database, turning DictionaryEntity values into bound
 * statement parameters and turning result rows back into entities. Writes go through
 * performSuspending with a transaction, and reads go through it read-only. observe instead builds
 * a flow through createFlow that re-runs the query whenever the dictionary table is invalidated.
 * Each method prepares a statement and closes it in finally, even when reading a column throws.
 */
package app.zenbelor.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DictionaryDao_Impl(
  __db: RoomDatabase,
) : DictionaryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDictionaryEntity: EntityInsertAdapter<DictionaryEntity>

  private val __updateAdapterOfDictionaryEntity: EntityDeleteOrUpdateAdapter<DictionaryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDictionaryEntity = object : EntityInsertAdapter<DictionaryEntity>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next id. For example,
      // DictionaryEntity(spelling = "x", heardAs = "y") is stored under a new id, and insert
      // returns that id. A nonzero id is written as given, and an existing id makes OR ABORT
      // throw.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `dictionary` (`id`,`spelling`,`heardAs`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DictionaryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.spelling)
        statement.bindText(3, entity.heardAs)
      }
    }
    this.__updateAdapterOfDictionaryEntity = object : EntityDeleteOrUpdateAdapter<DictionaryEntity>() {
      // Parameters 1 and 4 are both entity.id, so the row keeps its key. An entity whose id
      // matches no row changes nothing and throws nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `dictionary` SET `id` = ?,`spelling` = ?,`heardAs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DictionaryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.spelling)
        statement.bindText(3, entity.heardAs)
        statement.bindLong(4, entity.id)
      }
    }
  }

  /**
   * false, true is a write run inside a transaction. The id comes from insertAndReturnId.
   */
  public override suspend fun insert(item: DictionaryEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDictionaryEntity.insertAndReturnId(_connection, item)
  }

  /**
   * handle returns the number of rows changed, and that number is discarded here, so a missed
   * update goes unnoticed.
   */
  public override suspend fun update(item: DictionaryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDictionaryEntity.handle(_connection, item)
  }

  public override fun observe(): Flow<List<DictionaryEntity>> {
    val _sql: String = "SELECT * FROM dictionary ORDER BY spelling COLLATE NOCASE ASC"
    // The array names the tables whose invalidation re-runs this block. Any insert, update or
    // delete on dictionary produces a fresh list.
    return createFlow(__db, false, arrayOf("dictionary")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow throws if the result set lacks the column, for example after a
        // schema change that onValidateSchema would also reject.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfHeardAs: Int = getColumnIndexOrThrow(_stmt, "heardAs")
        val _result: MutableList<DictionaryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DictionaryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpHeardAs: String
          _tmpHeardAs = _stmt.getText(_columnIndexOfHeardAs)
          _item = DictionaryEntity(_tmpId,_tmpSpelling,_tmpHeardAs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<DictionaryEntity> {
    val _sql: String = "SELECT * FROM dictionary ORDER BY spelling COLLATE NOCASE ASC"
    // true, false is a read-only run with no transaction. The statement and row mapping are the
    // same as in observe.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfHeardAs: Int = getColumnIndexOrThrow(_stmt, "heardAs")
        val _result: MutableList<DictionaryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DictionaryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpHeardAs: String
          _tmpHeardAs = _stmt.getText(_columnIndexOfHeardAs)
          _item = DictionaryEntity(_tmpId,_tmpSpelling,_tmpHeardAs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM dictionary"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the else branch returning 0 is only a fallback. An
        // empty table gives a count of 0 through the first branch.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM dictionary WHERE id = ?"
    // One step() executes the DELETE. An id with no matching row affects nothing and does not
    // fail.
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
