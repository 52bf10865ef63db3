package com.torbedor.iReader.View.box;

import com.torbedor.iReader.app.APP;

/**
 * One step or item of a seek bar end / option list: its label, icons, colours and the value it
 * stands for.
 */
public class Aliquot {
    public String mContent;
    public int mSrcLeftDrawableId;
    public int mSrcRightDrawableId;
    public int mBackgroundId;
    public int mTextColor;
    public int mAliquotValue;
    public String mAliquotValueString;

    /**
     * @param contentResId label string, 0 for none
     * @param drawableId   icon, 0 for none
     * @param value        the value (or step) this item stands for
     */
    public Aliquot(int contentResId, int drawableId, int value) {
        mContent = contentResId == 0 ? "" : APP.getString(contentResId);
        mSrcLeftDrawableId = drawableId;
        mAliquotValue = value;
        mAliquotValueString = String.valueOf(value);
    }

    public Aliquot(String content, String value) {
        mContent = content;
        mAliquotValueString = value;
    }
}
