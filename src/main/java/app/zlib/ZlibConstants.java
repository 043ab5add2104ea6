/*
 * Holds one shared ByteString constant, parsed from hex once when the class loads.
 */
package app.zlib;

import okio.ByteString;

public abstract class ZlibConstants {
    public static final ByteString SYNC_FLUSH_TRAILER;

    static {
        SYNC_FLUSH_TRAILER = ByteString.Companion.decodeHex("000000ffff");
    }
}
