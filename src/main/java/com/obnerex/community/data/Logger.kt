package com.obnerex.community.data

import android.util.Log
import com.obnerex.community.app.GlobalServices
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs to Android's log and appends each line to the local log file that the feedback upload
 * reads back (feedback.LocalLogConsumer).
 */
open class Logger(
    private val tag: String = "Community",
    private val logFile: () -> File? = { defaultLogFile() },
) {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun i(msg: String, t: Throwable? = null) {
        Log.i(tag, msg, t)
        append("I", msg, t)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        append("W", msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        append("E", msg, t)
    }

    private fun append(level: String, msg: String, t: Throwable?) {
        val file = logFile() ?: return
        val line = buildString {
            append(dateFormat.format(Date())).append(' ').append(level).append(' ').append(msg).append('\n')
            t?.let { append(Log.getStackTraceString(it)).append('\n') }
        }
        try {
            synchronized(LOCK) {
                file.parentFile?.mkdirs()
                // Starts the file afresh once it outgrows what the feedback upload can send.
                if (file.length() > MAX_FILE_BYTES) file.delete()
                file.appendText(line)
            }
        } catch (e: Exception) {
            Log.w(tag, "Could not write the local log", e)
        }
    }

    companion object {
        internal val LOCK = Any()
        private const val MAX_FILE_BYTES = 8_000_000L

        /** The local log file in the app's files directory, or null before the app has started. */
        fun defaultLogFile(): File? = try {
            File(GlobalServices.application.filesDir, "logs/community.log")
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
    }
}
