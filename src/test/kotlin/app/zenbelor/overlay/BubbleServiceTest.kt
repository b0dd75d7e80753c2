/*
 * Tests BubbleService under Robolectric. It covers the window the service adds, presence driven by
 * the accessibility service, touch gestures, drag persistence, snooze and stop, and the
 * accessibility-hosted fallback without overlay permission. It also covers the refusals at start.
 * Services are built and started by Robolectric, and the bubble is the single view in the shadow
 * WindowManager. The main looper is idled by hand so that posted work and delays run.
 */
package app.zenbelor.overlay

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import app.zenbelor.a11y.ZenbeLorAccessibilityService
import app.zenbelor.container
import app.zenbelor.waitFor
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the repository is looked up on each use.
     */
    private val settings get() = app.container.settings

    /**
     * Creates and starts a fresh BubbleService with the given action, which defaults to
     * ACTION_SHOW.
     */
    private fun start(action: String = BubbleService.ACTION_SHOW) = Robolectric.buildService(
        BubbleService::class.java,
        Intent(app, BubbleService::class.java).setAction(action),
    ).create().startCommand(0, 1)

    /** Starts the accessibility service and connects it, as the system does. */
    private fun connectAccessibility() =
        Robolectric.buildService(ZenbeLorAccessibilityService::class.java).create().also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it.get())
        }

    /**
     * Null when no window has been added. singleOrNull also gives null if there is more than one.
     */
    private fun bubble(): View? =
        (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.singleOrNull()
    private fun stored() = runBlocking { settings.flow.first() }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Finds the one view whose content description matches [description]. single() fails if there
     * are none or several.
     */
    private fun View.find(description: String): View =
        ArrayList<View>().also { findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    private fun View.touch(action: Int, x: Float = 40f, y: Float = 40f) {
        // Both timestamps are the current uptime. After dispatch the looper is idled, so handlers
        // run before the next assertion.
        dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `the overlay bubble shows at the saved place, follows presence, drags, snoozes and stops`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            // The stored position and a cleared snooze must be in place before the service starts
            // and reads them.
            settings.setBubblePosition(120, 340)
            settings.setBubbleSnoozed(false)
        }
        val service = start()
        waitFor { BubbleRuntime.running.value }
        val view = bubble()!!
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(120, 340), listOf(params.x, params.y))
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        // The flag keeps the overlay window from taking input focus.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("Tap the bubble to dictate", notificationText())

        // Presence: no field and no keyboard hides it; the keyboard opening shows it again.
        val a11y = connectAccessibility()
        // Once connected, the accessibility service reports neither an editable field nor a
        // keyboard, so the bubble hides.
        idle(300)
        assertEquals(View.GONE, view.visibility)
        val keyboard = AccessibilityWindowInfo.obtain()
        shadowOf(keyboard).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
        shadowOf(a11y.get()).setWindows(listOf(keyboard))
        // An event makes the service look at its windows again, where it now finds the keyboard.
        a11y.get().onAccessibilityEvent(AccessibilityEvent.obtain())
        idle(300)
        assertEquals(View.VISIBLE, view.visibility)

        // Tap records, a long press cancels.
        view.touch(MotionEvent.ACTION_DOWN)
        view.touch(MotionEvent.ACTION_UP)
        assertEquals(BubblePhase.Recording, BubbleRuntime.phase.value)
        assertEquals("Listening", notificationText())
        view.touch(MotionEvent.ACTION_DOWN)
        // Holding past the long-press timeout cancels the recording the earlier tap started.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        view.touch(MotionEvent.ACTION_UP)
        assertEquals(BubblePhase.Idle, BubbleRuntime.phase.value)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())

        // A drag moves the window and saves where it was dropped.
        view.touch(MotionEvent.ACTION_DOWN)
        view.touch(MotionEvent.ACTION_MOVE, 90f, 120f)
        view.touch(MotionEvent.ACTION_UP, 90f, 120f)
        // The move from 40,40 to 90,120 adds 50 and 80 to the saved 120,340, giving 170,420.
        assertEquals(listOf(170, 420), listOf(params.x, params.y))
        // Saving is asynchronous, so the stored value is polled.
        waitFor { stored().let { it.bubbleX == 170 && it.bubbleY == 420 } }

        view.find("Snooze the bubble").performClick()
        assertEquals(View.GONE, view.visibility)
        waitFor { stored().bubbleSnoozed }

        // The notification's Stop action ends the service and clears the snooze.
        service.withIntent(Intent(app, BubbleService::class.java).setAction(BubbleService.ACTION_HIDE))
            .startCommand(0, 2)
        // ACTION_HIDE makes the service stop itself and clear the stored snooze.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(stored().bubbleSnoozed)
        service.destroy()
        // Destroying the service removes its window.
        assertNull(bubble())
        a11y.destroy()
    }

    @Test
    fun `without the overlay permission the accessibility service hosts the bubble`() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a11y = connectAccessibility()
        val service = start()
        waitFor { BubbleRuntime.running.value }
        val params = bubble()!!.layoutParams as WindowManager.LayoutParams
        // Without overlay permission, the window is an accessibility overlay.
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params.type)

        // Ending the accessibility host stops the bubble service and removes the bubble.
        a11y.destroy()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(bubble())
        service.destroy()
    }

    @Test
    fun `the service refuses to start without the microphone or a way to draw the bubble`() {
        val withoutMicrophone = start()
        // Without RECORD_AUDIO the service shows a toast and stops itself.
        assertEquals("Allow the microphone.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(withoutMicrophone.get()).isStoppedBySelf)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val withoutOverlay = start()
        // With the microphone but neither overlay permission nor an accessibility service, the
        // service shows a toast and stops without adding a window.
        assertEquals("Allow restricted settings, then turn the bubble on.", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(withoutOverlay.get()).isStoppedBySelf)
        assertNull(bubble())
    }
}
