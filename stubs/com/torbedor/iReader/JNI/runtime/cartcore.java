// Stand-in for the native comic (cartoon) decoder (the .so is not rebuilt). Nothing is decrypted:
// a plain stand-in that lets the reader run on the stand-in backend, whose chapter heads and pages
// are served unencrypted. Heads read back as the file's text (the header JSON); an online page's
// bytes are handed back as they are (the reader then decodes the image with BitmapFactory), an
// empty page answers 408 (cannot decode). Local chapter packages (.zyp) cannot be opened: 408 too,
// so the reader shows the page as failed.
package com.torbedor.iReader.JNI.runtime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class cartcore {
    public static final int DECODED = 0;
    public static final int CANNOT_DECODE = 408;

    public String mPath;
    public String mToken;
    public boolean mTokenStatus;

    public cartcore(String path) {
        mPath = path;
    }

    public static String getEpubHeader(String headPath) {
        return decodeHeader(headPath);
    }

    public static String decodeHeader(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setTokenStatus(boolean status) {
        mTokenStatus = status;
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    public int openBook() {
        return CANNOT_DECODE;
    }

    public int decodeOnlinePage(int bookId, int chapterId, byte[] data) {
        return data == null || data.length == 0 ? CANNOT_DECODE : DECODED;
    }

    /** Bytes written to buffer. */
    public int getImageData(int index, int size, byte[] buffer) {
        return 0;
    }
}
