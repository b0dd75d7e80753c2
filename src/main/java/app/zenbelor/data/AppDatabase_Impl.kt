/*
 * Backs AppDatabase with SQLite: it creates the transcripts and dictionary tables, checks that the
 * live schema still matches the expected columns, and hands out one DAO of each kind. Schema work
 * goes through the open delegate, which Room calls when it opens the file. The invalidation
 * tracker is registered on both table names, and that is what lets DictionaryDao_Impl.observe
 * re-run its query after a write. Both DAOs receive this instance and run all their statements
 * through it.
 */
package app.zenbelor.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

public class AppDatabase_Impl : AppDatabase() {
  /**
   * The lazy delegate builds the DAO on the first call to transcripts() and returns that same
   * object on every later call. There is one DAO per database instance.
   */
  private val _transcriptDao: Lazy<TranscriptDao> = lazy {
    TranscriptDao_Impl(this)
  }

  private val _dictionaryDao: Lazy<DictionaryDao> = lazy {
    DictionaryDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The 1 matches the version on @Database. The first hash string is the same one
    // createAllTables writes into room_master_table, so the stored value and this delegate agree
    // for a file created here.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "60b1ed08c674f1b3800d6bc850e7380d", "a41249629536256f0997e60c2b2b0735") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS makes a repeat run harmless. AUTOINCREMENT means SQLite never reuses an id
        // from a deleted row, so an old transcript id can't come back as a new row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `rawText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `cleanupSkipped` INTEGER NOT NULL, `inserted` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dictionary` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `spelling` TEXT NOT NULL, `heardAs` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60b1ed08c674f1b3800d6bc850e7380d')")
      }

      // Drops only the two entity tables. The room_master_table bookkeeping table is left in
      // place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
        connection.execSQL("DROP TABLE IF EXISTS `dictionary`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection. Without it, flows built with createFlow would
        // not see writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step. The list of migrations this database supplies is empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with the one read from the
      // file. The transcripts table is checked first, so if both tables differ, only the
      // transcripts mismatch is reported. In each Column, true means NOT NULL, and 1 marks id as
      // the first and only primary-key column, while 0 means the column is not part of the key.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTranscripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTranscripts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("rawText", TableInfo.Column("rawText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("cleanupSkipped", TableInfo.Column("cleanupSkipped", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("inserted", TableInfo.Column("inserted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranscripts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTranscripts: TableInfo = TableInfo("transcripts", _columnsTranscripts, _foreignKeysTranscripts, _indicesTranscripts)
        val _existingTranscripts: TableInfo = TableInfo.read(connection, "transcripts")
        // On a mismatch, returns a failure whose message prints the expected shape followed by the
        // found shape, so the differing column can be read off directly.
        if (!_infoTranscripts.equals(_existingTranscripts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transcripts(app.zenbelor.data.TranscriptEntity).
              | Expected:
              |""".trimMargin() + _infoTranscripts + """
              |
              | Found:
              |""".trimMargin() + _existingTranscripts)
        }
        val _columnsDictionary: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDictionary.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDictionary.put("spelling", TableInfo.Column("spelling", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDictionary.put("heardAs", TableInfo.Column("heardAs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDictionary: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDictionary: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDictionary: TableInfo = TableInfo("dictionary", _columnsDictionary, _foreignKeysDictionary, _indicesDictionary)
        val _existingDictionary: TableInfo = TableInfo.read(connection, "dictionary")
        if (!_infoDictionary.equals(_existingDictionary)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dictionary(app.zenbelor.data.DictionaryEntity).
              | Expected:
              |""".trimMargin() + _infoDictionary + """
              |
              | Found:
              |""".trimMargin() + _existingDictionary)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no FTS shadow tables or views, so both maps stay empty. Only the two named tables
    // are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transcripts", "dictionary")
  }

  public override fun clearAllTables() {
    // Deletes every row from both tables. The false fits the empty foreign-key sets checked in
    // onValidateSchema.
    super.performClear(false, "transcripts", "dictionary")
  }

  /**
   * Maps each DAO type to the converter classes it needs. DictionaryDao_Impl reports an empty
   * list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TranscriptDao::class, TranscriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DictionaryDao::class, DictionaryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both the auto-migration spec set and the migration list below are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun transcripts(): TranscriptDao = _transcriptDao.value

  public override fun dictionary(): DictionaryDao = _dictionaryDao.value
}
