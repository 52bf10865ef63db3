/*
 * Holds one album or photo entry: identifiers, names, cover path, URIs and sizes. Its layout math
 * switches on mImageType between album-style and photo-style cells. Equality and hashing rest only
 * on mAlbumId. Parcelable support carries a subset of the fields, with writeToParcel and CREATOR
 * handling the same fields in the same order.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.DeviceInfor;

public class Album implements Parcelable {

    public static final String Object = "Album";

    public String mId;
    public String mAlbumName;
    public int mAlbumId;
    /**
     * Starts at 1 and keeps that value unless a parcel or caller overwrites it; none of the
     * constructors set it.
     */
    public int mNum = 1;
    public String mNamePic;
    public String mCoverUrl;
    public Uri uri;
    public Uri uri_Thum;
    public boolean hasThum;
    public int mOrientation = 0;

    /**
     * Defaults to 0, which is SHOW_ALUME_STYLE, so an Album built without a type is laid out as an
     * album cell.
     */
    public int mImageType = 0;
    public static final int SHOW_ALUME_STYLE = 0;//显示相册格式
    public static final int SHOW_PHOTO_STYLE = 1;//显示照片格式

    public int mPosition = 0;

    public int mWidth;
    public int mHeight;

    public int mPhotoHeight;
    public int mPhotoWidth;

    public String mMimeType;


    public static Uri assignUri(Album album, Uri uri) {
        album.uri = uri;
        return uri;
    }

    /**
     * Album-style cells are 4:3, so an mWidth of 400 gives 300; any other type, not just
     * SHOW_PHOTO_STYLE, gets a square of mWidth.
     */
    public int getImageHeight() {
        if (mImageType == SHOW_ALUME_STYLE) {
            return mWidth * 3 / 4;
        } else {
            return mWidth;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Integer math on whatever DeviceInfor.DisplayWidth() returns. With 1080, album style gives
     * 360, three per row, and any other type gives 1080*6/26 = 249 after truncation.
     */
    public int getThumbWidth() {
        if (mImageType == SHOW_ALUME_STYLE) {
            return DeviceInfor.DisplayWidth() / 3;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }
    }

    public boolean isPhotoStyle() {
        return mImageType == SHOW_PHOTO_STYLE;
    }

    /**
     * Two albums are equal whenever their mAlbumId values match, whatever their names, covers or
     * URIs; hashCode returns the same id, so the pair stays consistent in hash-based collections.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Album)) {
            return false;
        }
        Album other = (Album) object;
        return mAlbumId == other.mAlbumId;
    }

    @Override
    public int hashCode() {
        return mAlbumId;
    }

    public static Uri assignThumbUri(Album album, Uri uri_Thum) {
        album.uri_Thum = uri_Thum;
        return uri_Thum;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            Album album = new Album();

            // Reads must follow writeToParcel's order exactly: four strings, two ints, then three
            // values. mAlbumId, mOrientation, mPosition, the sizes and mMimeType are not carried
            // and come back as their defaults, so mAlbumId is 0.
            album.mId = source.readString();
            album.mAlbumName = source.readString();
            album.mNamePic = source.readString();
            album.mCoverUrl = source.readString();
            album.mNum = source.readInt();
            album.mImageType = source.readInt();
            // The cast unboxes directly; writeToParcel always writes hasThum as a boxed boolean,
            // so the value read here is not null while the order matches.
            album.hasThum = (Boolean) source.readValue(getClass().getClassLoader());
            assignUri(album, (Uri) source.readValue(getClass().getClassLoader()));
            assignThumbUri(album, (Uri) source.readValue(getClass().getClassLoader()));
            return album;
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAlbumName);
        dest.writeString(mNamePic);
        dest.writeString(mCoverUrl);
        dest.writeInt(mNum);
        dest.writeInt(mImageType);
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);
    }

    /**
     * Replaces uri with the parsed cover path as a side effect, so any uri set earlier through
     * assignUri is lost.
     */
    public Uri parseCoverUri() {
        return uri = Uri.parse(mCoverUrl);
    }

    public Uri getThumbUri() {
        return uri_Thum;
    }

    public void setThumbUri(Uri uri_Thum) {
        this.uri_Thum = uri_Thum;
    }

    /**
     * Used by CREATOR, which fills the fields one by one from the parcel.
     */
    public Album() {
    }

    public Album(String id, int albumId, String albumName, String coverPath, int type) {
        this.mId = id;
        this.mAlbumId = albumId;
        this.mAlbumName = albumName;
        this.mCoverUrl = coverPath;
        this.mImageType = type;
    }

    public Album(String id, String coverPath, String albumName, String namePic, int type) {
        this.mId = id;
        this.mCoverUrl = coverPath;
        this.mAlbumName = albumName;
        this.mNamePic = namePic;
        this.mImageType = type;
    }


    public Album(String mId, String coverUrl, String mAlbumName, String mNamePic
            , int imageType, int photoWidth, int photoHeight, String mimeType) {
        this.mId = mId;
        this.mCoverUrl = coverUrl;
        this.mAlbumName = mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = imageType;

        this.mPhotoWidth = photoWidth;
        this.mPhotoHeight = photoHeight;
        this.mMimeType = mimeType;

    }

    public Album(String coverUrl, String mimeType, String name) {
        this.mCoverUrl = coverUrl;
        this.mMimeType = mimeType;
        this.mNamePic = name;
    }
}
