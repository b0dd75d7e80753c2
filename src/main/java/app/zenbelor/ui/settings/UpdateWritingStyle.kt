/*
 * Stores the chosen writing style by copying the current settings with only the style field
 * replaced.
 */
package app.zenbelor.ui.settings

import app.zenbelor.data.SettingsRepository
import app.zenbelor.model.WritingStyle

suspend fun updateWritingStyle(repository: SettingsRepository, style: WritingStyle) {
    repository.update { it.copy(writingStyle = style) }
}
