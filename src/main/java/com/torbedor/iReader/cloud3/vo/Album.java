/*
 * Album is a book entry that fastjson reads from JSON by the field names given. Its four
 * overridden getters turn id, name, pinyin and time into what BookEntry expects, and they are left
 * out of serialization.
 */
package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;

import sync.model.BookEntry;

public class Album extends BookEntry {
    @JSONField(name = "id")
    public int id;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "author")
    public String author;

    @JSONField(name = "type")
    public int type;

    @JSONField(name = "assetsTime")
    public long assetsTime;

    @JSONField(name = "mPinYin")
    public String mPinYin;

    @Override
    @JSONField(serialize = false)
    public String getBookId() {
        return String.valueOf(id);
    }

    @Override
    @JSONField(serialize = false)
    public String getBookName() {
        return name;
    }

    @Override
    @JSONField(serialize = false)
    public String getPinYin() {
        // The pinyin is computed from name only while mPinYin is empty, and the result is cached.
        // An empty result becomes "", so this never returns null.
        if (TextUtils.isEmpty(mPinYin)) {
            mPinYin = core.getPinYinStr(name);
        }
        if (TextUtils.isEmpty(mPinYin)) {
            mPinYin = "";
        }
        return mPinYin;
    }

    @JSONField(serialize = false)
    @Override
    public long getTime() {
        // Multiplies by 1000; for example, 1700 becomes 1700000.
        return assetsTime * 1000;
    }
}
