/*
 * Holds fixed composable lambdas for the dictionary screen's add icon, helper text, word label and
 * button labels; each is a val on an object, so every use gets the same lambda instance.
 */
package app.zenbelor.ui.dictionary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless composable lambdas used by the dictionary screen.
 */
object DictionaryScreenParts {
    /**
     * The content description is what screen readers announce, since this icon has no visible
     * text.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Add word",
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
     */
    internal val addDescriptionText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Add names or terms you want spelled correctly.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val wordTitle: @Composable () -> Unit = {
        Text("Word")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
