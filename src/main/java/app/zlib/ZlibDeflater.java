/*
 * Compresses bytes written to deflaterSink into inputBuffer as raw deflate data, with no zlib
 * header or trailer, at the Deflater's default level (-1). The noWrap argument is only stored.
 * close() closes the sink, which finishes the stream and ends the Deflater.
 */
package app.zlib;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Deflater;

import okio.Buffer;
import okio.DeflaterSink;
import okio.Sink;

public final class ZlibDeflater implements Closeable {
    public final Deflater deflater;
    public final DeflaterSink deflaterSink;
    public final Buffer inputBuffer;
    public final boolean noWrap;

    public ZlibDeflater(boolean z) {
        this.noWrap = z;
        this.inputBuffer = new Buffer();
        Deflater deflater = new Deflater(-1, true);
        this.deflater = deflater;
        DeflaterSink deflaterSink = new DeflaterSink((Sink) this.inputBuffer, deflater);
        this.deflaterSink = deflaterSink;
    }

    @Override
    public final void close() throws IOException {
        this.deflaterSink.close();
    }
}
