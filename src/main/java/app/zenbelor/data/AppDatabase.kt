package app.zenbelor.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TranscriptEntity::class, DictionaryEntity::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transcripts(): TranscriptDao
    abstract fun dictionary(): DictionaryDao

    companion object {
        /**
         * Builds a new instance on each call, so callers should create one and share it rather
         * than reopening "zenbelor.db".
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "zenbelor.db").build()
    }
}
