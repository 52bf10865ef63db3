/*
 * Computes MD5 digests of strings, byte arrays, files and streams, turning them into lower-case
 * hex with getString and back to bytes with getByte. Failures are logged and come back as an empty
 * string from the getMD5 forms, and as null from the file and stream forms.
 */
package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 摘要, as lower-case hex strings or raw bytes.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getMD5(String source) {
        if (source == null) return "";
        // Text is hashed as UTF-8 bytes, so the same string gives the same digest on every device.
        return getMD5(source.getBytes(Charset.forName("UTF-8")));
    }

    public static String getMD5(byte[] source) {
        if (source == null) return "";
        try {
            // An empty result means either null input or a digest failure; callers cannot tell
            // them apart.
            return getString(MessageDigest.getInstance("MD5").digest(source));
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static String md5(String source) {
        return getMD5(source);
    }

    public static String GetMD5Code(String source) {
        return getMD5(source);
    }

    /** Digest of the file's bytes, null when it cannot be read. */
    public static byte[] md5(File file) {
        if (file == null || !file.exists()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return digest(in);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(in);
        }
    }

    /** Hex digest of the stream, null on read error. The stream is closed. */
    public static String fileMD5(InputStream in) {
        try {
            return getString(digest(in));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(in);
        }
    }

    private static byte[] digest(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[8192];
        int len;
        // Fed in 8 KB chunks, so a large file never has to fit in memory.
        while ((len = in.read(buf)) > 0) {
            md.update(buf, 0, len);
        }
        return md.digest();
    }

    /** bytes -> lower-case hex */
    public static String getString(byte[] b) {
        if (b == null) return "";
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The shift sign-extends, so the mask keeps only four bits: byte -1 (0xFF) gives 15
            // and 15, that is "ff".
            out[i * 2] = HEX[(b[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[b[i] & 0xF];
        }
        return new String(out);
    }

    /** hex -> bytes; null for a null or odd-length or non-hex string. */
    public static byte[] getByte(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit takes upper or lower case and returns -1 for anything else.
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            // For example "a5" gives 0xA5, stored as the byte -91.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
