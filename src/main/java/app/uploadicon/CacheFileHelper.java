/*
 * Drives picking or shooting an image and uploading it. upload opens a chooser offering gallery
 * and camera, with the camera writing to the capture file. takePicked copies a gallery pick onto
 * that same file, so both routes continue from one path. uploadIcon then compresses the image into
 * the cache and sends it through the single shared MultipartUploader. The static uploadUrl and
 * needEdit fields carry choices from upload to later steps, and sUploader holds the one active
 * upload.
 */
package app.uploadicon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

import java.io.File;

import app.download.MultipartUploader;
import app.download.ProgressListener;
import app.util2.BitmapUtil;
import permission.PermissionUtils;

/**
 * 头像/图片上传：拍照临时文件、压缩缓存、上传；上传成功发消息 8100（obj 为图片 id）
 */
public class CacheFileHelper {

    public static final int REQUEST_CAPTURE = 186;
    public static final int MSG_UPLOAD_SUCCESS = 8100;
    /** 压缩后的最大边长 */
    public static final int MAX_SIZE = 1280;

    /** 拍照输出的临时文件 */
    public static final String TEMP_DIR = PATH.getCacheDir() + "upload_icon_capture.jpg";

    /** 上传成功后回调网页的 js 函数名及参数 */
    public static String jsCallback;
    public static String jsCallbackArgs;
    /** 拍照后是否先进入剪辑页 */
    public static boolean needEdit = true;
    /** 网页指定的上传地址，空时用头像上传地址 */
    public static String uploadUrl;

    public static MultipartUploader sUploader;

    /**
     * Returns the capture image file itself, not a folder.
     */
    public static File getDirectory() {
        File file = new File(TEMP_DIR);
        FILE.createDirWithFile(TEMP_DIR);
        return file;
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static Uri getCaptureFile() {
        return Uri.fromFile(getDirectory());
    }

    public static String getFilePath(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }
        Uri u = Uri.parse(uri);
        if ("file".equals(u.getScheme())) {
            return u.getPath();
        }
        return uri;
    }

    /** 从相册选图, 也可拍照 (拍照写到 getCaptureFile) */
    public static Intent getPickIntent() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureFile());
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The gallery pick is the main choice and the camera is an extra initial option; either
        // result comes back under REQUEST_CAPTURE.
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        return chooser;
    }

    /** 相册选中的图 (结果的 data) 复制到拍照文件, 之后与拍照同样处理 */
    public static void takePicked(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        try {
            // Overwrites the capture file, so a gallery pick replaces any earlier photo.
            FILE.copy(APP.getAppContext().getContentResolver().openInputStream(data.getData()), TEMP_DIR);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 压缩 path 指向的图片到缓存目录 name 文件，返回缓存路径；压缩失败时返回原路径
     */
    public static String getCachePath(String path, String name) {
        String cachePath = PATH.getCacheDir() + name;
        // An existing cache file is reused without compressing again.
        if (FILE.isExist(cachePath)) {
            return cachePath;
        }
        try {
            String ret = BitmapUtil.compressImageFile(APP.getAppContext(), path, cachePath, MAX_SIZE, MAX_SIZE);
            // An empty result means no compressed copy, so the original is uploaded.
            return TextUtils.isEmpty(ret) ? path : ret;
        } catch (Exception e) {
            LOG.e(e);
            return path;
        }
    }

    /** 网页发起的上传：记下上传地址后拍照 */
    public static void upload(Activity activity, String url) {
        // The other overload clears uploadUrl, so it must be set after that call or it would be
        // lost.
        upload(activity, getDirectory(), needEdit);
        uploadUrl = url;
    }

    public static void upload(final Activity activity, File captureFile, boolean edit) {
        if (activity == null) {
            return;
        }
        needEdit = edit;
        uploadUrl = null;
        FILE.createDirWithFile(captureFile.getAbsolutePath());
        PermissionUtils.checkCameraPermission(new Runnable() {
            @Override
            public void run() {
                try {
                    // 结果交给发起的页面 (WebFragment 处理 REQUEST_CAPTURE)
                    BaseFragment page = activity instanceof ActivityBase ? ((ActivityBase) activity).getCoverFragmentManager().getTopFragment() : null;
                    if (page != null) {
                        page.startActivityForResult(getPickIntent(), REQUEST_CAPTURE);
                    } else {
                        activity.startActivityForResult(getPickIntent(), REQUEST_CAPTURE);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    /**
     * 上传图片：先压缩到缓存，再以 multipart 发出；成功后发 8100，失败提示
     */
    public static void uploadIcon(final ActivityBase activity, String path, boolean showProgress) {
        if (TextUtils.isEmpty(path) || !FILE.isExist(path)) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (showProgress) {
            APP.showProgressDialog(APP.getString(R.string.dealing_tip));
        }
        // The name hashes the path plus the current time, so each call gets a fresh cache file and
        // the reuse branch in getCachePath rarely applies.
        String localPath = getCachePath(path, String.valueOf((path + System.currentTimeMillis()).hashCode()));
        String url = TextUtils.isEmpty(uploadUrl) ? URL.URL_UPLOAD_ICON : uploadUrl;
        // Cancels any previous upload, so only the latest one can report.
        if (sUploader != null) {
            sUploader.cancel();
        }
        sUploader = new MultipartUploader();
        sUploader.setListener(new ProgressListener() {
            @Override
            public void onEvent(int eventType, Object data) {
                // Event 0 is handled as failure.
                if (eventType == 0) {
                    APP.hideProgressDialog();
                    APP.showToast(R.string.tip_net_error);
                } else if (eventType == 5) {
                    // Event 5's data is parsed as the server response. Success keeps the progress
                    // dialog up and only posts message 8100.
                    String picId = parsePicId(String.valueOf(data));
                    if (picId == null) {
                        APP.hideProgressDialog();
                        APP.showToast(R.string.tip_net_error);
                    } else {
                        APP.sendMessage(MSG_UPLOAD_SUCCESS, picId);
                    }
                }
            }
        });
        // 压缩出的缓存文件上传后删除
        sUploader.prepare(localPath, url, "upfile", !localPath.equals(path));
        sUploader.upload();
    }

    /** 服务端返回 {"code":0,"body":{"picId":...}}；失败时返回 null */
    public static String parsePicId(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing code reads as -1 and yields null.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            JSONObject body = json.optJSONObject("body");
            // A missing body yields "" rather than null, so uploadIcon treats it as success.
            return body == null ? "" : body.optString("picId");
        } catch (Exception e) {
            return null;
        }
    }
}
