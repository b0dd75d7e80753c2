/*
 * Builds the app's root UI: a themed Scaffold whose bottom bar switches between three tabs, a
 * content area chosen from two pieces of saved state (the tab index and an impact flag), and one
 * snackbar host for messages from the screens. The impact flag only matters on tab 0, and both a
 * tab tap and the system back clear it. Screens that report text share one onMessage callback,
 * which shows it as a snackbar from a coroutine scope tied to this composition.
 */
package app.zenbelor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zenbelor.ui.dictionary.DictionaryScreen
import app.zenbelor.ui.history.HistoryScreen
import app.zenbelor.ui.history.ImpactScreen
import app.zenbelor.ui.settings.SettingsScreen
import app.zenbelor.ui.theme.ZenbeLorTheme
import kotlinx.coroutines.launch

/** The three screens, each behind a labelled tab of the bottom bar. */
private val tabs = listOf(
    "History" to Icons.Filled.Home,
    "Dictionary" to Icons.Filled.Create,
    "Settings" to Icons.Filled.Settings,
)

/**
 * The app's root: History, Dictionary and Settings behind a bottom bar, the impact screen opened
 * over History, and the screens' messages shown as snackbars.
 */
@Composable
fun AppRoot() {
    ZenbeLorTheme {
        val snackbar = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // rememberSaveable keeps the tab across configuration changes; the index is the position
        // in tabs: 0 History, 1 Dictionary, and any other value Settings.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        // Also saved, so an open impact screen survives a configuration change; true replaces
        // History with ImpactScreen.
        var impact by rememberSaveable { mutableStateOf(false) }
        // showSnackbar suspends until the snackbar goes away, so each message gets its own
        // coroutine; while one is shown, later calls wait their turn in the host.
        val onMessage: (String) -> Unit = { text -> scope.launch { snackbar.showSnackbar(text) } }
        // The system back closes the impact screen rather than the app.
        BackHandler(enabled = impact) { impact = false }
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                NavigationBar {
                    // Each pair is split into label and icon, and its position is the tab number
                    // compared with tab. A tap also clears impact, so going back to History shows
                    // the list rather than the impact screen.
                    tabs.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = {
                                tab = index
                                impact = false
                            },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Order matters: the impact case must come before the plain tab == 0 case. For
                // example, tab 0 with impact true shows ImpactScreen, and tab 0 with impact false
                // shows HistoryScreen.
                when {
                    tab == 0 && impact -> ImpactScreen(onBack = { impact = false })
                    tab == 0 -> HistoryScreen(onMessage = onMessage, onOpenImpact = { impact = true })
                    tab == 1 -> DictionaryScreen()
                    else -> SettingsScreen(onMessage = onMessage)
                }
            }
        }
    }
}
