/*
 * Wraps a single ByteString payload with no further behavior.
 */
package app.zlib;

import okio.ByteString;

public final class RawBlock {
    public final ByteString payload;

    public RawBlock(ByteString byteString) {
        this.payload = byteString;
    }
}
