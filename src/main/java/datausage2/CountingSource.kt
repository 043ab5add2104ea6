/*
 * Forwards an Okio source unchanged while, depending on the constructor used, either reporting
 * each positive read count to a CountingResponseBody or recording the exception a read threw.
 */
package datausage2

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source

// Mode 0 reports bytes read to the owning body; mode 1 remembers the last read failure.
class CountingSource : ForwardingSource {
    val mode: Int
    /**
     * Holds the CountingResponseBody in mode 0 and the last caught exception in mode 1.
     */
    var payload: Any? = null

    constructor(delegate: Source) : super(delegate) {
        mode = 1
    }

    constructor(delegate: BufferedSource, callback: CountingResponseBody) : super(delegate) {
        mode = 0
        payload = callback
    }

    override fun read(sink: Buffer, byteCount: Long): Long {
        when (mode) {
            0 -> {
                val read = super.read(sink, byteCount)
                // End of stream returns -1 and zero-byte reads add nothing; callback errors are
                // swallowed so counting never breaks the read.
                if (read > 0L) {
                    try {
                        (payload as CountingResponseBody).onBytesRead(read)
                    } catch (_: Throwable) {
                    }
                }
                return read
            }
            else -> {
                try {
                    return super.read(sink, byteCount)
                } catch (e: Exception) {
                    payload = e
                    throw e
                }
            }
        }
    }
}
