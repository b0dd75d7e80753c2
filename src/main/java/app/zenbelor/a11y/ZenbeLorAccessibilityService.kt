package app.zenbelor.a11y

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import app.zenbelor.logic.TextSplice
import app.zenbelor.overlay.BubbleOverlay
import java.util.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Accessibility service that inserts the transcript into the editable field the
 * user is focused in (paste from the clipboard, then ACTION_SET_TEXT splice on a
 * node refreshed at dispatch time). It also observes the focused editable field
 * for the overlay's presence (see [setPresenceListener]) and can host the
 * dictation bubble as an accessibility overlay window.
 */
class ZenbeLorAccessibilityService : AccessibilityService() {

    private var cached: AccessibilityNodeInfo? = null

    // Presence is recomputed after events with a short debounce, so bursts of
    // events collapse into one report.
    private val handler = Handler(Looper.getMainLooper())
    private val refreshPresence = Runnable { reportPresence() }

    // The bubble shown in this service's own overlay window, if any.
    private var hostedBubble: BubbleOverlay? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        connectedState.value = true
        if (presenceListener != null) schedulePresence()
    }

    override fun onDestroy() {
        // Capture the host state before hideHostedBubble() clears it.
        val wasHosting = hostedBubble != null
        handler.removeCallbacks(refreshPresence)
        hideHostedBubble()
        if (instance === this) {
            instance = null
            connectedState.value = false
        }
        cached?.recycle()
        cached = null
        presenceListener?.invoke(false, false, false)
        // The host went away while showing the bubble; tell the observer.
        if (wasHosting) hostLost?.invoke()
        super.onDestroy()
    }

    /** Show the bubble in this service's overlay window; null if that fails. */
    fun showHostedBubble(
        x: Int,
        y: Int,
        onTap: () -> Unit,
        onCancel: () -> Unit,
        onMoved: (Int, Int) -> Unit,
        onSnooze: () -> Unit
    ): BubbleOverlay? {
        hostedBubble?.let { existing ->
            // A repeat call moves the same overlay; if that fails, drop it.
            return try {
                existing.show(x, y)
                existing
            } catch (e: RuntimeException) {
                hideHostedBubble()
                null
            }
        }
        val bubble = BubbleOverlay(
            context = this,
            windowManager = getSystemService(WindowManager::class.java),
            windowType = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            onTap = onTap,
            onCancel = onCancel,
            onMoved = onMoved,
            onSnooze = onSnooze
        )
        // A window that failed to attach must not be tracked as hosted.
        return try {
            bubble.show(x, y, appear = false)
            hostedBubble = bubble
            bubble
        } catch (e: RuntimeException) {
            bubble.hide()
            null
        }
    }

    /** Tear the hosted bubble down (dictation done/cancelled). Idempotent. */
    fun hideHostedBubble() {
        hostedBubble?.hide()
        hostedBubble = null
    }

    // Cache the event's source when it is a live editable field; otherwise look
    // up the input focus of the active window. Then recompute presence.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val source = event.source
        if (source != null && source.isEditable && !source.isPassword) {
            remember(source)
        } else {
            source?.recycle()
            val win = rootInActiveWindow
            if (win != null) {
                val live = win.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                val editable = live != null && live.isEditable && !live.isPassword
                if (editable) {
                    remember(live)
                } else if (live != null && live !== win) {
                    live.recycle() // non-editable or password: don't hold the node
                }
                if (!editable && win !== cached) win.recycle()
            }
        }
        schedulePresence()
    }

    private fun schedulePresence() {
        handler.removeCallbacks(refreshPresence)
        handler.postDelayed(refreshPresence, 200)
    }

    private fun reportPresence() {
        val listener = presenceListener ?: return
        val (editable, password, softKeyboard) = readField()
        listener.invoke(editable, password, softKeyboard)
    }

    /**
     * Classify the current target from the full window list as
     * (editable, password, ime): whether an application window's input focus is
     * a non-password editable field, whether it is a password field, and whether
     * an input-method window is present.
     */
    private fun readField(): Triple<Boolean, Boolean, Boolean> {
        val wins = windows ?: return Triple(false, false, false)
        var editable = false
        var password = false
        var ime = false
        for (w in wins) {
            if (w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD) ime = true
            if (w.type == AccessibilityWindowInfo.TYPE_APPLICATION) {
                val root = w.root
                if (root != null) {
                    val f = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    val ok = f != null && f.isEditable && !f.isPassword
                    if (ok) { editable = true; remember(f) }
                    else {
                        if (f != null && f.isPassword) password = true
                        if (f != null && f !== root) f.recycle()
                    }
                    if (!ok && root !== cached) root.recycle()
                }
            }
            w.recycle()
        }
        // The password signal counts only when no normal field holds focus.
        if (editable) password = false
        return Triple(editable, password, ime)
    }

    /**
     * Insert [text] into the focused field. Strategy order:
     *  1. ACTION_PASTE, after putting the transcript on the clipboard.
     *  2. ACTION_SET_TEXT with the transcript spliced over the current selection.
     *  3. Return false.
     * Password fields are always rejected.
     */
    fun insertIntoFocusedField(text: String): Boolean {
        val node = usableNode() ?: return false
        if (node.isPassword) return false

        node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        node.refresh()

        val cb = getSystemService(ClipboardManager::class.java)
        cb.setPrimaryClip(ClipData.newPlainText("ZenbeLor", text))
        if (node.performAction(AccessibilityNodeInfo.ACTION_PASTE)) return true

        // Paste refused: replace the selection in the field's current text.
        val cur = node.text
        if (cur != null) {
            val replaced = TextSplice.splice(
                existing = cur.toString(),
                selectionStart = node.textSelectionStart,
                selectionEnd = node.textSelectionEnd,
                insertion = text
            )
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, replaced)
            }
            if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return true
        }
        return false
    }

    // Prefer the cached node if it is still a live, non-password editable field;
    // otherwise look up the active window's input focus, then search the tree.
    private fun usableNode(): AccessibilityNodeInfo? {
        cached?.let { c ->
            val live = c.refresh()
            if (live && c.isEditable && !c.isPassword) return c
        }
        // Cache stale or missing — find the focused editable now.
        val root = rootInActiveWindow ?: return null
        val focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (focused != null && focused.isEditable && !focused.isPassword) return focused
        return findFocusedEditable(root)
    }

    // Breadth-first search for a focused, non-password editable node, limited in depth.
    private fun findFocusedEditable(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val maxDepth = 12
        val queue = ArrayDeque<Pair<AccessibilityNodeInfo, Int>>()
        queue.add(root to 0)
        while (queue.isNotEmpty()) {
            val (node, depth) = queue.removeFirst()
            if (node.isEditable && node.isFocused && !node.isPassword) return node
            if (depth < maxDepth) {
                for (i in 0 until node.childCount) {
                    node.getChild(i)?.let { queue.add(it to depth + 1) }
                }
            }
        }
        return null
    }

    // Recycle the previously cached node when replacing it.
    private fun remember(node: AccessibilityNodeInfo) {
        val prev = cached
        if (prev !== node && prev != null) prev.recycle()
        cached = node
    }

    override fun onInterrupt() {}

    companion object {
        @Volatile private var instance: ZenbeLorAccessibilityService? = null

        // Whether the service is currently connected.
        fun connected(): Boolean = instance != null

        private val connectedState = MutableStateFlow(false)

        /** Observable connection state of the service. */
        val connectedFlow: StateFlow<Boolean> = connectedState

        // Receives (editable, password, softKeyboard) whenever presence is recomputed.
        private var presenceListener: ((Boolean, Boolean, Boolean) -> Unit)? = null

        // Fired when the service is destroyed while hosting the bubble.
        private var hostLost: (() -> Unit)? = null

        /** Install (or clear, with null) the field-presence observer; a new listener gets a report shortly after. */
        fun setPresenceListener(listener: ((Boolean, Boolean, Boolean) -> Unit)?) {
            presenceListener = listener
            val inst = instance ?: return
            if (listener == null) {
                inst.handler.removeCallbacks(inst.refreshPresence)
            } else {
                inst.schedulePresence()
            }
        }

        /** Returns true if the text was inserted into the focused field. */
        fun insert(text: String): Boolean = instance?.insertIntoFocusedField(text) ?: false

        /**
         * Show the dictation bubble from the service's overlay window, or null
         * when the service is down or the window could not be shown.
         */
        fun showHostedBubble(
            x: Int,
            y: Int,
            onTap: () -> Unit,
            onCancel: () -> Unit,
            onMoved: (Int, Int) -> Unit,
            onSnooze: () -> Unit
        ): BubbleOverlay? =
            instance?.showHostedBubble(x, y, onTap, onCancel, onMoved, onSnooze)

        /** Hide the hosted bubble if any. Safe when the service is down. */
        fun hideHostedBubble() {
            instance?.hideHostedBubble()
        }

        /**
         * Register the host-lost observer (clear with null). Invoked when the
         * service is destroyed while hosting the bubble.
         */
        fun setHostLostListener(listener: (() -> Unit)?) {
            hostLost = listener
        }
    }
}
