package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

import app.uploadicon.CacheFileHelper;
import app.util2.BitmapUtil;

/**
 * 拍照后的头像确认页：“使用”上传并以 upload_state 返回图片 id，“重拍”以结果码 156 返回
 */
public class ActivityUploadIconEdit extends ActivityBase {

    public static final int RESULT_RETAKE = 156;
    public static final String KEY_UPLOAD_STATE = "upload_state";

    private String mPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_edit);
        Uri uri = getIntent().getParcelableExtra(Album.Object);
        mPath = uri == null ? null : CacheFileHelper.getFilePath(uri.toString());
        ImageView image = (ImageView) findViewById(R.id.upload_icon_edit_image);
        if (mPath != null) {
            Bitmap bitmap = BitmapUtil.decodeFileSafely(mPath, null);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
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
                CacheFileHelper.uploadIcon(ActivityUploadIconEdit.this, mPath, true);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CacheFileHelper.MSG_UPLOAD_SUCCESS) {
            APP.hideProgressDialog();
            Intent data = new Intent();
            data.putExtra(KEY_UPLOAD_STATE, (String) msg.obj);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.handleMessage(msg);
    }
}
