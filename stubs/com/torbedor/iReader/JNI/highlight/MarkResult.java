// Stand-in for the native reading engine's highlight-merge result (the .so is not rebuilt): plain Java data.
// The engine fills it in createHighlight; unfilled it says "not merged".
package com.torbedor.iReader.JNI.highlight;

public class MarkResult {
    public boolean mMerged;
    public long[] mDelItems = new long[0];
    public String mMarkPosS;
    public String mMarkPosE;
    public int mParagraphMarkType = -1;
    public long mParagraphMarkID;

    public boolean isMerged() {
        return mMerged;
    }

    public long[] getDelItems() {
        return mDelItems;
    }

    public String getMarkPosS() {
        return mMarkPosS;
    }

    public String getMarkPosE() {
        return mMarkPosE;
    }

    public int getParagraphMarkType() {
        return mParagraphMarkType;
    }

    public long getParagraphMarkID() {
        return mParagraphMarkID;
    }
}
