/*
 * Records mono AAC audio from the microphone into a uniquely named cache file, one recording at a
 * time. Non-null recorder and file fields mark an active session. start sets them only after the
 * recorder is running, while stop and cancel clear them first and then stop and release the
 * recorder. stop returns the file with its duration, cancel discards it, and deleteLeftovers
 * removes any matching cache files.
 */
package app.zenbelor.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException

/**
 * Microphone capture via [MediaRecorder] into an AAC/M4A file in the app cache.
 */
class Recorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    @Throws(IOException::class)
    fun start() {
        // Ends any session still running and deletes its file before a new one begins.
        cancel()
        val outFile = File(context.cacheDir, "dictate-${System.currentTimeMillis()}.m4a")
        val mr = MediaRecorder(context)
        try {
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(96_000)
                setOutputFile(outFile.absolutePath)
            }
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            // On failure the recorder is released and the partial file deleted; the fields stay
            // unset, so isRecording remains false.
            mr.release()
            outFile.delete()
            throw e
        }
        recorder = mr
        file = outFile
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop(): Recording {
        val mr = recorder ?: error("Not recording.")
        val out = file ?: error("Not recording.")
        // Measured before the fields are reset; the coerce keeps it from going negative.
        val duration = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0)
        // Clearing state before stopping leaves the instance idle even when stop throws below.
        recorder = null
        file = null
        startedAt = 0
        try {
            mr.stop()
        } catch (e: RuntimeException) {
            // Thrown when stopping a recording that was too short to contain data.
            mr.release()
            out.delete()
            error("Recording was too short.")
        }
        mr.release()
        // A stop that did not throw can still leave no usable audio.
        if (!out.exists() || out.length() == 0L) {
            out.delete()
            error("Recording was empty.")
        }
        return Recording(out, duration)
    }

    fun cancel() {
        val mr = recorder
        val out = file
        recorder = null
        file = null
        startedAt = 0
        mr?.apply {
            try {
                stop()
            } catch (_: RuntimeException) {
                // Ignore: may be stopping an incomplete recording.
            }
            release()
        }
        out?.delete()
    }

    /** Deletes any orphaned temp recordings (e.g. after process death). */
    fun deleteLeftovers() {
        // listFiles may return null, in which case nothing is deleted.
        context.cacheDir
            .listFiles { f -> f.name.startsWith("dictate-") && f.name.endsWith(".m4a") }
            ?.forEach { it.delete() }
    }
}
