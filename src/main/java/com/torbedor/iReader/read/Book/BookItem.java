/*
 * Serializable shelf record made of public fields. toJson writes a fixed subset of them as a JSON
 * string, and toString gives a short form with ids, type and file.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.tools.FILE;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 书架图书记录，对应 booklist 表的一行（资源字段来自 book_ext 表）
 */
public class BookItem implements Serializable {
    /**
     * Kept fixed, because Java serialization rejects stored objects whose serialVersionUID differs
     * from the class's.
     */
    private static final long serialVersionUID = 1L;

    /** booklist 表行 id，未入库时为 -1 */
    public long mID = -1;
    /** 书城图书 id */
    public int mBookID;
    public int mType;
    /** 文件路径 */
    public String mFile;
    public String mName;
    public String mAuthor;
    public String mCoverPath;
    public boolean mIsUserDefCover;
    public String mCharset;
    public String mPinYin;
    public String mPinYinAll;
    /** 所在分类（文件夹） */
    public String mClass;
    public String mReadPosition;
    public float mReadPercent;
    public String mReadSumary;
    public long mReadTime;
    public String mLastPageTitle;
    public long mLastUpdateDate;
    public String mDownUrl;
    public int mDownStatus;
    public int mDownTotalSize;
    public int mNewChapCount;
    public int mAutoOrder;
    /** 1 = 已完结 */
    public int mBookOverStatus;
    public int mBookSrc;
    public int mUnLockChap;
    public int mShelfOrderWeight;
    public boolean mShelfHide;

    public int mResourceId;
    public String mResourceName;
    public int mResourceType;
    public int mResourceVersion;

    public BookItem() {
    }

    /** 文件的书: 书名取文件名 */
    public BookItem(String file) {
        mFile = file;
        // Other fields keep their defaults: mID is -1, numbers are 0 and strings are null.
        mName = FILE.getNameNoPostfix(file);
    }

    /**
     * 杂志资源：资源类型 1 并带有杂志 id
     */
    public boolean isMagazine() {
        // Both conditions must hold; resource type 1 with id 0 is not a magazine.
        return mResourceType == 1 && mResourceId != 0;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mID);
            json.put("bookId", mBookID);
            json.put("type", mType);
            // JSONObject.put with a null value removes the key, so a null name, author, path,
            // class or position is left out of the output.
            json.put("name", mName);
            json.put("author", mAuthor);
            json.put("filePath", mFile);
            json.put("coverPath", mCoverPath);
            json.put("class", mClass);
            json.put("readPosition", mReadPosition);
            // Written as a double, so 0.25f becomes 0.25, while 0.1f shows float rounding as
            // 0.10000000149011612.
            json.put("readPercent", (double) mReadPercent);
            json.put("readTime", mReadTime);
            json.put("downStatus", mDownStatus);
            json.put("downTotalSize", mDownTotalSize);
            json.put("newChapCount", mNewChapCount);
            json.put("autoOrder", mAutoOrder);
            json.put("bookOverStatus", mBookOverStatus);
        } catch (JSONException e) {
            // values are plain, put never throws here
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Only ids, type and file are shown; name and reading state are left out.
        return "BookItem{id=" + mID + ", bookId=" + mBookID + ", type=" + mType + ", file=" + mFile + "}";
    }
}
