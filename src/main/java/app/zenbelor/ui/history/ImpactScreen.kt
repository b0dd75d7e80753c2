/*
 * Shows the lifetime dictation totals from the settings repository as label and value rows, and
 * offers a reset. Each value is formatted by TimeSaved. The rows come from collecting the
 * repository's timeSaved flow, so every emit recomposes them, including the emit after a reset.
 * The reset runs resetTimeSaved in a coroutine scope tied to this composition.
 */
package app.zenbelor.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.zenbelor.container
import app.zenbelor.data.TimeSavedTotals
import app.zenbelor.logic.TimeSaved
import app.zenbelor.ui.settings.resetTimeSaved
import kotlinx.coroutines.launch

/**
 * The lifetime totals behind the minutes-saved card: words, speaking time, the typing time they
 * replace and the minutes saved, with a reset of the totals; [onBack] returns to History.
 */
@Composable
fun ImpactScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val repository = context.container.settings
    // Totals show as zero until the settings flow emits, like the card on History.
    val totals by repository.timeSaved.collectAsState(initial = TimeSavedTotals(0, 0L))
    // The scope is remembered, so the same one survives recomposition. It is cancelled when the
    // screen leaves composition, which also cancels an unfinished reset.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack, content = ImpactScreenLabels.backLabel)
        Text("Your impact", style = MaterialTheme.typography.headlineSmall)
        TotalRow("Words dictated", totals.words.toString())
        // Dividing by a Double keeps fractions: 120_000 ms gives 2.0, which ScreensTest expects to
        // read "2.0 min".
        TotalRow("Speaking time", TimeSaved.formatMinutes(totals.speakingMs / 60_000.0))
        TotalRow("Typing time", TimeSaved.formatMinutes(TimeSaved.typingMinutes(totals.words)))
        // This is typing minutes less speaking minutes, and LogicTest shows it never drops below
        // zero. For example, 400 words and 120_000 ms give 10 − 2 = 8.
        TotalRow("Minutes saved", TimeSaved.formatMinutes(TimeSaved.minutes(totals.words, totals.speakingMs)))
        // toInt drops any fraction, so the rate reads as a whole number.
        Text(
            "Typing is counted at ${TimeSaved.TYPING_WPM.toInt()} words per minute.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = { scope.launch { resetTimeSaved(repository) } }) {
            Text("Reset totals")
        }
    }
}

@Composable
private fun TotalRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The weight gives the label all the spare width, which pushes the value to the end of the
        // row.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}
