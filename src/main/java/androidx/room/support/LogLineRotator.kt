/*
 * Appends one log line per call to a shared buffered writer and tracks a running size in a shared
 * counter. Once the counter reaches the threshold, it closes the current file, calls
 * prepareRotation on the LogManager, opens a fresh millisecond-named file under kestrel_logs in
 * the app files directory and resets the counter. Because the writer and the count live in Ref
 * holders, every holder of the same refs sees the replacement writer and the reset count.
 */
package androidx.room.support

import android.util.Log
import kotlin.jvm.internal.Ref
import logging.LogManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Serializable

/** Shared callback; [classId] picks the variant, the other fields are its captured values. */
class LogLineRotator(
    @JvmField val writerHolder: Serializable?,
    @JvmField val byteCounter: Serializable?,
    @JvmField val logManager: Any?,
    @JvmField val classId: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        return when (classId) {
            else -> {
                @Suppress("UNCHECKED_CAST")
                val writer = writerHolder as Ref.ObjectRef<BufferedWriter>
                val bytesWritten = byteCounter as Ref.LongRef
                val manager = logManager as LogManager
                val line = o as String
                writer.element.write(line)
                writer.element.newLine()
                // Adds the line's character count plus one for the newline, so a 99-character line
                // adds 100.
                bytesWritten.element += (line.length + 1).toLong()
                // Start a new log file once 2 MiB have been written to the current one
                if (bytesWritten.element >= 2097152L) {
                    writer.element.flush()
                    writer.element.close()
                    // This runs only after the old writer is flushed and closed, and before the
                    // new file is created.
                    manager.prepareRotation()
                    val currentTimeMillis = System.currentTimeMillis()
                    val logsDir = File(manager.context.filesDir, "kestrel_logs")
                    logsDir.mkdirs()
                    val newFile = File(logsDir, "$currentTimeMillis.log")
                    // Replacing element inside the shared ObjectRef sends all later lines to the
                    // new file, using UTF-8 and an 8192-character buffer.
                    writer.element = BufferedWriter(OutputStreamWriter(FileOutputStream(newFile), Charsets.UTF_8), 8192)
                    // Resetting to zero makes the next threshold count only what is written to the
                    // new file.
                    bytesWritten.element = 0L
                    Log.d("LogManager", "Rotated to new log file: " + newFile.name)
                }
                Unit
            }
        }
    }
}
