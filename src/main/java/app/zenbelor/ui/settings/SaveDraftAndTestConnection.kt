/*
 * Saves the settings draft, then tests the cleanup connection using the draft's base URL and API
 * key, and writes the tester's string into observable state.
 */
package app.zenbelor.ui.settings

import androidx.compose.runtime.MutableState

import app.zenbelor.api.ConnectionTester
import app.zenbelor.data.SettingsRepository
import app.zenbelor.model.AppSettings

suspend fun saveDraftAndTestConnection(
    tester: ConnectionTester,
    repository: SettingsRepository,
    draft: MutableState<AppSettings>,
    testResult: MutableState<String>
) {
    saveDraft(repository, draft)
    // The draft's values are read only after saveDraft has finished.
    val result = tester.test(draft.value.cleanupBaseUrl, draft.value.cleanupApiKey)
    testResult.value = result
}
