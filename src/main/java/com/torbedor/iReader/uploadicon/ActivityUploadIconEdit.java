/*
 * Shows the picked or captured image and lets the user either retake it or accept it. The file
 * path comes from the Uri extra through CacheFileHelper, and the decoded bitmap is kept for
 * cropping. Accepting crops the part under the border view, saves it as a cache file and passes
 * that path to CacheFileHelper.uploadIcon. When the upload success message reaches handleMessage,
 * the activity finishes with RESULT_OK and the message object as the upload_state extra.
 */
package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import app.uploadicon.CacheFileHelper;
import app.util2.BitmapUtil;

/**
 * 拍照或选图后的头像确认页：“使用”按取景框（AlbumBorderView）裁剪后上传并以 upload_state 返回图片 id，
 * “重拍”以结果码 156 返回
 */
public class ActivityUploadIconEdit extends ActivityBase {

    public static final int RESULT_RETAKE = 156;
    public static final String KEY_UPLOAD_STATE = "upload_state";

    private String mPath;
    private Bitmap mBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_edit);
        Uri uri = getIntent().getParcelableExtra(Album.Object);
        // With no Uri or no cached path, mPath and mBitmap stay null and the image view stays
        // empty.
        mPath = uri == null ? null : CacheFileHelper.getFilePath(uri.toString());
        ImageView image = findViewById(R.id.upload_icon_edit_image);
        if (mPath != null) {
            mBitmap = BitmapUtil.decodeFileSafely(mPath, null);
            if (mBitmap != null) {
                image.setImageBitmap(mBitmap);
            }
        }
        findViewById(R.id.upload_icon_edit_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_RETAKE);
                finish();
            }
        });
        findViewById(R.id.upload_icon_edit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheFileHelper.uploadIcon(ActivityUploadIconEdit.this, crop(), true);
            }
        });
    }

    /** 取景框内的部分（图片坐标）存为缓存文件；裁不出时用原图 */
    private String crop() {
        ImageView image = findViewById(R.id.upload_icon_edit_image);
        AlbumBorderView border = findViewById(R.id.upload_icon_edit_border);
        Matrix toBitmap = new Matrix();
        // The image matrix maps bitmap pixels to view pixels, so its inverse maps the border's
        // view rectangle back to bitmap pixels; with no bitmap, or a matrix that cannot be
        // inverted, the uncropped path is used.
        if (mBitmap == null || !image.getImageMatrix().invert(toBitmap)) {
            return mPath;
        }
        RectF r = new RectF(border.getCropRect());
        toBitmap.mapRect(r);
        Rect c = new Rect();
        // Rounds to the nearest pixels; for example, 10.4..120.6 becomes 10..121.
        r.round(c);
        // intersect clips the rectangle to the bitmap in place, so -5..120 on a 100 px wide bitmap
        // becomes 0..100; with no overlap the uncropped path is used.
        if (!c.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            return mPath;
        }
        Bitmap out = Bitmap.createBitmap(mBitmap, c.left, c.top, c.width(), c.height());
        String path = Util.saveImageToTmp(this, PATH.getCacheDir() + "upload_icon_crop.jpg", out);
        // If saving fails, the uncropped file is uploaded instead.
        return path == null ? mPath : path;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CacheFileHelper.MSG_UPLOAD_SUCCESS) {
            APP.hideProgressDialog();
            Intent data = new Intent();
            // msg.obj is cast to String and returned under upload_state.
            data.putExtra(KEY_UPLOAD_STATE, (String) msg.obj);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.handleMessage(msg);
    }
}
