/*
 * Builds the shared AppContainer and the bubble notification channel once, when the application
 * process starts.
 */
package app.zenbelor

import android.app.Application
import app.zenbelor.overlay.BubbleNotifications

class ZenbeLorApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        BubbleNotifications.ensureChannel(this)
    }
}
