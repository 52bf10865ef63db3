// Stand-in for the native reading engine's HTML block record (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.ui;

public class JNIHtmlItem {
    public String htmlPath;
    public byte[] htmlData;
}
