/*
 * Holds item content for a lazy list as LazyItemScope extension lambdas that fit
 * LazyListScope.item, kept as object vals so each is built once.
 */
package app.zenbelor.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zenbelor.ui.BubbleControls

/**
 * Shared item content lambdas for the history screen's lazy list.
 */
internal object HistoryListItems {
    /**
     * Shows BubbleControls with no padding of its own.
     */
    val bubbleControlsItem: @Composable (LazyItemScope.() -> Unit) =
        {
            BubbleControls()
        }

    /**
     * Heading with 4 dp top padding only, themed from MaterialTheme.
     */
    val transcriptionsTitleItem: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                "Transcriptions",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
            )
        }

    /**
     * Placeholder in the heading's muted colour but larger bodyLarge type, without padding.
     */
    val emptyHistoryItem: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                "No dictations yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
}
