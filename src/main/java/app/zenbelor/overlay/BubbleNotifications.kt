package app.zenbelor.overlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import app.zenbelor.R

/**
 * The channel of BubbleService's foreground notification.
 */
object BubbleNotifications {
    const val CHANNEL_ID = "bubble_status"

    /** Creating a channel that exists already only updates its name and description. */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.bubble_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.bubble_channel_description)
            setShowBadge(false)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
