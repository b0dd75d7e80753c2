package app.zenbelor.data

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.zenbelor.model.AppSettings
import app.zenbelor.model.SttProtocol
import app.zenbelor.model.WritingStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One DataStore instance per app. */
private val Context.settingsStore by preferencesDataStore(name = "zenbelor_settings")

/**
 * Settings live in DataStore (plain prefs) except the two API keys which are kept in
 * [EncryptedSharedPreferences]. If the secure store can't be initialized we degrade to a plain
 * store rather than crash.
 */
class SettingsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val store = appContext.settingsStore
    private val secrets: SharedPreferences = openSecrets(appContext)

    // SharedPreferences is not a Flow: a write there doesn't re-emit the DataStore collection
    // below. Bumping this counter on every write makes the `combine` below re-emit immediately,
    // always pairing the settings with the keys currently on disk.
    private val revision = MutableStateFlow(0)
    private val writeLock = Mutex()

    val flow: Flow<AppSettings> = combine(store.data, revision) { prefs, _ -> read(prefs) }

    /** Splits secrets out to encrypted storage and the rest to DataStore. */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // Serialize writes: concurrent edits otherwise read the same stale current value and the
        // last write wins, silently dropping changes.
        writeLock.withLock {
            // The transform sees the combined settings, API keys included, and only its normalized
            // result is persisted, so nothing un-normalized reaches either store.
            val next = transform(flow.first()).normalized()
            store.edit { it.write(next) }
            // commit() is synchronous, so the next combine() sees the new keys.
            withContext(Dispatchers.IO) {
                secrets.edit()
                    .putString(KEY_STT, next.sttApiKey)
                    .putString(KEY_CLEANUP, next.cleanupApiKey)
                    .commit()
            }
            revision.value = revision.value + 1   // → `flow` re-emits now that the keys are committed
        }
    }

    /**
     * Remembers where the recording puck was dragged so it reopens in the same spot.
     */
    suspend fun setBubblePosition(x: Int, y: Int) {
        // Both coordinates go in one edit, so a reader never sees a new x paired with an old y.
        store.edit {
            it[BUBBLE_X] = x
            it[BUBBLE_Y] = y
        }
    }

    /**
     * update() also writes this flag, from the settings it read, so it is not owned by this setter
     * alone.
     */
    suspend fun setBubbleSnoozed(snoozed: Boolean) {
        store.edit { it[BUBBLE_SNOOZED] = snoozed }
    }

    suspend fun setBubbleWanted(wanted: Boolean) {
        store.edit { it[BUBBLE_WANTED] = wanted }
    }

    val timeSaved: Flow<TimeSavedTotals> = store.data.map { prefs ->
        TimeSavedTotals(prefs[LIFETIME_WORDS] ?: 0L, prefs[LIFETIME_SPEAKING_MS] ?: 0L)
    }

    /**
     * API keys come from the secrets store, not from prefs, and read as empty when absent. A
     * bubble coordinate of -1 means no drag position has been saved yet. The bubble defaults to
     * wanted and not snoozed.
     */
    private fun read(prefs: Preferences): AppSettings {
        val d = AppSettings.defaults()
        return AppSettings(
            sttBaseUrl = prefs[STT_URL] ?: d.sttBaseUrl,
            sttApiKey = secrets.getString(KEY_STT, "") ?: "",
            sttModel = prefs[STT_MODEL] ?: d.sttModel,
            sttLanguage = prefs[STT_LANGUAGE] ?: d.sttLanguage,
            sttProtocol = protocolOf(prefs[STT_PROTOCOL]),
            cleanupEnabled = prefs[CLEANUP_ENABLED] ?: d.cleanupEnabled,
            cleanupSameCredentials = prefs[CLEANUP_SAME] ?: d.cleanupSameCredentials,
            cleanupBaseUrl = prefs[CLEANUP_URL] ?: d.cleanupBaseUrl,
            cleanupApiKey = secrets.getString(KEY_CLEANUP, "") ?: "",
            cleanupModel = prefs[CLEANUP_MODEL] ?: d.cleanupModel,
            cleanupInstructions = prefs[CLEANUP_INSTRUCTIONS] ?: d.cleanupInstructions,
            writingStyle = styleOf(prefs[STYLE]),
            bubbleX = prefs[BUBBLE_X] ?: -1,
            bubbleY = prefs[BUBBLE_Y] ?: -1,
            bubbleSnoozed = prefs[BUBBLE_SNOOZED] ?: false,
            bubbleWanted = prefs[BUBBLE_WANTED] ?: true,
        )
    }

    private fun MutablePreferences.write(s: AppSettings) {
        this[STT_URL] = s.sttBaseUrl
        this[STT_MODEL] = s.sttModel
        this[STT_LANGUAGE] = s.sttLanguage
        // Enums are stored by name, which protocolOf and styleOf match exactly.
        this[STT_PROTOCOL] = s.sttProtocol.name
        this[CLEANUP_ENABLED] = s.cleanupEnabled
        this[CLEANUP_SAME] = s.cleanupSameCredentials
        this[CLEANUP_URL] = s.cleanupBaseUrl
        this[CLEANUP_MODEL] = s.cleanupModel
        this[CLEANUP_INSTRUCTIONS] = s.cleanupInstructions
        this[STYLE] = s.writingStyle.name
        // Deliberately NOT written here: BUBBLE_X / BUBBLE_Y. They are owned exclusively by
        // setBubblePosition, so an unrelated settings edit can't clobber a saved drag position.
        this[BUBBLE_SNOOZED] = s.bubbleSnoozed
        this[BUBBLE_WANTED] = s.bubbleWanted
    }

    /**
     * A missing or unrecognized stored name falls back to GROK, so renaming an enum entry silently
     * resets saved choices.
     */
    private fun protocolOf(raw: String?) =
        SttProtocol.entries.firstOrNull { it.name == raw } ?: SttProtocol.GROK

    private fun styleOf(raw: String?) =
        WritingStyle.entries.firstOrNull { it.name == raw } ?: WritingStyle.NORMAL

    companion object {
        /**
         * These names live in the secrets file, not DataStore; changing one leaves previously
         * stored keys unread.
         */
        private const val KEY_STT = "stt_api_key"
        private const val KEY_CLEANUP = "cleanup_api_key"

        private val STT_URL = stringPreferencesKey("stt_url")
        private val STT_MODEL = stringPreferencesKey("stt_model")
        private val STT_LANGUAGE = stringPreferencesKey("stt_language")
        private val STT_PROTOCOL = stringPreferencesKey("stt_protocol")
        private val CLEANUP_ENABLED = booleanPreferencesKey("cleanup_enabled")
        private val CLEANUP_SAME = booleanPreferencesKey("cleanup_same")
        private val CLEANUP_URL = stringPreferencesKey("cleanup_url")
        private val CLEANUP_MODEL = stringPreferencesKey("cleanup_model")
        private val CLEANUP_INSTRUCTIONS = stringPreferencesKey("cleanup_instructions")
        private val STYLE = stringPreferencesKey("writing_style")
        internal val BUBBLE_X = intPreferencesKey("bubble_x")
        internal val BUBBLE_Y = intPreferencesKey("bubble_y")
        // A "snooze" flag, not a permission — see AppSettings.bubbleSnoozed.
        internal val BUBBLE_SNOOZED = booleanPreferencesKey("bubble_snoozed")
        // Product intent: whether the bubble belongs — see AppSettings.bubbleWanted.
        internal val BUBBLE_WANTED = booleanPreferencesKey("bubble_wanted")

        // Lifetime dictation totals behind [timeSaved].
        internal val LIFETIME_WORDS = longPreferencesKey("lifetime_words")
        internal val LIFETIME_SPEAKING_MS = longPreferencesKey("lifetime_speaking_ms")

        /**
         * The fallback uses a different file name, so the plain file and the encrypted file never
         * share contents.
         */
        private fun openSecrets(ctx: Context): SharedPreferences = try {
            val master = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "zenbelor_secrets",
                master,
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            // Reached only if the Keystore-backed scheme can't initialize; keys are then
            // stored in a plain file.
            ctx.getSharedPreferences("zenbelor_secrets_plain", Context.MODE_PRIVATE)
        }
    }

    /**
     * Folds one finished dictation's measured facts into the lifetime totals.
     */
    suspend fun addDictationStats(words: Int, speakingMs: Long) {
        // A dictation with no words is ignored entirely, so its speaking time is not counted
        // either.
        if (words <= 0) return
        store.edit {
            // Read and add happen inside one edit, so concurrent calls each see the previous total
            // and no increment is lost.
            it[LIFETIME_WORDS] = (it[LIFETIME_WORDS] ?: 0L) + words
            // Negative durations count as zero, so this call never lowers the speaking total.
            it[LIFETIME_SPEAKING_MS] = (it[LIFETIME_SPEAKING_MS] ?: 0L) + speakingMs.coerceAtLeast(0L)
        }
    }

    /**
     * Clears both API keys and every preference, so [flow] reads the defaults again. The lifetime
     * totals are not preferences and stay; [resetTimeSaved] zeroes them.
     */
    suspend fun reset() {
        writeLock.withLock {
            store.edit {
                val words = it[LIFETIME_WORDS]
                val speakingMs = it[LIFETIME_SPEAKING_MS]
                it.clear()
                if (words != null) it[LIFETIME_WORDS] = words
                if (speakingMs != null) it[LIFETIME_SPEAKING_MS] = speakingMs
            }
            withContext(Dispatchers.IO) { secrets.edit().clear().commit() }
            revision.value = revision.value + 1
        }
    }

    /** Zeroes the lifetime totals. */
    suspend fun resetTimeSaved() {
        // Only the two totals change; every other setting stays as it was.
        store.edit {
            it[LIFETIME_WORDS] = 0L
            it[LIFETIME_SPEAKING_MS] = 0L
        }
    }
}
