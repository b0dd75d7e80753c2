/*
 * Hands resetting the saved-time figure straight to the settings repository.
 */
package app.zenbelor.ui.settings

import app.zenbelor.data.SettingsRepository

suspend fun resetTimeSaved(repository: SettingsRepository) {
    repository.resetTimeSaved()
}
