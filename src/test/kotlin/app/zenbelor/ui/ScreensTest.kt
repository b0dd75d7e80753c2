/*
 * UI tests of the app's screens, launched through MainActivity with the Compose rule and acting on
 * the app's real container. They cover navigation and copying, the history list with its marks and
 * swipe-to-delete, the minutes card and impact screen, the dictionary dialog with suggestions, the
 * bubble snooze and the bubble switch. Settings are reset before each test. Data is seeded
 * straight into Room or the settings repository, and the checks poll with waitUntil while that
 * work lands.
 */
package app.zenbelor.ui

import android.Manifest
import android.content.ClipboardManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import app.zenbelor.MainActivity
import app.zenbelor.container
import app.zenbelor.data.DictionaryEntity
import app.zenbelor.data.TimeSavedTotals
import app.zenbelor.data.TranscriptEntity
import app.zenbelor.overlay.BubbleService
import app.zenbelor.resetSettings
import app.zenbelor.stubs.StubApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The screens of AppRoot, driven from MainActivity against the app's own container. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    companion object {
        /**
         * One stub server serves the whole class. It answers once the dictionary test points the
         * settings at it.
         */
        private val api = StubApiServer("sk-test")

        @BeforeClass @JvmStatic
        fun startApi() = api.start()

        @AfterClass @JvmStatic
        fun stopApi() = api.shutdown()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because the activity only exists after the rule has launched it.
     */
    private val container get() = compose.activity.container

    @Before
    fun fresh() = resetSettings(container)

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { shows(text, substring) }

    private fun transcript(text: String, at: Long, cleanupSkipped: Boolean = false, inserted: Boolean = true) =
        runBlocking {
            container.database.transcripts().insert(
                TranscriptEntity(text = text, rawText = text, createdAt = at, cleanupSkipped = cleanupSkipped, inserted = inserted),
            )
        }

    @Test
    fun movesBetweenTheScreensAndShowsACopyMessage() {
        transcript("hello there", 1_000)
        compose.onNodeWithText("Dictionary").performClick()
        waitForText("Add names or terms you want spelled correctly.")
        compose.onNodeWithText("Settings").performClick()
        waitForText("Transcription")
        compose.onNodeWithText("History").performClick()
        waitForText("hello there")
        compose.onNodeWithText("hello there").performClick()
        // Tapping a row copies its text and shows this message. The clipboard then holds the row's
        // text.
        waitForText("Copied to clipboard")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("hello there", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun historyIsNewestFirstWithMarksAndRowsDelete() {
        transcript("older words", 1_000, cleanupSkipped = true)
        transcript("newer words", 2_000, inserted = false)
        // History opens anew, reading the rows that are stored now.
        compose.onNodeWithText("Dictionary").performClick()
        compose.onNodeWithText("History").performClick()
        waitForText("newer words")
        // A smaller top in root coordinates means the row sits higher in the list.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("newer words") < top("older words"))
        // The older row was stored with cleanupSkipped and the newer one as not inserted.
        // onNodeWithText expects each mark exactly once.
        compose.onNodeWithText("Not cleaned").assertExists()
        compose.onNodeWithText("Not inserted").assertExists()
        // A short drag reveals the row's Delete tab; a full swipe deletes the other row.
        compose.onNodeWithText("newer words").performTouchInput { swipeLeft(centerX, centerX - 100.dp.toPx()) }
        compose.onAllNodesWithText("Delete")[0].performClick()
        compose.waitUntil(10_000) { !shows("newer words") }
        compose.onNodeWithText("older words").performTouchInput { swipeLeft() }
        waitForText("No transcripts yet", substring = true)
        // Both rows are gone from the DAO as well as from the screen.
        assertEquals(emptyList<TranscriptEntity>(), runBlocking { container.database.transcripts().observe().first() })
    }

    @Test
    fun minutesCardOpensTheImpactScreenWhoseResetZeroesTheTotals() {
        // The totals are seeded while History is already showing, so the card must follow the
        // flow.
        runBlocking { container.settings.addDictationStats(words = 400, speakingMs = 120_000) }
        // 400 words typed at 40 wpm take 10 min; spoken in 2 min, 8 are saved.
        waitForText("8.0 min")
        compose.onNodeWithText("Minutes saved").performClick()
        waitForText("Words dictated")
        // The impact screen's rows show 400 words, 120_000 ms as "2.0 min", and "10 min" of
        // typing.
        compose.onNodeWithText("400").assertExists()
        compose.onNodeWithText("2.0 min").assertExists()
        compose.onNodeWithText("10 min").assertExists()
        compose.onNodeWithText("Reset totals").performClick()
        // After the reset, speaking, typing and saved time each read "0 min", so three nodes
        // match.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("0 min").fetchSemanticsNodes().size == 3 }
        assertEquals(TimeSavedTotals(0, 0), runBlocking { container.settings.timeSaved.first() })
        compose.onNodeWithText("Back").performClick()
        waitForText("No transcripts yet", substring = true)
        // Back on History, the card reads "0 min" as well.
        compose.onNodeWithText("0 min").assertExists()
    }

    @Test
    fun dictionaryWordIsAddedEditedAndDeletedThroughTheDialog() {
        val dao = container.database.dictionary()
        val stored = { runBlocking { dao.all() } }
        compose.onNodeWithText("Dictionary").performClick()
        compose.onNodeWithContentDescription("Add word").performClick()
        compose.onNodeWithText("Spelling").performTextInput("Kubernetes")
        compose.onNodeWithText("Heard as", substring = true).performTextInput("cooper netties")
        compose.onNodeWithText("Suggest").performClick()
        // With no API key set, Suggest reports the missing key.
        waitForText("Add your API key in Settings.")
        runBlocking { container.settings.update { it.copy(sttBaseUrl = api.baseUrl, sttApiKey = api.key) } }
        // With the transcription URL and key now set, the second Suggest gets its answer from the
        // stub.
        compose.onNodeWithText("Suggest").performClick()
        // The chat API's likely mishearings of the term, merged after what was typed.
        val heardAs = "cooper netties, kuber netes, cubernetes, kubernetez"
        waitForText(heardAs)
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { stored().isNotEmpty() }
        // The generated id of the single stored row is read back so the whole entity can be
        // compared.
        val id = stored().single().id
        assertEquals(listOf(DictionaryEntity(id, "Kubernetes", heardAs)), stored())

        waitForText("Heard as: $heardAs")
        compose.onNodeWithText("Kubernetes").performClick()
        // The Heard as field holds the saved text, which is replaced as a whole.
        compose.onNodeWithText(heardAs).performTextReplacement("cooper netties, cube nettis")
        compose.onNodeWithText("Save").performClick()
        // Waits until the store has the edit. The id stays the same, so the row was updated rather
        // than added again.
        compose.waitUntil(10_000) { stored().single().heardAs != heardAs }
        assertEquals(listOf(DictionaryEntity(id, "Kubernetes", "cooper netties, cube nettis")), stored())

        waitForText("Heard as: cooper netties, cube nettis")
        compose.onNodeWithText("Kubernetes").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { stored().isEmpty() }
    }

    @Test
    fun wakeEndsTheBubbleSnooze() {
        // The snooze is set before Settings opens, so the screen starts in its snoozed state.
        runBlocking { container.settings.setBubbleSnoozed(true) }
        compose.onNodeWithText("Settings").performClick()
        waitForText("Bubble is snoozed")
        compose.onNodeWithText("Wake").performScrollTo().performClick()
        compose.waitUntil(10_000) { !runBlocking { container.settings.flow.first().bubbleSnoozed } }
        // Waking clears the stored snooze, and the screen then shows its awake text.
        waitForText("Shows when the keyboard is open")
    }

    @Test
    fun bubbleSwitchStopsAndStartsTheService() {
        val app = compose.activity.application
        // The microphone and notification permissions are granted and overlays are allowed, so
        // starting the service is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Settings").performClick()
        waitForText("Shows when the keyboard is open")
        // The first toggleable node is taken to be the bubble switch.
        val bubbleSwitch = compose.onAllNodes(isToggleable())[0]
        bubbleSwitch.performScrollTo().performClick()
        // The first click clears bubbleWanted and stops BubbleService. The second click starts it
        // again with ACTION_SHOW.
        compose.waitUntil(10_000) { !runBlocking { container.settings.flow.first().bubbleWanted } }
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        bubbleSwitch.performClick()
        assertEquals(BubbleService.ACTION_SHOW, shadowOf(app).nextStartedService.action)
    }
}
