/*
 * Round-trips a repetitive JSON message through ZlibDeflater and ZlibInflater the way WebSocket
 * per-message deflate frames it. The sender compresses with a sync flush and cuts the trailer; the
 * receiver restores the trailer before inflating, and the result must equal the original bytes.
 */
package app.zlib

import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ZlibRoundTripTest {
    @Test
    fun deflatedWebSocketMessageInflatesBackToItsBytes() {
        val message = "{\"type\":\"heartbeat\",\"status\":\"ok\"}".repeat(40).encodeUtf8()

        // per-message deflate: raw deflate, sync-flushed, with the empty block trailer cut off
        val deflater = ZlibDeflater(false)
        deflater.deflaterSink.write(Buffer().write(message), message.size.toLong())
        deflater.deflaterSink.flush()
        val deflated = deflater.inputBuffer.readByteString()
        assertTrue(deflated.endsWith(ZlibConstants.SYNC_FLUSH_TRAILER))
        val frame = deflated.substring(0, deflated.size - ZlibConstants.SYNC_FLUSH_TRAILER.size)
        // Forty repeats of the same text must come out smaller than the input.
        assertTrue(frame.size < message.size)

        val inflater = ZlibInflater(false)
        // writeInt(0xffff) appends the four big-endian bytes 00 00 ff ff, the trailer that
        // per-message deflate drops from each frame.
        inflater.inputBuffer.write(frame).writeInt(0xffff)
        val out = Buffer()
        // One read may yield less than the whole message, so it loops until every byte is out.
        while (out.size < message.size) inflater.inflaterSource.read(out, Long.MAX_VALUE)
        assertEquals(message, out.readByteString())
        inflater.close()
        deflater.close()
    }
}
