/*
 * Holds the book part of an order as fastjson parses it and passes it between Android components
 * as a Parcelable. The book fields map by name, while the "type" and "data" keys go through
 * setters into the nested CatalogResInfo. The parcel constructor and writeToParcel must list all
 * eight values in the same order, or later values are read into the wrong fields.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 订单里的书目信息(ReadOrder 的 "bookCatalog"): 书, 它替换的旧书(relBookId), 以及资源分类
 * ("type" 与 "data" 的 genreId/genreName/orderId), 后者加入书架时记到 BookItem 的 mResource*。
 */
public class BookCatalog implements Parcelable {
    public int bookId;
    public String bookName;
    public int bookType;
    /** 被本书替换的旧书 id, 0 为无 */
    public int relBookId;
    /**
     * Left out of fastjson's field mapping in both directions, so it is filled only through
     * setType and setData; the initializer makes sure it exists before either setter runs.
     */
    @JSONField(serialize = false, deserialize = false)
    public CatalogResInfo catalogResInfo = new CatalogResInfo();

    public static class CatalogResInfo {
        public int resourceId;
        public String resourceName = "";
        public int resourceType;
        public int resourceVersion;
    }

    public BookCatalog() {
    }

    @JSONField(name = "type")
    public void setType(int type) {
        catalogResInfo.resourceType = type;
    }

    /**
     * A null "data" leaves the defaults (0 and ""). Missing keys read as 0 through getIntValue,
     * and a null genreName becomes "". For example, {"genreId":12,"orderId":3} gives resourceId
     * 12, resourceName "" and resourceVersion 3.
     */
    @JSONField(name = "data")
    public void setData(com.alibaba.fastjson.JSONObject data) {
        if (data != null) {
            catalogResInfo.resourceId = data.getIntValue("genreId");
            catalogResInfo.resourceName = data.getString("genreName") == null ? "" : data.getString("genreName");
            catalogResInfo.resourceVersion = data.getIntValue("orderId");
        }
    }

    protected BookCatalog(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        bookType = in.readInt();
        relBookId = in.readInt();
        catalogResInfo.resourceId = in.readInt();
        catalogResInfo.resourceName = in.readString();
        catalogResInfo.resourceType = in.readInt();
        catalogResInfo.resourceVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeInt(bookType);
        dest.writeInt(relBookId);
        dest.writeInt(catalogResInfo.resourceId);
        dest.writeString(catalogResInfo.resourceName);
        dest.writeInt(catalogResInfo.resourceType);
        dest.writeInt(catalogResInfo.resourceVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BookCatalog> CREATOR = new Creator<BookCatalog>() {
        @Override
        public BookCatalog createFromParcel(Parcel in) {
            return new BookCatalog(in);
        }

        @Override
        public BookCatalog[] newArray(int size) {
            return new BookCatalog[size];
        }
    };

    @Override
    public String toString() {
        return "BookCatalog{bookId=" + bookId + ", bookName=" + bookName + ", relBookId=" + relBookId + "}";
    }
}
