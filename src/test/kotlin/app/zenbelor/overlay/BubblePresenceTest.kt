/*
 * Checks BubblePresence.visible, the rule that decides whether the bubble shows. Each case changes
 * only some defaults: a non-editable, non-password field, the keyboard closed, Idle, a host
 * present and no snooze.
 */
package app.zenbelor.overlay

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BubblePresenceTest {
    private fun visible(
        editable: Boolean = false,
        password: Boolean = false,
        keyboard: Boolean = false,
        phase: BubblePhase = BubblePhase.Idle,
        host: Boolean = true,
        snoozed: Boolean = false,
    ) = BubblePresence.visible(editable, password, keyboard, phase, host, snoozed)

    @Test
    fun `the bubble follows the field and keyboard, stays while dictating and hides when snoozed`() {
        assertTrue(visible(keyboard = true))
        assertTrue(visible(editable = true))
        assertFalse(visible())
        // A password field hides the bubble even when the keyboard is open.
        assertFalse(visible(password = true, keyboard = true))
        // Without the accessibility host nothing reports fields, so only the snooze hides it.
        assertTrue(visible(host = false))
        assertFalse(visible(host = false, snoozed = true))
        // While Recording, the bubble shows despite both a password field and a snooze.
        assertTrue(visible(password = true, phase = BubblePhase.Recording, snoozed = true))
    }
}
