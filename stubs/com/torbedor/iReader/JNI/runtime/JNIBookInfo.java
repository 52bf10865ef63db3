// Stand-in for the native reading engine's opened-book record (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.runtime;

public class JNIBookInfo {
    public int mBookID;
    public String mTitle;
    public int mBookType;
    public boolean mIsFromEBK3Book;
}
