package datausage2

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

/** Wraps a response body and hands [onRead] the number of bytes each read of it delivers. */
class CountingResponseBody(private val body: ResponseBody, private val onRead: (Long) -> Unit) : ResponseBody() {
    private val counted: BufferedSource by lazy { CountingSource(body.source(), this).buffer() }

    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun source(): BufferedSource = counted

    fun onBytesRead(n: Long) = onRead(n)
}
