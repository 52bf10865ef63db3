// Stand-in for the native comic (cartoon) decoder (the .so is not rebuilt). Nothing is decrypted:
// headers read as null and opening/decoding answers NOT_DECODED, so no page is produced.
package com.torbedor.iReader.JNI.runtime;

public class cartcore {
    public static final int NOT_DECODED = -1;

    public String mPath;
    public String mToken;
    public boolean mTokenStatus;

    public cartcore(String path) {
        mPath = path;
    }

    public static String getEpubHeader(String headPath) {
        return null;
    }

    public static String decodeHeader(String path) {
        return null;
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
        return NOT_DECODED;
    }

    public int decodeOnlinePage(int bookId, int chapterId, byte[] data) {
        return NOT_DECODED;
    }

    /** Bytes written to buffer. */
    public int getImageData(int index, int size, byte[] buffer) {
        return 0;
    }
}
