/*
 * Content provider that answers only query, passing selection, sort order and arguments straight
 * to DBAdapter.queryBooks; projection and uri are ignored. insert, update, delete and getType do
 * nothing and return null or 0.
 */
package com.dalralia.ireadersdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * 书架数据(content://<包名>.IreaderProvider)：宿主经 DataApi 读阅读器书架上的书(booklist 表)，
 * 阅读器在书架变化时 notifyChange 这个地址。只读。
 */
public class IreaderProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // 阅读器还没初始化(数据库打不开)时返回 null，DataApi 用默认书单
        try {
            // Any exception is logged and turned into a null cursor instead of reaching the
            // caller.
            return DBAdapter.getInstance().queryBooks(selection, sortOrder, selectionArgs);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
