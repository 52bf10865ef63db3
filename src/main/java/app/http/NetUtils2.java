/*
 * Static, stateless helpers for the http channels: an empty-string test, a mime type looked up by
 * file extension with an octet-stream fallback, file existence, deletion and creation with parent
 * directories, host name resolution, and reading a whole stream as trimmed UTF-8 text.
 */
package app.http;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * File and string helpers of the http channels.
 */
public class NetUtils2 {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getMimeType(String path) {
        String type = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (!TextUtils.isEmpty(ext)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        // A missing or unknown extension, such as a path with no dot, gives
        // application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean fileExists(String path) {
        return !isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        File f = new File(path);
        return f.exists() && f.delete();
    }

    public static boolean createFile(String path) throws IOException {
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Returns false when the file already exists; the mkdirs result is not checked, so a
        // parent that could not be made surfaces as an IOException here.
        return f.createNewFile();
    }

    public static InetAddress resolveHost(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // Reads until end of stream without closing it, then cuts leading and trailing whitespace.
        return out.toString("UTF-8").trim();
    }
}
