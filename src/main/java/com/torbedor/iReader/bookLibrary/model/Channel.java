/*
 * Holds one channel entry and supports cloning and Parcelable transfer. equals and hashCode use
 * only id, so channels with the same id match in sets and maps even if their other fields differ.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 * mFragmentClient is not parcelled, so it is null after unparcelling.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import client.FragmentClient;

public class Channel implements Cloneable, Parcelable {

    /**
     * These key strings match the field names, except IS_EDIT for isEditable and PREFERENCE for
     * preference.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SORT_INDEX = "sortIndex";
    public static final String IS_EDIT = "isEdit";
    public static final String SHOW_NEW_ICON = "showNewIcon";
    public static final String URL = "url";
    public static final String ISNATIVE = "isNative";
    public static final String PREFERENCE = "preferenceKey";
    public String id;
    public String name;
    public boolean isEditable;
    public boolean showNewIcon;
    public int sortIndex;
    public String url;
    public boolean isNative;
    public FragmentClient mFragmentClient;
    public int preference;

    public Channel() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field values, so the copy shares the same strings and
        // mFragmentClient object.
        return (Channel) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Channel)) {
            return false;
        }
        return ((Channel) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        // Booleans are written as a 1 or 0 byte; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (showNewIcon ? 1 : 0));
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        // isNative is written as an int rather than a byte, so the reader at the matching step
        // must use readInt.
        dest.writeInt(isNative ? 1 : 0);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        isEditable = in.readByte() != 0;
        showNewIcon = in.readByte() != 0;
        sortIndex = in.readInt();
        preference = in.readInt();
        // This must stay last, matching the write order; reading out of order would shift every
        // later value.
        isNative = in.readInt() == 1;
    }
}
