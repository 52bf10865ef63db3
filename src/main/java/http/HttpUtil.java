/*
 * Static helpers that read lowercase header keys. isGzip tells whether to call decompress, and
 * getCharset picks the charset for turning the body into text. Each helper accepts a null map.
 */
package http;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 按响应头处理响应体: gzip 解压和字符集。头的键为小写。
 */
public class HttpUtil {
    public static final String DEFAULT_CHARSET = "UTF-8";

    public static boolean isGzip(Map<String, String> headers) {
        if (headers == null) {
            return false;
        }
        String encoding = headers.get("content-encoding");
        // The value is compared case-insensitively, so "GZIP" or "x-gzip, deflate" match; the key
        // must already be lowercase.
        return encoding != null && encoding.toLowerCase().contains("gzip");
    }

    /**
     * 解压失败时返回原数据
     */
    public static byte[] decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
            // Starts at twice the input size as a guess; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LOG.e(e);
            // Non-gzip or truncated input falls back to the original bytes, so callers can't tell
            // a failed decompression from a success.
            return data;
        } finally {
            FILE.close(in);
        }
    }

    /**
     * Content-Type 中 charset 的值, 没有时为 UTF-8。例: "text/html; charset=GBK" 得 "GBK"。
     */
    public static String getCharset(Map<String, String> headers) {
        String type = headers == null ? null : headers.get("content-type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    // Strips quotes, so charset="GBK" gives GBK. An empty value moves on to later
                    // parts and finally to UTF-8.
                    String charset = part.substring(8).trim().replace("\"", "");
                    if (charset.length() > 0) {
                        return charset;
                    }
                }
            }
        }
        return DEFAULT_CHARSET;
    }
}
