package app.zenbelor.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.zenbelor.R

import kotlin.math.abs

/**
 * The dictation bubble: a small view in its own [WindowManager] window of [windowType] that never
 * takes focus from the app beneath. A tap calls [onTap], a long press [onCancel], a drag moves the
 * window and reports where it was dropped to [onMoved], and the small close control calls
 * [onSnooze].
 */
class BubbleOverlay(
    private val context: Context,
    private val windowManager: WindowManager,
    windowType: Int,
    private val onTap: () -> Unit,
    private val onCancel: () -> Unit,
    private val onMoved: (Int, Int) -> Unit,
    private val onSnooze: () -> Unit,
) {
    private val density = context.resources.displayMetrics.density
    private val mark = ImageView(context)
    private val message = TextView(context).apply {
        setTextColor(context.getColor(R.color.paper))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.ink))
            cornerRadius = dp(12).toFloat()
        }
        setPadding(dp(10), dp(6), dp(10), dp(6))
        visibility = View.GONE
    }
    private val close = TextView(context).apply {
        text = "×"
        textSize = 12f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.ink))
        }
        contentDescription = "Snooze the bubble"
        setOnClickListener { onSnooze() }
    }
    private val root = FrameLayout(context).apply {
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), dp(6), 0, 0)
                addView(mark, LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(message)
            },
        )
        addView(close, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP or Gravity.START))
    }
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }
    private var attached = false
    private var hinted = false
    private var phase = BubblePhase.Idle

    // A press that moves past the touch slop becomes a drag of the window; otherwise the view's
    // own click and long-click handling sees it.
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false

    init {
        root.contentDescription = "Dictate"
        root.setOnClickListener { onTap() }
        root.setOnLongClickListener {
            onCancel()
            true
        }
        root.setOnTouchListener { _, event -> drag(event) }
        setPhase(BubblePhase.Idle, null)
    }

    /**
     * Add the window at ([x], [y]), or at a default place on the right when no position is saved
     * yet (-1, -1); an added window is moved instead. [hinted] marks a bubble that still lacks its
     * accessibility service; [appear] fades it in.
     */
    fun show(x: Int, y: Int, appear: Boolean = true, hinted: Boolean = false) {
        val metrics = context.resources.displayMetrics
        params.x = if (x < 0) metrics.widthPixels - dp(72) else x
        params.y = if (y < 0) metrics.heightPixels / 3 else y
        this.hinted = hinted
        showMark()
        if (attached) {
            windowManager.updateViewLayout(root, params)
            return
        }
        windowManager.addView(root, params)
        attached = true
        if (appear) {
            root.alpha = 0f
            root.animate().alpha(1f).setDuration(180).start()
        }
    }

    /** Remove the window; safe when it is not shown. */
    fun hide() {
        if (!attached) return
        attached = false
        windowManager.removeView(root)
    }

    /** Show or hide the bubble while keeping its window. */
    fun setPresent(present: Boolean) {
        root.visibility = if (present) View.VISIBLE else View.GONE
    }

    /** Show [phase] as the placeholder mark, and [message] on success or error. */
    fun setPhase(phase: BubblePhase, message: String?) {
        this.phase = phase
        showMark()
        val shown = (phase == BubblePhase.Success || phase == BubblePhase.Error) && message != null
        this.message.text = if (shown) message else null
        this.message.visibility = if (shown) View.VISIBLE else View.GONE
        close.visibility = if (phase == BubblePhase.Idle) View.VISIBLE else View.GONE
    }

    private fun showMark() {
        mark.setImageResource(
            when (phase) {
                BubblePhase.Recording -> R.drawable.ic_stop
                BubblePhase.Success -> R.drawable.ic_check
                else -> if (hinted) R.drawable.ic_mark_n else R.drawable.ic_mark_ink
            },
        )
        mark.alpha = if (phase == BubblePhase.Working) 0.5f else 1f
    }

    private fun drag(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                startX = params.x
                startY = params.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                    // The window follows the finger, so the view would not notice the move itself.
                    dragging = true
                    root.cancelLongPress()
                    root.isPressed = false
                }
                if (dragging && attached) {
                    params.x = startX + dx.toInt()
                    params.y = startY + dy.toInt()
                    windowManager.updateViewLayout(root, params)
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) onMoved(params.x, params.y)
        }
        // A drag keeps its events, so its release is no tap.
        return dragging
    }

    private fun dp(value: Int): Int = (value * density).toInt()
}
