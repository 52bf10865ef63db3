package app.http;

import java.io.IOException;

/**
 * Header fields and chunks of the server's framed streams (DecodingInputStream).
 * The protected-content cipher is not part of this build: an encrypted chunk is refused.
 */
public class ChunkDecoder {

    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    public static int decode(byte[] buf, int off, int len, int key) throws IOException {
        throw new IOException("encrypted stream not supported");
    }
}
