/*
 * Runs a microphone foreground service that shows a floating dictation bubble, either as an app
 * overlay window or, without overlay permission, hosted by the accessibility service.
 * onStartCommand first promotes the service to the foreground, then either tears down on a hide
 * intent or calls showBubble, which reads saved settings and wires the listeners. Taps move a
 * phase cycle Idle, Recording, Working, Success or Error, then Idle again. setPhase mirrors each
 * phase into BubbleRuntime, the overlay, the visibility rule and the notification text. State is
 * shared through the BubbleRuntime flows and the accessibility service's static listeners, and
 * onDestroy clears all of them.
 */
package app.zenbelor.overlay

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.zenbelor.MainActivity
import app.zenbelor.R
import app.zenbelor.a11y.ZenbeLorAccessibilityService
import app.zenbelor.container
import app.zenbelor.audio.Recorder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class BubbleService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and Main.immediate runs
     * view work on the main thread without redispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var recorder: Recorder
    private var overlay: BubbleOverlay? = null
    private var job: Job? = null
    /**
     * Set before the asynchronous settings read, so a second showBubble during that read returns
     * early even though overlay is still null.
     */
    private var showing = false
    /**
     * Tells onDestroy that the accessibility service owns the bubble view and must be asked to
     * remove it.
     */
    private var hostedByAccessibility = false
    /**
     * These three flags cache the last presence callback, so applyPresence can re-evaluate
     * visibility when only the phase or the snooze state changes.
     */
    private var editableFocused = false
    private var passwordFocused = false
    private var keyboardVisible = false

    override fun onCreate() {
        super.onCreate()
        BubbleNotifications.ensureChannel(this)
        recorder = container.recorder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val initial = notification("Tap the bubble to dictate")
        try {
            // Runs on every start command, because a service started with startForegroundService
            // must promote itself; if promotion throws, the service stops and is not restarted.
            startForeground(
                NOTIFICATION_ID,
                initial,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } catch (error: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Hiding waits for the snooze reset to be saved before stopping, and START_NOT_STICKY
        // keeps the system from recreating the service.
        if (intent?.action == ACTION_HIDE) {
            scope.launch {
                // Stopping the bubble clears any saved snooze.
                container.settings.setBubbleSnoozed(false)
                BubbleRuntime.snoozed.value = false
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // START_STICKY lets the system recreate the service; a repeat call to showBubble is a
        // no-op while a bubble exists.
        showBubble()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        job?.cancel()
        // An active recording is cancelled before leftovers are deleted; both checks skip the
        // recorder if onCreate never assigned it.
        if (::recorder.isInitialized && recorder.isRecording) recorder.cancel()
        if (::recorder.isInitialized) recorder.deleteLeftovers()
        ZenbeLorAccessibilityService.setHostLostListener(null)
        ZenbeLorAccessibilityService.setPresenceListener(null)
        overlay?.hide()
        if (hostedByAccessibility) ZenbeLorAccessibilityService.hideHostedBubble()
        overlay = null
        hostedByAccessibility = false
        showing = false
        BubbleRuntime.onSnoozeChanged = null
        BubbleRuntime.running.value = false
        BubbleRuntime.phase.value = BubblePhase.Idle
        // Cancelling the scope last also stops pending error resets and position or snooze saves.
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    private fun showBubble() {
        if (overlay != null || showing) return
        showing = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            showing = false
            toast("Allow the microphone.")
            stopSelf()
            return
        }
        // The app overlay is preferred, and the accessibility host is only the fallback when
        // overlay permission is missing.
        val canOverlay = Settings.canDrawOverlays(this)
        if (!canOverlay && !ZenbeLorAccessibilityService.connected()) {
            showing = false
            toast("Allow restricted settings, then turn the bubble on.")
            stopSelf()
            return
        }
        scope.launch {
            val prefs = container.settings.flow.first()
            // Saved position and snooze come from the first settings value; listeners and the
            // running flag are set only after the bubble actually shows.
            val shown = if (canOverlay) {
                showApplicationOverlay(prefs.bubbleX, prefs.bubbleY, prefs.bubbleSnoozed)
            } else {
                showAccessibilityOverlay(prefs.bubbleX, prefs.bubbleY)
            }
            if (!shown) {
                showing = false
                toast("Could not show the bubble.")
                stopSelf()
                return@launch
            }
            BubbleRuntime.snoozed.value = prefs.bubbleSnoozed
            // Lets other code that changes the snooze state make the bubble re-check its
            // visibility.
            BubbleRuntime.onSnoozeChanged = { applyPresence() }
            ZenbeLorAccessibilityService.setPresenceListener(::onPresence)
            setPhase(BubblePhase.Idle)
            BubbleRuntime.running.value = true
        }
    }

    private fun showApplicationOverlay(x: Int, y: Int, snoozed: Boolean): Boolean {
        hostedByAccessibility = false
        ZenbeLorAccessibilityService.setHostLostListener(null)
        // Reuses an existing overlay; otherwise it creates one and stores it, so onDestroy can
        // hide it.
        val view = overlay ?: BubbleOverlay(
            context = this,
            windowManager = getSystemService(WindowManager::class.java),
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            onTap = ::onBubbleTap,
            onCancel = ::cancelRecording,
            onMoved = ::rememberPosition,
            onSnooze = ::snooze,
        ).also { overlay = it }
        return try {
            view.show(
                x,
                y,
                hinted = !snoozed && !ZenbeLorAccessibilityService.connected(),
            )
            true
        } catch (error: RuntimeException) {
            false
        }
    }

    private fun showAccessibilityOverlay(x: Int, y: Int): Boolean {
        // Registered before showing, so losing the accessibility host stops this service.
        ZenbeLorAccessibilityService.setHostLostListener { stopSelf() }
        val view = ZenbeLorAccessibilityService.showHostedBubble(
            x = x,
            y = y,
            onTap = ::onBubbleTap,
            onCancel = ::cancelRecording,
            onMoved = ::rememberPosition,
            onSnooze = ::snooze,
        ) ?: return false
        overlay = view
        hostedByAccessibility = true
        return true
    }

    private fun rememberPosition(x: Int, y: Int) {
        scope.launch {
            container.settings.setBubblePosition(x, y)
        }
    }

    // Snooze the bubble and keep the choice in settings.
    private fun snooze() {
        // The runtime flag changes first so the bubble hides at once; saving happens later on the
        // scope.
        BubbleRuntime.snoozed.value = true
        scope.launch {
            val settings = container.settings
            settings.setBubbleSnoozed(true)
            // Undo the saved snooze if it was lifted while saving.
            if (!BubbleRuntime.snoozed.value) settings.setBubbleSnoozed(false)
        }
        applyPresence()
    }

    private fun onPresence(editable: Boolean, password: Boolean, keyboard: Boolean) {
        editableFocused = editable
        passwordFocused = password
        keyboardVisible = keyboard
        applyPresence()
    }

    private fun applyPresence() {
        overlay?.setPresent(
            BubblePresence.visible(
                editableFocused = editableFocused,
                passwordFocused = passwordFocused,
                keyboardVisible = keyboardVisible,
                phase = BubbleRuntime.phase.value,
                hostAvailable = ZenbeLorAccessibilityService.connected(),
                snoozed = BubbleRuntime.snoozed.value,
            ),
        )
    }

    private fun onBubbleTap() {
        // Taps during Working are ignored, so a second dictation cannot start while one is
        // processing.
        when (BubbleRuntime.phase.value) {
            BubblePhase.Recording -> finishRecording()
            BubblePhase.Working -> Unit
            else -> startRecording()
        }
    }

    private fun startRecording() {
        if (BubbleRuntime.phase.value == BubblePhase.Working) return
        try {
            recorder.start()
            setPhase(BubblePhase.Recording)
        } catch (error: Exception) {
            // The error shows for 1400 ms, then returns to Idle only if the phase is still Error,
            // so a phase set in the meantime is kept.
            setPhase(BubblePhase.Error, error.message ?: "Could not record.")
            scope.launch {
                delay(1400)
                if (BubbleRuntime.phase.value == BubblePhase.Error) setPhase(BubblePhase.Idle)
            }
        }
    }

    private fun finishRecording() {
        if (BubbleRuntime.phase.value != BubblePhase.Recording) return
        val recording = try {
            recorder.stop()
        } catch (error: Exception) {
            // The recorder is cancelled after a failed stop so it does not stay in a recording
            // state.
            recorder.cancel()
            setPhase(BubblePhase.Error, error.message ?: "Could not stop recording.")
            scope.launch {
                delay(1400)
                if (BubbleRuntime.phase.value == BubblePhase.Error) setPhase(BubblePhase.Idle)
            }
            return
        }
        setPhase(BubblePhase.Working)
        val coordinator = container.coordinator
        // Kept in job so onDestroy can cancel processing; the finally block still deletes the
        // file.
        job = scope.launch {
            try {
                val result = coordinator.process(recording.file, recording.durationMs)
                val message = when {
                    // Three outcomes: inserted with cleanup skipped, inserted, or otherwise only
                    // copied.
                    result.inserted && result.cleanupSkipped -> "Inserted. Cleanup failed."
                    result.inserted -> "Inserted"
                    else -> "Copied. Paste it if it did not land."
                }
                setPhase(BubblePhase.Success, message)
                toast(message)
                delay(1200)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val message = error.message ?: "Dictation failed."
                setPhase(BubblePhase.Error, message)
                toast(message)
                delay(1600)
            } finally {
                // The recording file is deleted on success, failure and cancellation alike.
                recording.file.delete()
                // Reset only from this dictation's outcome, so a recording started during the
                // pause is not overwritten.
                val phase = BubbleRuntime.phase.value
                if (phase == BubblePhase.Success || phase == BubblePhase.Error) setPhase(BubblePhase.Idle)
            }
        }
    }

    private fun cancelRecording() {
        // Only an active recording can be cancelled; during Working this does nothing.
        if (BubbleRuntime.phase.value != BubblePhase.Recording) return
        recorder.cancel()
        setPhase(BubblePhase.Idle)
        toast("Cancelled")
    }

    private fun setPhase(phase: BubblePhase, message: String? = null) {
        // The shared phase is updated before applyPresence, because presence reads
        // BubbleRuntime.phase.
        BubbleRuntime.phase.value = phase
        overlay?.setPhase(phase, message)
        applyPresence()
        val text = when (phase) {
            BubblePhase.Idle -> "Tap the bubble to dictate"
            BubblePhase.Recording -> "Listening"
            BubblePhase.Working -> "Transcribing"
            BubblePhase.Success -> message ?: "Done"
            BubblePhase.Error -> message ?: "Something went wrong"
        }
        // Reusing NOTIFICATION_ID replaces the foreground notification's text instead of posting a
        // new one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // Distinct request codes, 0 and 1, keep the open and stop PendingIntents separate.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // FLAG_UPDATE_CURRENT refreshes an existing stop intent, and FLAG_IMMUTABLE keeps its
        // contents fixed.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, BubbleService::class.java).setAction(ACTION_HIDE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, BubbleNotifications.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mark_mono)
            .setContentTitle("ZenbeLor")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Stop", stop)
            .build()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val ACTION_SHOW = "app.zenbelor.SHOW"
        const val ACTION_HIDE = "app.zenbelor.HIDE"
        private const val NOTIFICATION_ID = 42

        fun show(context: Context) {
            val intent = Intent(context, BubbleService::class.java).setAction(ACTION_SHOW)
            // startForegroundService is needed because onStartCommand calls startForeground right
            // away.
            ContextCompat.startForegroundService(context, intent)
        }

        fun hide(context: Context) {
            val intent = Intent(context, BubbleService::class.java).setAction(ACTION_HIDE)
            // While running, the hide intent goes through onStartCommand so the snooze reset is
            // saved first; otherwise stopService ends the service without starting it.
            if (BubbleRuntime.running.value) context.startService(intent)
            else context.stopService(intent)
        }
    }
}
