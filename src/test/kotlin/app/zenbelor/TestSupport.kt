package app.zenbelor

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock moving on, until [done] holds: work on other threads (DataStore,
 * Room, HTTP) lands there, and the app's delays pass.
 */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/**
 * The settings DataStore lives as long as the process, as it does in the app, so it outlasts a
 * test: this starts one from the default settings and zero totals.
 */
fun resetSettings(container: AppContainer) = runBlocking {
    container.settings.reset()
    container.settings.resetTimeSaved()
}
