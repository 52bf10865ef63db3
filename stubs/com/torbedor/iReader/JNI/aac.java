// Stand-in for the native audio (AAC) decoder (the .so is not rebuilt): no decoder, neutral answers.
package com.torbedor.iReader.JNI;

public class aac {
    /** Bytes of info JSON written to buf; -1: no decoder. */
    public static int getAacInfo(String path, byte[] buf, int size) {
        return -1;
    }

    public static void setPhoneCurtTime(long seconds) {
    }

    public static void setMemTime(String path) {
    }
}
