// Stand-in for the native reading engine's chapter patch record (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.ui;

public class JNIChapterPatchItem {
    public String patchId;
    public String htmlPath;
    public byte[] htmlData;

    public JNIChapterPatchItem(String patchId, String htmlPath, byte[] htmlData) {
        this.patchId = patchId;
        this.htmlPath = htmlPath;
        this.htmlData = htmlData;
    }

    @Override
    public String toString() {
        return "JNIChapterPatchItem{patchId=" + patchId + ", htmlPath=" + htmlPath + ", bytes="
                + (htmlData == null ? 0 : htmlData.length) + "}";
    }
}
