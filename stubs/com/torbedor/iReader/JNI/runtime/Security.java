// Stand-in for the native request signer (the .so is not rebuilt). The signing secret lives only in the
// native library, so no signature is made: the hash is empty.
package com.torbedor.iReader.JNI.runtime;

public class Security {
    public static String hash(String content) {
        return "";
    }
}
