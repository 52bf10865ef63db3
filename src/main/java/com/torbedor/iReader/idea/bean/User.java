/*
 * Parcelable profile of a note's author: login name, nickname, avatar and avatar frame as strings,
 * a level number and a VIP flag. Its fields are written and read back in one fixed order: name,
 * avatar, nick, level, is_vip, avatarFrame.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    public String name;

    public String avatar;

    public String nick;

    public int level;

    public boolean is_vip;

    public String avatarFrame ;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarFrame() {
        return avatarFrame;
    }

    public void setAvatarFrame(String avatarFrame) {
        this.avatarFrame = avatarFrame;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return is_vip;
    }

    public void setVip(boolean is_vip) {
        this.is_vip = is_vip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.nick);
        dest.writeInt(this.level);
        // The flag is sent as a byte, 1 for true and 0 for false; on reading, any non-zero byte
        // gives true.
        dest.writeByte(this.is_vip ? (byte) 1 : (byte) 0);
        // avatarFrame is written last, so the constructor reads it last too. A new field appended
        // after it on both sides keeps the two sides aligned.
        dest.writeString(this.avatarFrame);
    }

    public User() {
    }

    /**
     * Reads strictly in write order. A mismatch between the string and int positions here would
     * misread every field after it.
     */
    public User(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
        this.nick = in.readString();
        this.level = in.readInt();
        this.is_vip = in.readByte() != 0;
        this.avatarFrame = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
