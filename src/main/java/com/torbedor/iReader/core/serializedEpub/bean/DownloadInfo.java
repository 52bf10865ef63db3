/*
 * Describes which book and chapter an order downloads, its fee unit and a chapter preview address,
 * parsed by fastjson from capitalised keys and passed between components as a Parcelable. toString
 * leaves out the preview address.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 订单的下载部分(ReadOrder 的 "DownloadInfo"): 哪本书哪一章, 计费单位, 试读地址。
 */
public class DownloadInfo implements Parcelable {
    @JSONField(name = "BookId")
    public int bookId;
    @JSONField(name = "BookName")
    public String bookName;
    @JSONField(name = "ChapterId")
    public int chapterId;
    /** 计费单位, 0 为整本 */
    @JSONField(name = "FeeUnit")
    public int feeUnit;
    @JSONField(name = "ChapterPreReadUrl")
    public String chapterPreReadUrl;

    public DownloadInfo() {
    }

    /**
     * Reads the five values in the order writeToParcel writes them. A new field needs the same
     * position on both sides, or chapterPreReadUrl and later values are read from the wrong place.
     */
    protected DownloadInfo(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        chapterId = in.readInt();
        feeUnit = in.readInt();
        chapterPreReadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeInt(chapterId);
        dest.writeInt(feeUnit);
        dest.writeString(chapterPreReadUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadInfo{bookId=" + bookId + ", bookName=" + bookName + ", chapterId=" + chapterId
                + ", feeUnit=" + feeUnit + "}";
    }
}
