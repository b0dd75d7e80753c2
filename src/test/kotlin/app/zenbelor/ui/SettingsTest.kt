/*
 * Drives the settings screen of MainActivity under Robolectric against a StubApiServer that
 * accepts only the key "sk-test". One test saves the speech-to-text URL and key, changes style and
 * cleanup, tests the cleanup connection with a wrong key then the right one, and resets to
 * defaults. The stub starts in @BeforeClass, before the activity rule creates the app, and each
 * test starts from reset settings.
 */
package app.zenbelor.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.zenbelor.MainActivity
import app.zenbelor.container
import app.zenbelor.model.AppSettings
import app.zenbelor.model.WritingStyle
import app.zenbelor.resetSettings
import app.zenbelor.stubs.StubApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen saves, writes through, tests the connection and resets. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        private val api = StubApiServer("sk-test")
        private const val CLEANUP = 1
        private const val SAME_CREDENTIALS = 2

        @BeforeClass @JvmStatic
        fun startApi() = api.start()

        @AfterClass @JvmStatic
        fun stopApi() = api.shutdown()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun fresh() = resetSettings(compose.activity.container)

    /**
     * Blocks on the first value the container's settings flow emits, so waitUntil can poll the
     * stored state.
     */
    private fun stored(): AppSettings = runBlocking { compose.activity.container.settings.flow.first() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The screen's switches in order: the bubble, [CLEANUP], [SAME_CREDENTIALS]. */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    @Test
    fun settingsSaveWriteThroughTestAndReset() {
        compose.onNodeWithText("Settings").performClick()
        // Waits until the screen has rendered after navigation, before typing into its fields.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("API Base URL") }
        type("API Base URL", api.baseUrl)
        type("API key", api.key)
        click("Save")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Settings saved") }
        // The Save button stores the typed values as sttBaseUrl and sttApiKey.
        assertEquals(api.baseUrl to api.key, stored().run { sttBaseUrl to sttApiKey })
        // The snackbar would take the taps below.
        compose.waitUntil(10_000) { !compose.onAllNodesWithTextExists("Settings saved") }

        click("Formal")
        toggle(CLEANUP)
        // No Save is pressed here, so this polls until the store shows both changes.
        compose.waitUntil(5_000) { stored().run { writingStyle == WritingStyle.FORMAL && !cleanupEnabled } }

        toggle(SAME_CREDENTIALS)
        type("Cleanup API Base URL", api.baseUrl)
        // The stub answers any key other than its own with a 401, which the screen shows as text
        // containing "HTTP 401".
        type("Cleanup API key", "wrong")
        click("Test connection")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("HTTP 401", substring = true) }
        type("Cleanup API key", api.key)
        click("Test connection")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Connected") }

        click("Reset to defaults")
        compose.onNodeWithText("Reset").performClick()
        // Polls the store first, then the URL field, since both must show the defaults.
        compose.waitUntil(5_000) { stored() == AppSettings.defaults() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists(AppSettings.DEFAULT_STT_URL) }
    }

    /**
     * True when at least one node has the text, with substring allowing a partial match, so it can
     * be polled for appearance or disappearance.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextExists(
        text: String,
        substring: Boolean = false,
    ): Boolean = onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
