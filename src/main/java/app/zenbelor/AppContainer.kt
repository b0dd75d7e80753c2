/*
 * Creates each shared service once and exposes it as a public property; one OkHttp client is
 * passed to the transcription, cleanup and connection-test clients.
 */
package app.zenbelor

import android.content.Context
import app.zenbelor.api.CleanupClient
import app.zenbelor.api.ConnectionTester
import app.zenbelor.api.TranscriptionRouter
import app.zenbelor.audio.Recorder
import app.zenbelor.data.AppDatabase
import app.zenbelor.data.SettingsRepository
import app.zenbelor.dictation.DictationCoordinator
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Manual dependency container (no DI framework), created in [ZenbeLorApp].
 */
class AppContainer(context: Context) {

    /**
     * The application context is kept rather than the caller's, so these long-lived objects never
     * hold an activity.
     */
    private val appContext = context.applicationContext

    val database = AppDatabase.create(appContext)
    val settings = SettingsRepository(appContext)

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    val transcription = TranscriptionRouter(http)
    val cleanup = CleanupClient(http)
    val tester = ConnectionTester(http)
    val recorder = Recorder(appContext)

    /**
     * Properties initialize in declaration order, so database, settings, transcription and cleanup
     * already exist when the coordinator is built.
     */
    val coordinator = DictationCoordinator(
        context = appContext,
        database = database,
        settingsRepository = settings,
        transcription = transcription,
        cleanup = cleanup
    )
}
