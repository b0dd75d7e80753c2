package app.zenbelor.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button content lambdas for the impact screen.
 */
internal object ImpactScreenLabels {
    /**
     * The RowScope receiver lets this be passed as a button's content slot.
     */
    val backLabel: @Composable (RowScope.() -> Unit) =
        {
            Text("Back")
        }
}
