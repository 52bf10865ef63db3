/*
 * Parcelable holder for one optional Quotation, stored as note, so that it can travel inside a
 * Note's parcel.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendInfo implements Parcelable{


    public Quotation note;


    public ExtendInfo() {
    }

    public Quotation getNote() {
        return note;
    }

    public void setNote(Quotation note) {
        this.note = note;
    }

    /**
     * Reads back the single nested Parcelable, using Quotation's class loader to find its CREATOR.
     * A null note is written as a null marker and comes back as null.
     */
    public ExtendInfo(Parcel in) {
        note = in.readParcelable(Quotation.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(note, flags);
    }

    public static final Creator<ExtendInfo> CREATOR = new Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel in) {
            return new ExtendInfo(in);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };

}
