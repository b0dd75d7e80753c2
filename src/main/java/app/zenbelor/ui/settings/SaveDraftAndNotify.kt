/*
 * Saves the editable settings draft, then sends a fixed confirmation string to the caller's
 * callback.
 */
package app.zenbelor.ui.settings

import androidx.compose.runtime.MutableState

import app.zenbelor.data.SettingsRepository
import app.zenbelor.model.AppSettings

suspend fun saveDraftAndNotify(
    repository: SettingsRepository,
    draft: MutableState<AppSettings>,
    onMessage: (String) -> Unit
) {
    saveDraft(repository, draft)
    // Runs only once saveDraft returns normally, so a thrown failure sends no message.
    onMessage("Saved")
}
