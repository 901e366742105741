/*
 * Keeps an in-memory, newest-first log capped at MAX_LINES and rewrites it to a file under
 * filesDir/logs after each entry. Call init first: it sets the file and context. Without it,
 * logging stays in memory and createShareFile returns null. Sharing writes a snapshot to
 * cacheDir/shared_logs and exposes it through FileProvider.
 */
package com.rallezo.app.logging

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object LogRepository {
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lines = CopyOnWriteArrayList<String>()
    private const val MAX_LINES = 2000

    private var appContext: Context? = null
    private var persistentLogFile: File? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        val baseDirectory = File(context.filesDir, "logs").apply { mkdirs() }
        persistentLogFile = File(baseDirectory, "rallezo-android.log")

        // Restores only when nothing is in memory, so a repeated init never duplicates entries.
        if (lines.isEmpty()) {
            val restoredLines = persistentLogFile
                ?.takeIf(File::exists)
                ?.readLines()
                .orEmpty()
                .take(MAX_LINES)

            lines.clear()
            lines.addAll(restoredLines)
        }

        log("Log storage initialized: ${persistentLogFile?.absolutePath ?: "memory-only"}")
    }

    fun log(message: String) {
        // The lock makes insert, trim and persist one step and also guards the shared
        // SimpleDateFormat.
        synchronized(lines) {
            val line = "${formatter.format(Date())}  $message"
            // Newest entries are kept at the front; the oldest are dropped past the limit.
            lines.add(0, line)
            // At 2001 lines, one oldest entry is dropped.
            while (lines.size > MAX_LINES) {
                lines.removeAt(lines.lastIndex)
            }
            // Rewrites the whole file on every entry.
            persistLocked()
        }
    }

    fun readLogs(): List<String> = lines.toList()

    fun readLogsText(): String = lines.joinToString("\n")

    fun clearLogs() {
        synchronized(lines) {
            lines.clear()
            // Delete failures are ignored, so clearing always empties memory.
            runCatching {
                persistentLogFile?.delete()
            }
            runCatching {
                appContext?.cacheDir?.resolve("shared_logs")?.deleteRecursively()
            }
        }
    }

    fun createShareFile(): Uri? {
        val context = appContext ?: return null
        return runCatching {
            val directory = File(context.cacheDir, "shared_logs").apply { mkdirs() }
            val file = File(directory, "rallezo-android-log.txt")
            file.writeText(readLogsText())
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        }.onFailure { throwable ->
            log("Share log file creation failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
        }.getOrNull()
    }

    private fun persistLocked() {
        val file = persistentLogFile ?: return
        runCatching {
            file.parentFile?.mkdirs()
            // Write failures are swallowed, so logging continues in memory.
            file.writeText(lines.joinToString("\n"))
        }
    }
}
