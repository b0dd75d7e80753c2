/*
 * Shows the settings form: on first composition the stored settings are read once into a local
 * draft, and nothing is drawn until that read finishes. Every field edits only the draft, except
 * three controls (the cleanup switch, the writing style and the shared-credentials switch), which
 * also write their one value to the repository at once. The Save button hands the whole draft to
 * saveDraft, which keeps the stored bubble fields and reloads the draft from storage. Reset clears
 * storage and reloads the draft the same way. The draft, the reveal flags, the test result and the
 * reset flag are remembered state that the click callbacks share.
 */
package app.zenbelor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.zenbelor.container
import app.zenbelor.data.SettingsRepository
import app.zenbelor.model.AppSettings
import app.zenbelor.model.SttProtocol
import app.zenbelor.model.WritingStyle
import app.zenbelor.ui.BubbleControls
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Edits a local draft of the settings; toggles and pickers that persist immediately also write
 * through to the repository, the rest is stored by the save button.
 */
@Composable
fun SettingsScreen(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    // Both the repository and the tester come from the container reachable through the current
    // context; the remembered coroutine scope runs their suspend calls from click handlers.
    val repository = context.container.settings
    val tester = context.container.tester
    val scope = rememberCoroutineScope()

    // The defaults are only a placeholder; the effect below overwrites them with the stored values
    // before the form is first drawn.
    val draft = remember { mutableStateOf(AppSettings.defaults()) }
    // Keeps the form hidden until the stored values arrive, so the fields never show the
    // placeholder defaults.
    val loaded = remember { mutableStateOf(false) }
    // Reveal flags are kept per field and outside the draft, so they are never stored.
    val revealSttKey = remember { mutableStateOf(false) }
    val revealCleanupKey = remember { mutableStateOf(false) }
    // Empty means there is no result to show; any other text is printed below the buttons.
    val testResult = remember { mutableStateOf("") }
    // True while the reset confirmation dialog is open.
    val confirmReset = remember { mutableStateOf(false) }

    // Keyed on Unit, so the stored settings are read once each time the screen enters composition;
    // first() takes the current value and stops collecting, so later repository changes do not
    // overwrite edits in progress.
    LaunchedEffect(Unit) {
        draft.value = repository.flow.first()
        loaded.value = true
    }
    // Returns before any layout, which leaves the screen blank while loading.
    if (!loaded.value) return

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionLabel("Bubble")
        // The bubble section takes no draft value or callback, so bubbleWanted and bubbleSnoozed
        // in the draft are never changed by this form.
        BubbleControls(Modifier, false)

        SectionLabel("Transcription")
        // This picker and the text fields below only replace the draft with a copy; nothing
        // reaches storage until Save.
        ProtocolPicker(
            selected = draft.value.sttProtocol,
            onSelect = { draft.value = draft.value.copy(sttProtocol = it) },
        )
        OutlinedTextField(
            value = draft.value.sttBaseUrl,
            onValueChange = { draft.value = draft.value.copy(sttBaseUrl = it) },
            label = { Text("API Base URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        SecretField(
            value = draft.value.sttApiKey,
            onValueChange = { draft.value = draft.value.copy(sttApiKey = it) },
            label = "API key",
            revealed = revealSttKey.value,
            onToggle = { revealSttKey.value = !revealSttKey.value },
        )
        OutlinedTextField(
            value = draft.value.sttModel,
            onValueChange = { draft.value = draft.value.copy(sttModel = it) },
            label = { Text("Model") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = draft.value.sttLanguage,
            onValueChange = { draft.value = draft.value.copy(sttLanguage = it) },
            label = { Text("Language (e.g. en)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        SectionLabel("Cleanup")
        OutlinedTextField(
            value = draft.value.cleanupInstructions,
            onValueChange = { draft.value = draft.value.copy(cleanupInstructions = it) },
            label = { Text("Cleanup instructions") },
            placeholder = { Text("Optional extra instructions") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        // Updates the draft for display and also writes just this one field into the stored
        // settings, so the switch persists without Save while other unsaved edits stay in the
        // draft.
        ToggleRow("Clean up the transcript", draft.value.cleanupEnabled) {
            draft.value = draft.value.copy(cleanupEnabled = it)
            scope.launch { repository.update { current -> current.copy(cleanupEnabled = it) } }
        }

        Text("Writing style", style = MaterialTheme.typography.bodyLarge)
        // Uses the same immediate write-through as the cleanup switch, limited to writingStyle.
        StylePicker(
            selected = draft.value.writingStyle,
            onSelect = {
                draft.value = draft.value.copy(writingStyle = it)
                scope.launch { repository.update { current -> current.copy(writingStyle = it) } }
            },
        )
        ToggleRow(
            "Use the same API key and base URL",
            draft.value.cleanupSameCredentials,
        ) {
            draft.value = draft.value.copy(cleanupSameCredentials = it)
            scope.launch { repository.update { current -> current.copy(cleanupSameCredentials = it) } }
        }
        // While the switch is on, the separate cleanup URL and key fields are hidden, but their
        // draft values are kept and are still stored by Save.
        if (!draft.value.cleanupSameCredentials) {
            OutlinedTextField(
                value = draft.value.cleanupBaseUrl,
                onValueChange = { draft.value = draft.value.copy(cleanupBaseUrl = it) },
                label = { Text("Cleanup API Base URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            SecretField(
                value = draft.value.cleanupApiKey,
                onValueChange = { draft.value = draft.value.copy(cleanupApiKey = it) },
                label = "Cleanup API key",
                revealed = revealCleanupKey.value,
                onToggle = { revealCleanupKey.value = !revealCleanupKey.value },
            )
        }
        OutlinedTextField(
            value = draft.value.cleanupModel,
            onValueChange = { draft.value = draft.value.copy(cleanupModel = it) },
            label = { Text("Cleanup model") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // The message is sent only after saveDraft has stored and reloaded the draft, so it
        // follows a finished write.
        Button(
            onClick = {
                scope.launch {
                    saveDraft(repository, draft)
                    onMessage("Settings saved")
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }

        // The test button appears only while separate cleanup credentials are in use; the helper
        // it calls also receives the draft and the result state to fill in.
        if (!draft.value.cleanupSameCredentials) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        saveDraftAndTestConnection(tester, repository, draft, testResult)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Test connection") }
        }
        // Nothing is shown while the result is empty; any text other than exactly Connected is
        // drawn in the error colour.
        if (testResult.value.isNotEmpty()) {
            Text(
                text = testResult.value,
                color =
                    if (testResult.value == "Connected") {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
            )
        }

        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        // This button only opens the dialog; nothing is reset until the reset is confirmed.
        OutlinedButton(
            onClick = { confirmReset.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Reset to defaults") }
    }

    // Confirming closes the dialog at once, then resets storage and replaces the draft, which
    // drops any unsaved edits.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("Reset all settings?") },
            text = { Text("This clears every API key and preference. The bubble returns to its default state.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset.value = false
                        scope.launch {
                            // The reset finishes before the read below, so first() returns the
                            // cleared values.
                            repository.reset()
                            // The screen shows the defaults now, not the draft it read on opening.
                            draft.value = repository.flow.first()
                        }
                    },
                ) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset.value = false }) { Text("Cancel") }
            },
        )
    }
}

/** Stores [draft] and reads back what was stored into it. */
suspend fun saveDraft(repository: SettingsRepository, draft: MutableState<AppSettings>) {
    // Keep the stored bubble state rather than the draft's copy of it.
    repository.update { current ->
        draft.value.copy(
            bubbleWanted = current.bubbleWanted,
            bubbleSnoozed = current.bubbleSnoozed,
        )
    }
    // Reading back after the update makes the draft equal to the stored settings, bubble fields
    // included; for example, if storage held bubbleSnoozed true and the draft held false, the
    // draft now holds true.
    draft.value = repository.flow.first()
}

/**
 * A section heading whose top padding adds to the column's 12 dp spacing.
 */
@Composable
private fun SectionLabel(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
private fun ProtocolPicker(
    selected: SttProtocol,
    onSelect: (SttProtocol) -> Unit,
) {
    // Buttons follow the enum's declaration order; GROK is labelled Grok and every other entry is
    // labelled OpenAI.
    val protocols = SttProtocol.entries
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // itemShape receives the index and the total count so the first and last buttons get the
        // outer rounded corners.
        protocols.forEachIndexed { index, protocol ->
            SegmentedButton(
                selected = selected == protocol,
                onClick = { onSelect(protocol) },
                shape = SegmentedButtonDefaults.itemShape(index, protocols.size),
            ) { Text(if (protocol == SttProtocol.GROK) "Grok" else "OpenAI") }
        }
    }
}

@Composable
private fun StylePicker(
    selected: WritingStyle,
    onSelect: (WritingStyle) -> Unit,
) {
    // The list fixes the order Formal, Normal, Informal regardless of enum order; the when below
    // has no else branch, so it compiles only while these cases cover every value.
    val styles = listOf(WritingStyle.FORMAL, WritingStyle.NORMAL, WritingStyle.INFORMAL)
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        styles.forEachIndexed { index, style ->
            SegmentedButton(
                selected = selected == style,
                onClick = { onSelect(style) },
                shape = SegmentedButtonDefaults.itemShape(index, styles.size),
            ) {
                Text(
                    when (style) {
                        WritingStyle.FORMAL -> "Formal"
                        WritingStyle.NORMAL -> "Normal"
                        WritingStyle.INFORMAL -> "Informal"
                    },
                )
            }
        }
    }
}

@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The label takes the remaining width through its weight, which pushes the switch to the end
    // of the row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    revealed: Boolean,
    onToggle: () -> Unit,
) {
    // The value is masked unless revealed is true; the password keyboard type applies in both
    // states.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        // A text button switches between masked and plain text.
        trailingIcon = {
            TextButton(onClick = onToggle) { Text(if (revealed) "Hide" else "Show") }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
