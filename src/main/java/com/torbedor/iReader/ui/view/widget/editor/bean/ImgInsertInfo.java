package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.text.TextUtils;

/**
 * An image inserted into an idea. mLocalPath is the picked file; once uploaded the server gives
 * saveImgurl (sent back with the post) and showImgurl (for display).
 */
public class ImgInsertInfo {
    public String mLocalPath;
    public String mCircleId;
    public String saveImgurl;
    public String showImgurl;
    public int width;
    public int height;

    public boolean isUploaded() {
        return !TextUtils.isEmpty(saveImgurl);
    }
}
