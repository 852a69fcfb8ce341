package com.obnerex.community.feedback

import com.obnerex.community.data.Logger
import java.io.File
import java.io.RandomAccessFile

/**
 * Reads back the local log that [Logger] writes.
 */
class LocalLogConsumer(private val logFile: () -> File? = { Logger.defaultLogFile() }) {

    /**
     * The newest part of the local log, at most [maxBytes] bytes, as one string; empty when there
     * is no log yet.
     */
    fun consumeUnified(maxBytes: Int): String {
        val file = logFile()?.takeIf { it.exists() } ?: return ""
        synchronized(Logger.LOCK) {
            RandomAccessFile(file, "r").use { raf ->
                val count = minOf(raf.length(), maxBytes.toLong()).toInt()
                val bytes = ByteArray(count)
                raf.seek(raf.length() - count)
                raf.readFully(bytes)
                return String(bytes, Charsets.UTF_8)
            }
        }
    }
}
