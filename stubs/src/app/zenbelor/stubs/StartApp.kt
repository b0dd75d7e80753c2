// The app's start here, not a test: runs the app under Robolectric (Android's host on this machine)
// against StubApiServer, the stand-in for the remote APIs. The Application (ZenbeLorApp) creates its
// own AppContainer, then MainActivity shows AppRoot's first screen, which is printed as its
// semantics tree. Run it with the README's start command.
package app.zenbelor.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import app.zenbelor.MainActivity
import app.zenbelor.container
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        private val api = StubApiServer("sk-local")

        @BeforeClass @JvmStatic
        fun startApi() = api.start()

        @AfterClass @JvmStatic
        fun stopApi() = api.shutdown()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val container = compose.activity.container
        runBlocking { container.settings.update { it.copy(sttBaseUrl = api.baseUrl, sttApiKey = api.key) } }
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        println("Stand-in API at ${api.baseUrl}: " + runBlocking { container.tester.test(api.baseUrl, api.key) })
    }
}
