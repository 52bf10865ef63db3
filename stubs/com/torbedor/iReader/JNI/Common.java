// Stand-in for the native engine's data transform (the .so is not rebuilt): without the engine the
// bytes are left unchanged, so encode and decode still round-trip.
package com.torbedor.iReader.JNI;

public class Common {
    public static void DataEncode(byte[] data, int length, int key) {
    }

    public static void DataDecode(byte[] data, int length, int key) {
    }
}
