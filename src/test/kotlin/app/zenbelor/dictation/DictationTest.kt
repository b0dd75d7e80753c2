/*
 * Drives whole dictations through BubbleService. The bubble view is taken from the shadow window
 * manager, and taps on it move BubblePhase. The text written into the Recorder's file between the
 * two taps is what the StubApiServer turns into a transcript. Each outcome is checked through the
 * latest toast, the clipboard, the accessibility actions on a focused editable node and the newest
 * transcript row. Before each test the settings are reset, pointed at the stub, and given one
 * dictionary entry for "Kubernetes".
 */
package app.zenbelor.dictation

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import app.zenbelor.ZenbeLorApp
import app.zenbelor.a11y.ZenbeLorAccessibilityService
import app.zenbelor.audio.Recorder
import app.zenbelor.data.DictionaryEntity
import app.zenbelor.model.AppSettings
import app.zenbelor.model.SttProtocol
import app.zenbelor.resetSettings
import app.zenbelor.overlay.BubblePhase
import app.zenbelor.overlay.BubbleRuntime
import app.zenbelor.overlay.BubbleService
import app.zenbelor.stubs.StubApiServer
import app.zenbelor.waitFor
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Dictation from the bubble's taps to the field, the clipboard and history. */
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    companion object {
        /**
         * One stub server serves every test in the class. It starts before the first test and
         * shuts down after the last.
         */
        private val api = StubApiServer("sk-test")

        @BeforeClass @JvmStatic
        fun startApi() = api.start()

        @AfterClass @JvmStatic
        fun stopApi() = api.shutdown()
    }

    private val app = ApplicationProvider.getApplicationContext<ZenbeLorApp>()
    private val container = app.container
    /**
     * Assigned by startBubble, which every test here calls. tearDown reads it without a check.
     */
    private lateinit var service: ServiceController<BubbleService>
    /**
     * Null unless the test connected accessibility, so tearDown destroys it only then.
     */
    private var a11y: ZenbeLorAccessibilityService? = null
    private val field = AccessibilityNodeInfo.obtain().apply {
        isEditable = true
        isFocused = true
        text = "Note: done"
        // A collapsed cursor at 6, just after "Note: ", is where spliced text lands, giving "Note:
        // deploy Kubernetes done".
        setTextSelection(6, 6)
        setSealed(true)
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        resetSettings(container)
        settings { it.copy(sttBaseUrl = api.baseUrl, sttApiKey = api.key) }
        runBlocking { container.database.dictionary().insert(DictionaryEntity(spelling = "Kubernetes", heardAs = "cooper netties")) }
    }

    @After
    fun tearDown() {
        service.destroy()
        a11y?.onDestroy()
    }

    private fun settings(edit: (AppSettings) -> AppSettings) = runBlocking { container.settings.update(edit) }

    /** The accessibility service, connected, with [field] focused; paste lands unless [pasteWorks] is false. */
    private fun connectAccessibility(pasteWorks: Boolean = true) {
        a11y = Robolectric.setupService(ZenbeLorAccessibilityService::class.java).also {
            // onServiceConnected is protected in AccessibilityService, so it is called by
            // reflection, as the system would call it.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
            shadowOf(it).setRootInActiveWindow(field)
        }
        // Returning false makes the node report the action as failed. Only a paste fails, and only
        // when pasteWorks is false.
        shadowOf(field).setOnPerformActionListener { action, _ -> pasteWorks || action != AccessibilityNodeInfo.ACTION_PASTE }
    }

    private fun startBubble(): View {
        service = Robolectric.buildService(BubbleService::class.java, Intent().setAction(BubbleService.ACTION_SHOW))
            .create().startCommand(0, 1)
        waitFor { BubbleRuntime.running.value }
        // single() fails the test unless exactly one window was added.
        return (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.single()
    }

    /** Tap to record; the microphone's stand-in writes [spoken] where the Recorder records; tap to stop. */
    private fun dictate(bubble: View, spoken: String): String {
        // Cleared so that the toast read below belongs to this dictation and not an earlier one.
        ShadowToast.reset()
        bubble.performClick()
        assertEquals(BubblePhase.Recording, BubbleRuntime.phase.value)
        recordingFile().writeText(spoken)
        bubble.performClick()
        // The toast is awaited first and then the return to Idle, so the next dictation starts
        // from Idle.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        waitFor { BubbleRuntime.phase.value == BubblePhase.Idle }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Reads the Recorder's private file field by reflection to learn where it records.
     */
    private fun recordingFile(): File =
        Recorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(container.recorder) as File

    /**
     * The DAO lists newest first, so the first row is the latest dictation.
     */
    private fun latestRow() = runBlocking { container.database.transcripts().observe().first().first() }

    @Test
    fun grokDictationIsCleanedPastedSavedAndCounted() {
        connectAccessibility()
        val bubble = startBubble()

        assertEquals("Inserted", dictate(bubble, "um so cooper netties runs on kuber netes"))

        val text = "So Kubernetes runs on Kubernetes."
        assertTrue(AccessibilityNodeInfo.ACTION_PASTE in shadowOf(field).performedActions)
        assertEquals(text, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val row = latestRow()
        assertEquals(text to "um so cooper netties runs on Kubernetes", row.text to row.rawText)
        assertTrue(row.inserted && !row.cleanupSkipped)
        // Five is the word count of the cleaned text, not the seven of the raw text.
        assertEquals(5L, runBlocking { container.settings.timeSaved.first() }.words)
    }

    @Test
    fun openAiProtocolSendsThePromptAndSplicesWhenPasteIsRefused() {
        // With cleanup off, the transcript goes to the field as the OPENAI protocol returns it.
        settings { it.copy(sttProtocol = SttProtocol.OPENAI, cleanupEnabled = false) }
        connectAccessibility(pasteWorks = false)
        val bubble = startBubble()

        assertEquals("Inserted", dictate(bubble, "deploy kuber netes"))

        // The paste is refused, so the text arrives through ACTION_SET_TEXT, whose argument holds
        // the whole new content of the field.
        val setText = shadowOf(field).performedActionsWithArgs.last { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        assertEquals(
            "Note: deploy Kubernetes done",
            setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString(),
        )
    }

    @Test
    fun troubleIsReportedAndTheBubbleReturnsToIdle() {
        // No accessibility service is connected, so nothing can insert the text. It is only
        // copied, and the row is stored as not inserted.
        val bubble = startBubble()

        assertEquals("Copied. Paste it if it did not land.", dictate(bubble, "hello there"))
        assertFalse(latestRow().inserted)

        // Cleanup now uses its own URL with a rejected key. The text is still inserted, and the
        // row keeps the uncleaned text with cleanupSkipped set.
        settings { it.copy(cleanupSameCredentials = false, cleanupBaseUrl = api.baseUrl, cleanupApiKey = "wrong") }
        connectAccessibility()
        assertEquals("Inserted. Cleanup failed.", dictate(bubble, "hello again"))
        assertTrue(latestRow().cleanupSkipped)
        assertEquals("hello again", latestRow().text)

        assertEquals("Didn't catch that.", dictate(bubble, "   "))
        // Each remaining case changes one setting and expects its own message: a rejected key, an
        // empty key, and a base URL without /v1 that answers with a web page.
        settings { it.copy(sttApiKey = "wrong") }
        assertTrue(dictate(bubble, "hello").contains("Incorrect API key provided."))
        settings { it.copy(sttApiKey = "") }
        assertEquals("Add your API key in Settings.", dictate(bubble, "hello"))
        settings { it.copy(sttApiKey = api.key, sttBaseUrl = api.baseUrl.removeSuffix("/v1")) }
        assertEquals("The transcription URL returned a web page. Check the base URL in Settings.", dictate(bubble, "hello"))
    }

    @Test
    fun aTapDuringTheOutcomeStartsARecordingThatStays() {
        val bubble = startBubble()
        bubble.performClick()
        recordingFile().writeText("hello there")
        bubble.performClick()
        waitFor { BubbleRuntime.phase.value == BubblePhase.Success }

        // This tap lands while the Success outcome still shows. After two more seconds of looper
        // time the phase must still be Recording.
        bubble.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(BubblePhase.Recording, BubbleRuntime.phase.value)
    }

    @Test
    fun longPressWhileRecordingCancelsAndDeletesTheFile() {
        val bubble = startBubble()
        bubble.performClick()
        val file = recordingFile().apply { writeText("never mind") }

        // A long press while recording cancels it. The phase returns to Idle, the recording file
        // is deleted and no row is stored.
        bubble.performLongClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Cancelled" }

        assertEquals(BubblePhase.Idle, BubbleRuntime.phase.value)
        assertFalse(file.exists())
        assertTrue(runBlocking { container.database.transcripts().observe().first() }.isEmpty())
    }
}
