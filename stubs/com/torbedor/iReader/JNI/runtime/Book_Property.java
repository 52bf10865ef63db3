// Stand-in for the native reading engine's book header record (the .so is not rebuilt): plain Java data.
// The engine fills it from a book file's header; here LayoutCore reads the header line of a book in the stand-in's
// own form (getFileBookProperty, getBookProperty), and other files give null.
package com.torbedor.iReader.JNI.runtime;

public class Book_Property {
    public int mBookId;
    public String mBookName;
    public String mBookAuthor;
    public int mBookType;
    public int mLayoutType;
    public int mMagazineId;
    public String mMagazineName;
    public int mZYBookType;
    public int mCartoonPaintId;
    public boolean mIsZYCartoon;
    public boolean mIsZYEpub;
    public boolean mIsZYEpubTrail;
    public boolean mIsOnline;
    public boolean mCanFanjian = true;
    public boolean mCanTTS = true;
    public boolean isFineBookNotFromEbk;

    public int getBookId() {
        return mBookId;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public int getBookType() {
        return mBookType;
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    public int getBookMagazineId() {
        return mMagazineId;
    }

    public String getBookMagazineName() {
        return mMagazineName;
    }

    public int getZYBookType() {
        return mZYBookType;
    }

    public int getCartoonPaintId() {
        return mCartoonPaintId;
    }

    public boolean isZYCartoon() {
        return mIsZYCartoon;
    }

    public boolean isZYEpub() {
        return mIsZYEpub;
    }

    public boolean isZYEpubTrail() {
        return mIsZYEpubTrail;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public boolean canFanjianConversion() {
        return mCanFanjian;
    }

    public boolean canTextToSpeach() {
        return mCanTTS;
    }
}
