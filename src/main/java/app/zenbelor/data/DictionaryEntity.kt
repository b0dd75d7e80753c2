package app.zenbelor.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.zenbelor.logic.DictionaryTerms
import app.zenbelor.model.Term

/**
 * `spelling` is what to produce; `heardAs` holds the ways it tends to be misheard, parsed by
 * [app.zenbelor.logic.DictionaryTerms].
 */
@Entity(tableName = "dictionary")
data class DictionaryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val spelling: String,
    val heardAs: String,
) {
    /**
     * heardAs is parsed from its stored string on every call, so the result reflects the current
     * text.
     */
    fun toTerm() = Term(spelling = spelling, heardAs = DictionaryTerms.parseHeardAs(heardAs))
}
