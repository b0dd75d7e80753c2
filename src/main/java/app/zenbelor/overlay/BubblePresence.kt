package app.zenbelor.overlay

/**
 * Whether the bubble shows: it follows the keyboard and the focused field, as the settings say
 * ("Shows when the keyboard is open").
 */
object BubblePresence {
    fun visible(
        editableFocused: Boolean,
        passwordFocused: Boolean,
        keyboardVisible: Boolean,
        phase: BubblePhase,
        hostAvailable: Boolean,
        snoozed: Boolean,
    ): Boolean = when {
        // A dictation under way keeps the bubble, so it can be stopped or show its outcome.
        phase != BubblePhase.Idle -> true
        snoozed -> false
        // Without the accessibility service nothing reports the field or the keyboard.
        !hostAvailable -> true
        passwordFocused -> false
        else -> keyboardVisible || editableFocused
    }
}
