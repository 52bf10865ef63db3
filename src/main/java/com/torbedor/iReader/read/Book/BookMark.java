/*
 * Holds one bookmark row, serializable, and turns it into the JSON object used for cloud sync; mID
 * and mBookID stay local and are not part of that JSON.
 */
package com.torbedor.iReader.read.Book;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 书签，对应 bookmark 表的一行
 */
public class BookMark implements Serializable {
    private static final long serialVersionUID = 1L;

    public long mID = -1;
    /** 所属 booklist 行 id */
    public long mBookID;
    public String mPositon;
    public float mPercent;
    public String mSummary;
    public long mDate;
    public int mStyle;

    /**
     * 云同步书签格式
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("markpostion", mPositon);
        json.put("marksummary", mSummary);
        // The percent goes out as text, so 0.25f is sent as "0.25".
        json.put("markpercent", String.valueOf(mPercent));
        json.put("markstyle", mStyle);
        json.put("marktime", mDate);
        return json;
    }
}
