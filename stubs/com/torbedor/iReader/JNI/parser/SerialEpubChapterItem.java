// Stand-in for the native reading engine's serialized-EPUB catalogue entry (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.parser;

public class SerialEpubChapterItem extends EBK3ChapterItem {
    public String mChapFiles;
    public String mChapWords;
    public String mChapSizes;

    public SerialEpubChapterItem(String name, int index) {
        super(name, index);
    }
}
