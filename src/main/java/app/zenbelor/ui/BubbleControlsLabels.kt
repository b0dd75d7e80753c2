/*
 * Holds fixed English Compose text snippets for permission-setup controls. The RowScope-receiver
 * labels fit RowScope content slots such as Material button content, while the plain lambdas fit
 * any composable slot.
 */
package app.zenbelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val helpButtonLabel: @Composable RowScope.() -> Unit = { Text("Need help?") }

internal val openAppInfoLabel: @Composable RowScope.() -> Unit = { Text("Open app info") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }

/**
 * Same wording as the help button label, but with no RowScope receiver, so it works outside a row.
 */
internal val helpText: @Composable () -> Unit = { Text("Need help?") }

/**
 * The four steps are joined with newlines into one Text, so they render and wrap as a single
 * block.
 */
internal val instructionsText: @Composable () -> Unit = {
    Text(
        "1. Open app info. Tap the menu, then Allow restricted settings. Confirm with your screen lock.\n" +
            "2. Allow Display over other apps and Accessibility.\n" +
            "3. Accessibility types into the field. If overlay stays off, Accessibility can still show the bubble.\n" +
            "4. Android 17 can block Accessibility for apps that are not a verified tool. History still keeps the text.",
    )
}

internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Allow") }
