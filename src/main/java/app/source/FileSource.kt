package app.source

import common.AppUtils
import okio.BufferedSource
import okio.FileSystem
import okio.buffer
import util.Closer

class FileSource(private var buffer: BufferedSource?, private val scope: AppUtils) : Source2() {
    private var closed = false
    override fun getScope(): AppUtils = scope

    @Synchronized override fun openBuffer(): BufferedSource {
        // Once closed, the source refuses to hand out a buffer again.
        if (closed) throw IllegalStateException("closed")
        return buffer ?: FileSystem.SYSTEM.source(null!!).buffer().also { buffer = it }
    }

    /**
     * Both methods lock on this, so close cannot interleave with openBuffer setting the buffer.
     */
    @Synchronized override fun close() { closed = true; buffer?.let { Closer.close(it) } }
}
