/*
 * Stores the cleanup on/off flag by copying the current settings with only that field changed.
 */
package app.zenbelor.ui.settings

import app.zenbelor.data.SettingsRepository

suspend fun updateCleanupEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.update { it.copy(cleanupEnabled = enabled) }
}
