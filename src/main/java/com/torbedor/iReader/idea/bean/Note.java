/*
 * Holds one note as it is shown in a list: like and reply counts, an author flag, the text content
 * with a preformatted Spanned copy, and nested circle, user and extension objects. It moves
 * between components as a Parcelable, writing its fields in a fixed order that the Parcel
 * constructor reads back in the same order, and it reports a UI type through DrmChecker. Only
 * setContent refreshes remarkFormat, so code that assigns content directly leaves remarkFormat as
 * it was.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.util2.StringUtil;

import reader.DrmChecker;

public class Note implements DrmChecker, Parcelable {

    /**
     * Values for type; a newly built note starts as NOTE_TYPE_NORMAL.
     */
    public static final int NOTE_TYPE_NORMAL = 0;
    public static final int NOTE_TYPE_FIRST = 1;

    public int type = NOTE_TYPE_NORMAL;

    public int id;

    public boolean liked;

    public int reply_num;

    public int like_num;

    public int is_author;

    public String name;

    public String rel;

    public String ts;

    public String content;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // When StringUtil.isEmpty reports the content empty, remarkFormat is cleared to null.
        // Otherwise the content is parsed as HTML by ZyEditorHelper.fromHtml and the result is
        // kept in remarkFormat.
        remarkFormat = StringUtil.isEmpty(content) ? null : ZyEditorHelper.fromHtml(content);
    }

    public NoteCircle circle ;

    public User user ;

    public ExtendInfo ext ;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public void setReplyNum(int reply_num) {
        this.reply_num = reply_num;
    }


    public int getLikeNum() {
        return like_num;
    }

    public void setLikeNum(int like_num) {
        this.like_num = like_num;
    }

    public void setIsAuthor(int isAuthor) {
        is_author = isAuthor;
    }

    /**
     * Only the value 1 counts as author, so 0, 2 or -1 all read as not the author.
     */
    public boolean isAuthor() {
        return is_author == 1 ;
    }


    public NoteCircle getCircle() {
        return circle;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // The boolean goes as one byte, 1 or 0, and the reader maps any non-zero byte back to
        // true.
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.reply_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.is_author);
        dest.writeString(this.name);
        dest.writeString(this.ts);
        dest.writeString(this.content);
        // Nested Parcelables may be null; writeParcelable records a null marker and readParcelable
        // returns null for it.
        dest.writeParcelable(this.circle, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.ext, flags);
        dest.writeString(this.rel);
        dest.writeInt(this.type);

    }

    public Note() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. remarkFormat is not part of
     * the parcel.
     */
    public Note(Parcel in) {
        this.id = in.readInt();
        this.liked = in.readByte() != 0;
        this.reply_num = in.readInt();
        this.like_num = in.readInt();
        this.is_author = in.readInt();
        this.name = in.readString();
        this.ts = in.readString();
        this.content = in.readString();
        this.circle = in.readParcelable(NoteCircle.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        this.rel = in.readString();
        this.type = in.readInt();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public int getUIType() {
        return 5;
    }


    /**
     * Spanned form of content, kept in step only by setContent.
     */
    public Spanned remarkFormat;


}
