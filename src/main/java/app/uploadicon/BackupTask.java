/*
 * Holds album-picker state in two static fields and reads one gallery bucket from MediaStore into
 * Album items. Rows are filtered by BUCKET_ID and sorted newest first. Each row becomes a
 * photo-style Album that carries its list position and a content URI.
 */
package app.uploadicon;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

/**
 * 相册选图的状态与相册内图片的读取
 */
public class BackupTask {

    /** 点击相册时是否显示“正在处理”等待框 */
    public static boolean showDealingTip = true;
    /** 最近点击的相册位置 */
    public static int selectedAlbumPosition;

    /**
     * 读取相册 albumId（MediaStore 的 bucket id）内的图片，按时间倒序，每项为照片格式
     */
    public static ArrayList<Album> loadAlbumImages(int albumId, Activity activity) {
        ArrayList<Album> list = new ArrayList<>();
        // A null activity gives an empty list, and so does a failed or empty query.
        if (activity == null) {
            return list;
        }
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)},
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            int position = 0;
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 id, 1 name, 2 MIME type, 3 width,
                // 4 height.
                long id = cursor.getLong(0);
                Album album = new Album();
                album.mId = String.valueOf(id);
                album.mAlbumId = albumId;
                album.mNamePic = cursor.getString(1);
                album.mMimeType = cursor.getString(2);
                album.mPhotoWidth = cursor.getInt(3);
                album.mPhotoHeight = cursor.getInt(4);
                album.mImageType = Album.SHOW_PHOTO_STYLE;
                // Position is the row index in the sorted result, starting at 0.
                album.mPosition = position++;
                // Built from the row id; for example, id 42 appends "/42" to the external images
                // URI.
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Album.assignUri(album, uri);
                list.add(album);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
