/*
 * Stores whether cleanup shares credentials by copying the current settings with only that flag
 * replaced.
 */
package app.zenbelor.ui.settings

import app.zenbelor.data.SettingsRepository

suspend fun updateSameCredentials(repository: SettingsRepository, same: Boolean) {
    repository.update { it.copy(cleanupSameCredentials = same) }
}
