/*
 * Parcelable record of a quoted passage: chapter and book numbers as ints, plus the chapter name,
 * a summary and a creation time kept as an unparsed string. In the shown code it travels as the
 * note inside ExtendInfo.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Quotation implements Parcelable {

    public int chapter;

    public int book;

    public String chapterName;

    public String summary;

    public String makeTime;


    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }


    public String getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The wire order is chapter, book, chapterName, summary, makeTime, with the two ints
        // first. The constructor must match this order field by field.
        dest.writeInt(this.chapter);
        dest.writeInt(this.book);
        dest.writeString(this.chapterName);
        dest.writeString(this.summary);
        dest.writeString(this.makeTime);
    }

    public Quotation() {
    }

    public Quotation(Parcel in) {
        // Null strings survive the round trip as null because writeString and readString both
        // accept them. makeTime is copied as text and never parsed.
        this.chapter = in.readInt();
        this.book = in.readInt();
        this.chapterName = in.readString();
        this.summary = in.readString();
        this.makeTime = in.readString();
    }

    public static final Creator<Quotation> CREATOR = new Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel source) {
            return new Quotation(source);
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };
}
