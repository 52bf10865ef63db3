/*
 * Parcelable page of notes returned together: a LinkedList of Note, a rel string, a note count and
 * the paging info. The list is parceled element by element through writeList and rebuilt with
 * Note's class loader, so each Note goes through its own CREATOR.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class WonderfulNoteInfo implements Parcelable {

    public LinkedList<Note> list ;

    public LinkedList<Note> getList() {
        return list;
    }

    public void setList(LinkedList<Note> list) {
        this.list = list;
    }

    public String rel;

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getRel() {
        return rel;
    }

    /**
     * Stored separately from list and not computed from it, so it can differ from list.size().
     */
    public int noteCount ;

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }



    public NotePageInfo pageInfo ;

    public NotePageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(NotePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.list);
        dest.writeString(this.rel);
        dest.writeInt(this.noteCount);
        // pageInfo may be null; it is written with a null marker and read back as null.
        dest.writeParcelable(this.pageInfo, flags);
    }

    public WonderfulNoteInfo() {
    }

    public WonderfulNoteInfo(Parcel in) {
        // readList appends into an existing list, so a new LinkedList is created first, and the
        // field is never null after unparceling.
        this.list = new LinkedList<Note>();
        in.readList(this.list, Note.class.getClassLoader());
        this.rel = in.readString();
        this.noteCount = in.readInt();
        this.pageInfo = in.readParcelable(NotePageInfo.class.getClassLoader());
    }

    public static final Creator<WonderfulNoteInfo> CREATOR = new Creator<WonderfulNoteInfo>() {
        @Override
        public WonderfulNoteInfo createFromParcel(Parcel source) {
            return new WonderfulNoteInfo(source);
        }

        @Override
        public WonderfulNoteInfo[] newArray(int size) {
            return new WonderfulNoteInfo[size];
        }
    };
}
