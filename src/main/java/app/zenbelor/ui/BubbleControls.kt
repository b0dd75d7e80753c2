/*
 * Renders a setup card of permission rows and a switch that saves whether the user wants the
 * bubble, then starts or stops the bubble service to match. Permission requests are chained
 * through two result launchers: the microphone request continues to the notifications request, and
 * the notifications request starts the service once a fresh permission snapshot reports readiness.
 * A LaunchedEffect also starts the service when the saved preference and the snapshot agree and
 * the runtime reports it is not running. Snooze status comes from the running service's in-memory
 * flag or, when the service is stopped, from persisted settings, and waking clears both.
 */
package app.zenbelor.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import app.zenbelor.container
import app.zenbelor.model.AppSettings
import app.zenbelor.overlay.BubbleRuntime
import app.zenbelor.overlay.BubbleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Permission checklist and bubble toggle. */
@Composable
fun BubbleControls(
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
) {
    val context = LocalContext.current
    val snapshot = rememberPermissionSnapshot()
    // Settings stay null until the store first emits; until then the switch shows as on and the
    // effect below does nothing.
    val settings by context.container.settings.flow.collectAsState(initial = null)
    val snoozed = rememberBubbleSnoozed()
    val scope = rememberCoroutineScope()
    var showAppInfoHint by remember { mutableStateOf(false) }

    // Keyed on the preference and each permission flag, so granting a permission in system
    // settings and returning restarts the effect and can start the bubble without touching the
    // switch. The running check avoids a second show call while the service is already up.
    LaunchedEffect(
        settings?.bubbleWanted,
        snapshot.microphone,
        snapshot.notifications,
        snapshot.overlay,
        snapshot.accessibility,
    ) {
        if (settings?.bubbleWanted == true && snapshot.readyForBubble) {
            if (!BubbleRuntime.running.value) {
                BubbleService.show(context)
            }
        }
    }

    // Requests the notifications permission; on grant it starts the service only if a fresh
    // snapshot says the bubble is ready, otherwise nothing happens and the setup card stays.
    val startBubbleAfterMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && permissionSnapshot(context).readyForBubble) {
            BubbleService.show(context)
        }
    }

    // Requests the microphone permission and, on grant, continues the chain: notifications are
    // asked next if missing, the service starts if overlay or accessibility is granted, and App
    // info opens when neither is. A denial does nothing.
    val notificationThenStart = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A fresh snapshot is read because the remembered one has not yet recomposed with the
            // permission just granted.
            val s = permissionSnapshot(context)
            when {
                !s.notifications -> startBubbleAfterMic.launch(Manifest.permission.POST_NOTIFICATIONS)
                s.overlay || s.accessibility -> BubbleService.show(context)
                else -> openAppInfo(context)
            }
        }
    }

    Column(modifier = modifier) {
        // The card stays visible while accessibility is missing, even when the bubble is otherwise
        // ready.
        if (!snapshot.readyForBubble || !snapshot.accessibility) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Setup", style = MaterialTheme.typography.titleMedium)
                    PermissionRow(
                        label = "Microphone",
                        granted = snapshot.microphone,
                        onAllow = { notificationThenStart.launch(Manifest.permission.RECORD_AUDIO) },
                    )
                    PermissionRow(
                        label = "Notifications",
                        granted = snapshot.notifications,
                        onAllow = {
                            startBubbleAfterMic.launch(Manifest.permission.POST_NOTIFICATIONS)
                        },
                    )
                    PermissionRow(
                        label = "Display over other apps",
                        granted = snapshot.overlay,
                        onAllow = { openOverlaySettings(context) },
                    )
                    PermissionRow(
                        label = "Accessibility",
                        granted = snapshot.accessibility,
                        onAllow = { openAccessibilitySettings(context) },
                    )
                    // Only opens the hint dialog; App info itself is opened from the dialog's
                    // confirm button.
                    TextButton(onClick = { showAppInfoHint = true }) {
                        Text("All permissions")
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                if (showTitle) {
                    Text("Bubble", style = MaterialTheme.typography.titleMedium)
                }
                Text(
                    text = if (snoozed) "Bubble is snoozed" else "Shows when the keyboard is open",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (snoozed) {
                TextButton(onClick = { endBubbleSnooze(context, scope) }) { Text("Wake") }
            }
            Switch(
                checked = settings?.bubbleWanted ?: true,
                onCheckedChange = { want ->
                    scope.launch { context.container.settings.setBubbleWanted(want) }
                    if (!want) {
                        BubbleService.hide(context)
                        // Stops here so that switching off never triggers a permission request.
                        return@Switch
                    }
                    val s = permissionSnapshot(context)
                    when {
                        !s.microphone -> notificationThenStart.launch(Manifest.permission.RECORD_AUDIO)
                        !s.notifications -> startBubbleAfterMic.launch(Manifest.permission.POST_NOTIFICATIONS)
                        s.overlay || s.accessibility -> BubbleService.show(context)
                        else -> openAppInfo(context)
                    }
                },
            )
        }
    }

    // Tapping outside or Done closes the dialog; the App info button opens settings but leaves the
    // dialog open.
    if (showAppInfoHint) {
        AlertDialog(
            onDismissRequest = { showAppInfoHint = false },
            title = { Text("Open app settings") },
            text = {
                Text(
                    "If “Allow” does not appear on a permission, open App info and enable it there.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        openAppInfo(context)
                    },
                ) {
                    Text("App info")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAppInfoHint = false }) {
                    Text("Done")
                }
            },
        )
    }
}

@Composable
fun rememberBubbleSnoozed(): Boolean {
    val context = LocalContext.current
    // Defaults serve as the initial value so snooze reads as the default setting before the store
    // emits.
    val persisted by context.container.settings.flow.collectAsState(
        initial = AppSettings.defaults(),
    )
    val running by BubbleRuntime.running.collectAsState()
    val inMemory by BubbleRuntime.snoozed.collectAsState()
    // While the bubble service runs, its in-memory state is used instead of the persisted one.
    return if (running) inMemory else persisted.bubbleSnoozed
}

/**
 * Clears the runtime flag first so a running bubble and rememberBubbleSnoozed react at once,
 * invokes the optional runtime callback, then persists false in the caller's scope; if that scope
 * is cancelled before the write, only the in-memory flag is cleared.
 */
fun endBubbleSnooze(context: Context, scope: CoroutineScope) {
    BubbleRuntime.snoozed.value = false
    BubbleRuntime.onSnoozeChanged?.invoke()
    scope.launch {
        context.container.settings.setBubbleSnoozed(false)
    }
}

/**
 * Shows a static Allowed label once granted, otherwise an Allow button that runs the caller's
 * request.
 */
@Composable
private fun PermissionRow(
    label: String,
    granted: Boolean,
    onAllow: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (granted) {
            Text(
                "Allowed",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            TextButton(onClick = onAllow) {
                Text("Allow")
            }
        }
    }
}
