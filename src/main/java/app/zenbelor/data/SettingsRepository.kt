package app.zenbelor.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** One DataStore instance per app. */
private val Context.settingsStore by preferencesDataStore(name = "zenbelor_settings")
