// Stand-in for the native reading engine's error record (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.engine;

public class ZLError {
    public int code;
    public String msg;

    @Override
    public String toString() {
        return "ZLError{code=" + code + ", msg=" + msg + "}";
    }
}
