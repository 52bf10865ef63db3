// Stand-in for the native reading engine's EBK3 catalogue entry (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.parser;

public class EBK3ChapterItem extends ChapterItem {
    private boolean mDeleted;
    private int mEditVersion;

    public EBK3ChapterItem(String name, int index) {
        super(name, index);
    }

    public int getChapIndex() {
        return mId;
    }

    public void setIndex(int index) {
        mId = index;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public void setEditVersion(int editVersion) {
        mEditVersion = editVersion;
    }
}
