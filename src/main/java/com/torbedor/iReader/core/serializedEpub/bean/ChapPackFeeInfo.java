/*
 * Carries a book id, a book name and a starting chapter index between Android components as a
 * Parcelable, with a toString for logging.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which chapter pack of a serial book to buy/download: the book and the first chapter index.
 */
public class ChapPackFeeInfo implements Parcelable {
    public int bookId;
    public String bookName;
    public int startIndex;

    public ChapPackFeeInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (bookId, bookName, startIndex); changing one
     * side alone makes each later field read the wrong data.
     */
    protected ChapPackFeeInfo(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        startIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeInt(startIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChapPackFeeInfo> CREATOR = new Creator<ChapPackFeeInfo>() {
        @Override
        public ChapPackFeeInfo createFromParcel(Parcel in) {
            return new ChapPackFeeInfo(in);
        }

        @Override
        public ChapPackFeeInfo[] newArray(int size) {
            return new ChapPackFeeInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ChapPackFeeInfo{bookId=" + bookId + ", bookName=" + bookName + ", startIndex=" + startIndex + "}";
    }
}
