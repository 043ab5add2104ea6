/*
 * Inflates raw deflate data (no zlib header, as Inflater(true) expects) that sits in inputBuffer,
 * read out through inflaterSource. The noWrap argument is only stored. close() closes the source,
 * which also ends the Inflater.
 */
package app.zlib;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Inflater;

import okio.Buffer;
import okio.InflaterSource;
import okio.Source;

public final class ZlibInflater implements Closeable {
    public final Inflater inflater;
    public final InflaterSource inflaterSource;
    public final Buffer inputBuffer;
    public final boolean noWrap;

    public ZlibInflater(boolean z) {
        this.noWrap = z;
        this.inputBuffer = new Buffer();
        Inflater inflater = new Inflater(true);
        this.inflater = inflater;
        InflaterSource inflaterSource = new InflaterSource((Source) this.inputBuffer, inflater);
        this.inflaterSource = inflaterSource;
    }

    @Override
    public final void close() throws IOException {
        this.inflaterSource.close();
    }
}
