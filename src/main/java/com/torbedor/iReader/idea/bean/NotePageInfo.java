/*
 * Parcelable paging state for a note list: current page, page size, total pages and total records,
 * all plain ints with no checks on their range or on how they relate to each other.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NotePageInfo implements Parcelable {

    public int current_page ;


    public int page_size;


    public int total_page; // 最大页数


    public int total_record;

    public int getCurrentPage() {
        return current_page;
    }

    public void setCurrentPage(int current_page) {
        this.current_page = current_page;
    }

    public int getPageSize() {
        return page_size;
    }

    public void setPageSize(int pageSize) {
        page_size = pageSize;
    }

    public int getTotalPage() {
        return total_page;
    }

    public void setTotalPage(int total_page) {
        this.total_page = total_page;
    }

    public int getTotalRecord() {
        return total_record;
    }

    public void setTotalRecord(int total_record) {
        this.total_record = total_record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order current_page, page_size, total_page, total_record. For example, 2,
        // 20, 5 and 93 go out as four ints that the constructor reads back into the same four
        // fields.
        dest.writeInt(this.current_page);
        dest.writeInt(this.page_size);
        dest.writeInt(this.total_page);
        dest.writeInt(this.total_record);
    }

    public NotePageInfo() {
    }

    public NotePageInfo(Parcel in) {
        // Reading is purely by position. Since all four values are ints, reading them in a
        // different order would not fail but would mix up the values.
        this.current_page = in.readInt();
        this.page_size = in.readInt();
        this.total_page = in.readInt();
        this.total_record = in.readInt();
    }

    public static final Creator<NotePageInfo> CREATOR = new Creator<NotePageInfo>() {
        @Override
        public NotePageInfo createFromParcel(Parcel source) {
            return new NotePageInfo(source);
        }

        @Override
        public NotePageInfo[] newArray(int size) {
            return new NotePageInfo[size];
        }
    };
}
