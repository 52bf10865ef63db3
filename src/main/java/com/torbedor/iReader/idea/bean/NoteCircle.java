/*
 * Parcelable record of the circle a note belongs to, holding five strings: cover image, type,
 * description, name and code. writeToParcel and the Parcel constructor handle them in the same
 * order, image, circle_type, circle_desc, circle_name, circle_code, and that shared order is what
 * lets a parceled circle be read back correctly.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteCircle implements Parcelable {
    public String image; //圈子封面地址
    public String circle_type;// 圈子类型
    public String circle_desc;//圈子描述
    public String circle_name;//圈子名称
    public String circle_code;//圈子编码

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCircleType() {
        return circle_type;
    }

    public  void setCircleType(String circle_type) {
        this.circle_type = circle_type;
    }

    public String getCircleDesc() {
        return circle_desc;
    }

    public void setCircleDesc(String circle_desc) {
        this.circle_desc = circle_desc;
    }

    public String getCircleName() {
        return circle_name;
    }

    public void setCircleName(String circle_name) {
        this.circle_name = circle_name;
    }

    public String getCircleCode() {
        return circle_code;
    }

    public void setCircleCode(String circle_code) {
        this.circle_code = circle_code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value goes through writeString, which accepts null, so an unset field comes back as
        // null and not as an empty string.
        dest.writeString(this.image);
        dest.writeString(this.circle_type);
        dest.writeString(this.circle_desc);
        dest.writeString(this.circle_name);
        dest.writeString(this.circle_code);
    }

    public NoteCircle() {
    }

    /**
     * Reads the five strings by position. Because all five have the same type, swapping two lines
     * here or in writeToParcel would not fail; it would put one field's text into another.
     */
    public NoteCircle(Parcel in) {
        this.image = in.readString();
        this.circle_type = in.readString();
        this.circle_desc = in.readString();
        this.circle_name = in.readString();
        this.circle_code = in.readString();
    }

    public static final Creator<NoteCircle> CREATOR = new Creator<NoteCircle>() {
        @Override
        public NoteCircle createFromParcel(Parcel source) {
            return new NoteCircle(source);
        }

        @Override
        public NoteCircle[] newArray(int size) {
            return new NoteCircle[size];
        }
    };
}
