package app.zenbelor.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.zenbelor.MainActivity
import app.zenbelor.container
import app.zenbelor.model.AppSettings
import app.zenbelor.model.WritingStyle
import app.zenbelor.stubs.StubApiServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: the settings screen saves, writes through, tests the connection and resets. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        private val api = StubApiServer("sk-test")

        @BeforeClass @JvmStatic
        fun startApi() = api.start()

        @AfterClass @JvmStatic
        fun stopApi() = api.shutdown()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun stored(): AppSettings = runBlocking { compose.activity.container.settings.flow.first() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    @Test
    fun settingsSaveWriteThroughTestAndReset() {
        click("Settings")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("API Base URL") }
        type("API Base URL", api.baseUrl)
        type("API key", api.key)
        click("Save")
        compose.waitUntil(5_000) { stored().sttApiKey == api.key }
        assertEquals(api.baseUrl, stored().sttBaseUrl)
        val prefs = File(compose.activity.filesDir, "datastore/zenbelor_settings.preferences_pb")
        assertFalse("the key stays out of DataStore", prefs.readText().contains(api.key))

        click("Formal")
        click("Clean up the transcript")
        compose.waitUntil(5_000) { stored().run { writingStyle == WritingStyle.FORMAL && !cleanupEnabled } }

        click("Use the same API key and base URL")
        type("Cleanup API Base URL", api.baseUrl)
        type("Cleanup API key", "wrong")
        click("Test connection")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("HTTP 401", substring = true) }
        type("Cleanup API key", api.key)
        click("Test connection")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Connected") }

        click("Reset to defaults")
        click("Reset")
        compose.waitUntil(5_000) { stored() == AppSettings.defaults() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists(AppSettings.DEFAULT_STT_URL) }
    }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextExists(
        text: String,
        substring: Boolean = false,
    ): Boolean = onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
