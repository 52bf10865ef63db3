/*
 * Holds an action together with charging, download, catalog and chapter-pack data. Fastjson maps
 * it from JSON, and it is carried between components as a Parcelable.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ReadOrder implements Parcelable {
    @JSONField(name = "Action")
    public String action;
    @JSONField(name = "Charging")
    public ChargingInfo chargingInfo;
    @JSONField(name = "DownloadInfo")
    public DownloadInfo downloadInfo;
    /**
     * The fields without a JSONField name are matched by their own names when fastjson maps them.
     */
    public BookCatalog bookCatalog;
    public int mRequestBookId;
    public String mPreReadValue;
    public ChapPackFeeInfo mChapPackInfo;
    @JSONField(name = "tplInfo")
    public FeePreInfo mFeePreInfo;

    public ReadOrder() {
    }

    @Override
    public String toString() {
        return "ReadOrder{" +
                "action='" + action + '\'' +
                ", chargingInfo=" + chargingInfo +
                ", downloadInfo=" + downloadInfo +
                ", bookCatalog=" + bookCatalog +
                ", mChapPackInfo=" + mChapPackInfo +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only action, chargingInfo, downloadInfo, bookCatalog and mChapPackInfo are written. A
        // copy rebuilt from the parcel has mRequestBookId, mPreReadValue and mFeePreInfo at their
        // defaults. The write order must match the read order in ReadOrder(Parcel).
        dest.writeString(this.action);
        dest.writeParcelable(this.chargingInfo, flags);
        dest.writeParcelable(this.downloadInfo, flags);
        dest.writeParcelable(this.bookCatalog, flags);
        dest.writeParcelable(this.mChapPackInfo, flags);
    }

    /**
     * Reads in the same order as writeToParcel, and passes each nested type's class loader so its
     * Parcelable can be found.
     */
    public ReadOrder(Parcel in) {
        this.action = in.readString();
        this.chargingInfo = in.readParcelable(ChargingInfo.class.getClassLoader());
        this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
        this.bookCatalog = in.readParcelable(BookCatalog.class.getClassLoader());
        this.mChapPackInfo = in.readParcelable(ChapPackFeeInfo.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild ReadOrder objects and arrays from a parcel.
     */
    public static final Creator<ReadOrder> CREATOR = new Creator<ReadOrder>() {
        @Override
        public ReadOrder createFromParcel(Parcel source) {
            return new ReadOrder(source);
        }

        @Override
        public ReadOrder[] newArray(int size) {
            return new ReadOrder[size];
        }
    };
}
