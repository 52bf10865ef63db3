/*
 * Input stream that drops newline and carriage-return bytes at the start of a line, so blank lines
 * and leading newlines never reach the reader, and whose block read returns at most one line per
 * call.
 */
package app.behavior;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取事件缓存文件的流. 缓存行由 EventUploader 明文写入, 读时跳过行首的空白行.
 */
public class FilterInputStream extends java.io.FilterInputStream {
    private boolean mLineStart = true;

    public FilterInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c;
        do {
            c = super.read();
        } while (mLineStart && (c == '\n' || c == '\r'));
        // A -1 at end of stream also clears the flag. After "\r\n", the '\n' sets it, so following
        // blank lines are skipped.
        mLineStart = c == '\n';
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
            // Stopping after '\n' makes each call return a single line, or less if len is reached
            // first.
            if (c == '\n') {
                break;
            }
        }
        return n;
    }
}
