/*
 * Plays a countdown sound one second before each scheduled photo while the user's preference for
 * it is on. A collector started in init follows that preference, stops any prior observation and,
 * when the preference is on, starts observing the active recording session and then that session's
 * next photo date. Each date waits out a delay and then plays the sound. MediaPlayer creation,
 * playback and release all run as tasks on cameraExecutor, while the observation itself runs as
 * coroutines in scope.
 */
package com.fendaro.photographer.services

import android.content.Context
import android.media.MediaPlayer
import com.fendaro.photographer.R
import com.fendaro.photographer.services.models.RecordingSession
import com.fendaro.photographer.services.models.preferences.Frequency
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber

class DefaultSoundService(
    private val context: Context,
    private val scope: CoroutineScope,
    val cameraExecutor: Executor,
    private val preferenceService: DefaultUserPreferenceService,
    private val recordingService: DefaultRecordingService,
) {
    private val soundResId = R.raw.standard_countdown_finish

    private var beforeEachPhotoMediaPlayer: MediaPlayer? = null
    private var observationJob: Job? = null

    init {
        scope.launch {
            // collectLatest cancels the handler still running for the previous value, and stop()
            // then cancels the earlier observation job before a new one may start.
            preferenceService.shouldPlaySoundBeforeEachPhoto.observable.collectLatest { shouldPlay ->
                stop()
                if (shouldPlay) {
                    startObservingBeforeEachPhoto()
                }
            }
        }
    }

    /**
     * Returns the new player, or null when create returns null or throws; the field is left
     * holding the same value that is returned.
     */
    private fun initializeMediaPlayer() : MediaPlayer? {
        // Release any existing player first
        beforeEachPhotoMediaPlayer?.release()

        try {
            beforeEachPhotoMediaPlayer =
                MediaPlayer.create(context, soundResId)?.apply {
                    // Returning true marks the error as handled, so the completion listener is not
                    // called for it. The player is then rebuilt on cameraExecutor.
                    setOnErrorListener { mp, what, extra ->
                        Timber.e("Sound service: MediaPlayer error: what=$what, extra=$extra")
                        // Reset and reinitialize the player on cameraExecutor
                        resetMediaPlayer()
                        true // Error handled
                    }
                    setOnCompletionListener {
                    }
                }

        } catch (e: Exception) {
            Timber.e(e, "Sound service: Failed to initialize MediaPlayer")
            beforeEachPhotoMediaPlayer = null
        }

        return beforeEachPhotoMediaPlayer
    }

    private fun resetMediaPlayer() {
        cameraExecutor.execute {
            beforeEachPhotoMediaPlayer?.release()
            beforeEachPhotoMediaPlayer = null
            initializeMediaPlayer()
        }
    }

    fun startObservingBeforeEachPhoto() {
        observationJob = scope.launch(Dispatchers.Main) {
            // A new session cancels collection of the previous session's photo dates; a null
            // session just waits for the next emission.
            recordingService.activeRecordingSession.collectLatest { recordingSession ->
                if (recordingSession == null) return@collectLatest

                // The frequency is read once per session emission, so a later frequency change
                // takes effect only when a session is emitted again.
                val frequencyMillis = preferenceService.frequency.value.milliseconds
                val minimumGapMillis = Frequency.minFrequencyForBeforeEachPhotoSound.milliseconds

                // Intervals shorter than the minimum skip the sound for the whole session.
                if (frequencyMillis >= minimumGapMillis) {
                    observeNextPhotoDate(recordingSession)
                }
            }
        }
    }

    suspend fun observeNextPhotoDate(recordingSession: RecordingSession) {
        recordingSession.nextPhotoDate.collectLatest { nextPhotoDate ->
            if (nextPhotoDate != null) {
                // Example: a photo due 5000 ms from now gives a 4000 ms delay, so the sound plays
                // one second early. With under 1000 ms left, nothing plays. A newer date cancels a
                // pending delay.
                val delayDuration =
                    nextPhotoDate.time - System.currentTimeMillis() -
                            TimeUnit.SECONDS.toMillis(1)
                if (delayDuration > 0) {
                    delay(delayDuration)
                    playSound()
                }
            }
        }
    }

    private fun playSound() {
        cameraExecutor.execute {
            var mediaPlayer = beforeEachPhotoMediaPlayer

            if (mediaPlayer == null) {
                Timber.d("Sound service: MediaPlayer not initialized, initializing now")
                mediaPlayer = initializeMediaPlayer()
            }

            if (mediaPlayer == null) {
                Timber.e("Sound service: Unable to initialize media player")
                return@execute
            }

            try {
                // A stopped player must be prepared again before it can seek and start, so a sound
                // still playing restarts from the beginning.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                    mediaPlayer.prepare()
                }
                mediaPlayer.seekTo(0)
                mediaPlayer.start()
            } catch (e: IllegalStateException) {
                Timber.e(e, "Sound service: MediaPlayer in illegal state, resetting")
                resetMediaPlayer()
            } catch (e: Exception) {
                Timber.e(e, "Sound service: Failed to play sound, resetting")
                resetMediaPlayer()
            }
        }
    }

    /**
     * Release is queued on cameraExecutor, so it runs after any play task already queued there.
     */
    fun stop() {
        observationJob?.cancel()
        cameraExecutor.execute {
            beforeEachPhotoMediaPlayer?.release()
            beforeEachPhotoMediaPlayer = null
        }
    }
}
