/*
 * Builds raw HTTP/1.1 response heads as ASCII bytes and writes them to the stream. The 200 and 206
 * writers emit only the head, and the caller writes the body after it. The 404 writer sends a
 * complete answer with a text body, then flushes and closes the stream.
 */
package app.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Writes http/1.1 style responses for the book resources the layout engine asks for.
 */
public class ResourceUtil {

    private static final Charset ASCII = Charset.forName("US-ASCII");

    /** mime type by file extension */
    public static String getFileType(String path) {
        if (path == null) return "application/octet-stream";
        // The extension is the text after the last dot, lower-cased with the US locale so matching
        // does not depend on the device language; "a/B.JPG" gives "jpg", and a path with no dot
        // falls to octet-stream.
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "svg":
                return "image/svg+xml";
            case "css":
                return "text/css";
            case "htm":
            case "html":
            case "xhtml":
                return "text/html";
            case "ttf":
            case "otf":
                return "application/x-font-ttf";
            case "mp3":
                return "audio/mpeg";
            default:
                return "application/octet-stream";
        }
    }

    public static void writeHeader(OutputStream os, int length, String type) throws IOException {
        // The stream stays open, and the caller must follow with exactly length bytes of body.
        String header = "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nAccept-Ranges: bytes\r\n\r\n";
        os.write(header.getBytes(ASCII));
    }

    /**
     * 206 answer for bytes start..end-1 of a resource of total bytes.
     */
    public static void writeRangeHeader(OutputStream os, int length, String type, int start, int end, int total) throws IOException {
        // end is exclusive but Content-Range uses an inclusive last byte, so start 0, end 100,
        // total 500 gives "bytes 0-99/500".
        String header = "HTTP/1.1 206 Partial Content\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nContent-Range: bytes " + start + "-" + (end - 1) + "/" + total
                + "\r\nAccept-Ranges: bytes\r\n\r\n";
        os.write(header.getBytes(ASCII));
    }

    /** 404 answer naming the url that has no resource behind it */
    public static void writeResponse(OutputStream os, String url) throws IOException {
        // Content-Length counts UTF-8 bytes rather than characters, so a url with non-ASCII text
        // still gets the right length.
        byte[] body = ("not found: " + url).getBytes(Charset.forName("UTF-8"));
        String header = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\n\r\n";
        os.write(header.getBytes(ASCII));
        os.write(body);
        os.flush();
        // Callers must not write to the stream again after this answer.
        os.close();
    }
}
