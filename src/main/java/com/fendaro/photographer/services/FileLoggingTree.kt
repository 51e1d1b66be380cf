/*
 * A Timber tree that appends each log at INFO or above to a file as one timestamped line, creating
 * the file first if it is absent. Any failure while writing goes to Logcat instead of being
 * thrown.
 */
package com.fendaro.photographer.services

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FileLoggingTree(
    private val context: Context,
    private val logFilePath: String) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            // Priorities below INFO would map to N, but isLoggable already filters them out.
            val level = when (priority) {
                Log.INFO -> 'I'
                Log.WARN -> 'W'
                Log.ERROR -> 'E'
                Log.ASSERT -> 'A'
                else -> 'N'
            }
            // Example: tag "Cam" and message "ready" give "<timestamp> I/Cam: ready"; a null tag
            // leaves only the message after the slash.
            val log = "$timestamp $level/${listOfNotNull(tag, message).joinToString(": ")}\n"

            val logFile = File(logFilePath)
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
            logFile.appendText(log)
        } catch (e: Exception) {
            Log.e("FileLoggingTree", "Error while logging into file : $e")
        }
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= Log.INFO
    }
}
