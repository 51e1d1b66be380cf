package com.fendaro.photographer.services

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.Collections
import timber.log.Timber

/**
 * Plants the file and Crashlytics trees into Timber when constructed, and records non-fatal
 * reports in Crashlytics.
 */
class DefaultLoggingService(context: Context) {

    /**
     * The log file sits in the app's private files directory.
     */
    private val logFile = File(context.filesDir, "app.log")

    /**
     * Descriptions already recorded by this process, so each is recorded once.
     */
    private val recordedErrorDescriptions: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    init {
        Timber.plant(
            FileLoggingTree(context = context, logFilePath = logFile.absolutePath),
            CrashlyticsTree()
        )
    }

    /**
     * Records a non-fatal error the first time a description is given; later calls with the same
     * description record nothing.
     */
    fun recordCrashlyticsErrorOnce(errorDescription: String) {
        // add returns false when the description was already recorded.
        if (!recordedErrorDescriptions.add(errorDescription)) return

        Timber.i("Logging service: Record error: $errorDescription")
        FirebaseCrashlytics.getInstance().recordException(RecordedErrorException(errorDescription))
    }

    /**
     * Records, as a non-fatal event, that the user opened the feedback composer.
     */
    fun recordFeedback() {
        Timber.i("Logging service: Record feedback")
        FirebaseCrashlytics.getInstance().recordException(FeedbackException("User opened the feedback composer"))
    }

    class RecordedErrorException(message: String) : Exception(message)
    class FeedbackException(message: String) : Exception(message)
}
