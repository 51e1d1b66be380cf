/*
 * Writes each loggable Timber message to the Crashlytics log and records any attached throwable as
 * an exception, while isLoggable keeps debug and verbose calls out.
 */
package com.fendaro.photographer.services

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

// Timber tree that forwards info, warning and error logs to Crashlytics
internal class CrashlyticsTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority == Log.INFO || priority == Log.WARN || priority == Log.ERROR
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null tag is dropped, so an untagged log becomes the bare message, and a tagged one
        // becomes "tag: message".
        FirebaseCrashlytics.getInstance().log(listOfNotNull(tag, message).joinToString(": "))

        if (t != null) {
            FirebaseCrashlytics.getInstance().recordException(t)
        }
    }

}
