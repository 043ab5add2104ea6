package logging

import android.content.Context
import android.os.Process
import android.util.Log
import androidx.room.support.LogLineRotator
import com.jaltevia.signage.DeviceStateStore
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.jvm.internal.Ref

/**
 * The device's log files: `filesDir/kestrel_logs/<ms>.log`, written line by line through
 * LogLineRotator, which starts a new file after 2 MiB. Before each new file, prepareRotation()
 * drops files past the retention time and the oldest ones while the folder is over its storage cap
 * (both from the log settings).
 */
class LogManager(val context: Context, private val settings: DeviceStateStore) {

    val logsDir: File get() = File(context.filesDir, "kestrel_logs").apply { mkdirs() }

    private val writer = Ref.ObjectRef<BufferedWriter>()
    private val bytesWritten = Ref.LongRef()
    private var lineWriter: LogLineRotator? = null
    @Volatile private var collector: Thread? = null

    /** Appends one line to the current file (the newest one, or a new file on first use). */
    @Synchronized
    fun append(line: String) {
        val sink = lineWriter ?: run {
            val current = logFiles().lastOrNull() ?: File(logsDir, "${System.currentTimeMillis()}.log")
            writer.element = BufferedWriter(OutputStreamWriter(FileOutputStream(current, true), Charsets.UTF_8), 8192)
            bytesWritten.element = current.length()
            LogLineRotator(writer, bytesWritten, this, 1).also { lineWriter = it }
        }
        sink.invoke(line)
    }

    /** The log files, oldest first. */
    fun logFiles(): List<File> =
        logsDir.listFiles { f -> f.isFile && f.name.endsWith(".log") }.orEmpty().sortedBy { it.name.removeSuffix(".log").toLongOrNull() ?: 0L }

    @Synchronized
    fun flush() {
        writer.element?.flush()
    }

    /** Runs before a new file is opened: enforces the retention time and the storage cap. */
    fun prepareRotation() {
        val config = settings.getLogConfig()
        val cutoff = System.currentTimeMillis() - config.retentionHours * 3_600_000L
        val files = logFiles().toMutableList()
        files.filter { it.lastModified() < cutoff }.forEach { it.delete(); files.remove(it) }
        val capBytes = config.storageCapMb * 1024L * 1024L
        while (files.size > 1 && files.sumOf { it.length() } > capBytes) files.removeAt(0).delete()
    }

    /**
     * Starts copying this process's logcat into the files; the scope from the log settings picks
     * the lines: "lumina" this app's process, "custom" the comma-separated custom tags, else all.
     */
    fun start() {
        if (collector != null) return
        val config = settings.getLogConfig()
        val args = mutableListOf("logcat", "-v", "threadtime")
        when (config.scope) {
            "lumina" -> args += "--pid=${Process.myPid()}"
            "custom" -> config.customTags?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.let { tags -> args += tags.map { "$it:V" } + "*:S" }
        }
        collector = Thread({
            try {
                val proc = ProcessBuilder(args).redirectErrorStream(true).start()
                proc.inputStream.bufferedReader().forEachLine { append(it) }
            } catch (e: Exception) {
                Log.w("LogManager", "Log collection unavailable: ${e.message}")
            } finally {
                collector = null
            }
        }, "kestrel-logs").apply { isDaemon = true; start() }
    }
}
