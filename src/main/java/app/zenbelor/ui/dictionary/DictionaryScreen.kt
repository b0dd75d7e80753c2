/*
 * Shows the personal dictionary as a list that follows the dictionary DAO live, with one dialog
 * editor for adding, editing or deleting an entry. The editor's fields live in an EditorState held
 * in composition state, and null means the dialog is closed. Suggest runs suggest() on the
 * screen's coroutine scope and applies the outcome only if the editor is still exactly as it was
 * when the request began. Saves and deletes are launched without waiting; the list then updates
 * through the observe flow.
 */
package app.zenbelor.ui.dictionary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.zenbelor.AppContainer
import app.zenbelor.container
import app.zenbelor.data.DictionaryEntity
import app.zenbelor.logic.HeardAsSuggestions
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The entry open in the editor: its id (null for a new one), spelling and heard-as text. */
private data class EditorState(
    val id: Long?,
    val spelling: String,
    val heardAs: String,
)

/** What a tap on Suggest came back with. */
private sealed interface SuggestOutcome {
    /**
     * Holds the heard-as text already merged with the reply, ready to replace the field.
     */
    data class Ready(val heardAs: String) : SuggestOutcome

    /**
     * Returned before any request when no usable cleanup API key is set.
     */
    data object MissingKey : SuggestOutcome

    /**
     * Stands for any exception from the request or the merge other than cancellation.
     */
    data object Failed : SuggestOutcome
}

/**
 * The personal dictionary: each spelling with what it tends to be heard as; a tap edits an entry
 * and the add button opens the same editor for a new one.
 */
@Composable
fun DictionaryScreen() {
    val context = LocalContext.current
    val dao = context.container.database.dictionary()
    // Starts empty, so until the first query returns only the description and the add button show.
    val entries by dao.observe().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Null while no editor is open.
    var editor by remember { mutableStateOf<EditorState?>(null) }
    // Result of the last suggest in the open editor, shown under its fields.
    var notice by remember { mutableStateOf<String?>(null) }

    // Every opening also clears a notice left over from an earlier editor.
    fun open(state: EditorState) {
        editor = state
        notice = null
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The description is the first lazy item, so it scrolls with the entries.
            item(content = DictionaryScreenParts.addDescriptionText)
            // Keying by id keeps each card's identity when entries are added or removed.
            items(entries, key = { it.id }) { entry ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { open(EditorState(entry.id, entry.spelling, entry.heardAs)) },
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(entry.spelling, style = MaterialTheme.typography.titleMedium)
                        if (entry.heardAs.isNotBlank()) {
                            Text(
                                "Heard as: ${entry.heardAs}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        // A new entry starts with a null id, which later chooses insert over update and hides
        // Delete.
        FloatingActionButton(
            onClick = { open(EditorState(null, "", "")) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            content = DictionaryScreenParts.addIcon,
        )
    }

    // Ends the composable early when no editor is open, so the dialog exists only while editor is
    // non-null.
    val state = editor ?: return
    AlertDialog(
        onDismissRequest = { editor = null },
        title = DictionaryScreenParts.wordTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.spelling,
                    onValueChange = { editor = state.copy(spelling = it) },
                    label = { Text("Spelling") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = state.heardAs,
                    onValueChange = { editor = state.copy(heardAs = it) },
                    label = { Text("Heard as (comma separated)") },
                )
                // Disabled for a blank spelling, so no request is made with an empty word.
                TextButton(
                    enabled = state.spelling.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Suspends while the dialog stays usable; leaving the screen cancels
                            // the scope and this coroutine with it.
                            val outcome = suggest(context.container, state)
                            // A reply that arrives after the editor changed or closed is dropped.
                            if (editor != state) return@launch
                            // The comparison uses data-class equality. For example, typing one
                            // letter during the request makes editor differ from state, so the
                            // reply is dropped.
                            notice = null
                            when (outcome) {
                                is SuggestOutcome.Ready -> editor = state.copy(heardAs = outcome.heardAs)
                                SuggestOutcome.MissingKey -> notice = "Add your API key in Settings."
                                SuggestOutcome.Failed -> notice = "Couldn't get suggestions."
                            }
                        }
                    },
                ) {
                    Text("Suggest")
                }
                notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = state.spelling.isNotBlank(),
                onClick = {
                    val entity = DictionaryEntity(
                        id = state.id ?: 0,
                        spelling = state.spelling.trim(),
                        heardAs = state.heardAs.trim(),
                    )
                    scope.launch { if (state.id == null) dao.insert(entity) else dao.update(entity) }
                    editor = null
                },
                content = DictionaryScreenParts.saveButtonText,
            )
        },
        dismissButton = {
            if (state.id != null) {
                // Shown only for a saved entry; the dialog closes at once and the delete runs
                // afterwards.
                TextButton(
                    onClick = {
                        scope.launch { dao.delete(state.id) }
                        editor = null
                    },
                ) {
                    Text("Delete")
                }
            }
            TextButton(onClick = { editor = null }, content = DictionaryScreenParts.cancelButtonText)
        },
    )
}

/** Asks the cleanup model for mishearings of the editor's spelling, merged into its heard-as text. */
private suspend fun suggest(container: AppContainer, state: EditorState): SuggestOutcome {
    // Takes only the current settings value, not later changes.
    val settings = container.settings.flow.first()
    // A blank effective key stops here without any network call.
    if (settings.effectiveCleanupApiKey.isBlank()) return SuggestOutcome.MissingKey
    return try {
        // The request gets the trimmed spelling, while the merge gets the untrimmed one.
        val reply = container.cleanup.suggestMishearings(state.spelling.trim(), settings)
        SuggestOutcome.Ready(HeardAsSuggestions.merge(state.heardAs, reply, state.spelling))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of reporting Failed.
        throw e
    } catch (e: Exception) {
        SuggestOutcome.Failed
    }
}
