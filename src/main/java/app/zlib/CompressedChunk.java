/*
 * Pairs a ByteString with an int index; the constructor takes them in the opposite order.
 */
package app.zlib;

import okio.ByteString;

public final class CompressedChunk {
    public final int index;
    public final ByteString data;

    public CompressedChunk(ByteString byteString, int n) {
        this.index = n;
        this.data = byteString;
    }
}
