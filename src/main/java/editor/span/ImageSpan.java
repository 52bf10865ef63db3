/*
 * Shows an image inside the editor and drives its transfer. A span built from a local path, or
 * from info not yet uploaded, posts the file as a multipart upload; one built from uploaded info
 * downloads its display URL through the image cache. The integer state selects what drawContent
 * paints: the image, a dimmed image under a spinner and label, a retry icon and label, or a path
 * error message. Each transfer callback moves that state and asks the listener to redraw. Taps
 * inside the retry area, which is laid out during drawing, restart the failed transfer.
 */
package editor.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;

import app.download.MultipartUploader;
import app.download.ProgressListener;

import app.uploadicon.CacheFileHelper;

import app.util2.StringUtil;

import org.json.JSONObject;

public class ImageSpan extends EditorSpan {
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_UPLOAD_FAILED = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_DOWNLOAD_FAILED = 5;
    public static final int STATE_PATH_ERROR = 6;
    public static final int ICON_GAP = Util.dipToPixel2(8);
    public static final int PROGRESS_SIZE = Util.dipToPixel2(16);
    public static final int TEXT_GAP_V = Util.dipToPixel2(5);

    public Paint bgPaint, textPaint;
    public Paint imagePaint;
    public String uploadingText, uploadFailText, loadFailText, downloadingText, downloadFailText, currentFailText;
    public String pathErrorText;
    /**
     * Label widths include the spinner or reload icon and the gap after it, so the whole block can
     * be centered.
     */
    public int uploadFailTextWidth, uploadingTextWidth, pathErrorWidth;
    public MaterialProgressDrawable progressDrawable;
    public int textHeight;

    public Drawable reloadIcon;

    public MultipartUploader uploadTask;
    public Rect actionRect;

    public ImgInsertInfo imgInfo;
    public Bitmap previewBitmap;
    public Drawable.Callback progressCallback;

    /**
     * imageWidth and imageHeight are the scaled drawing size; viewWidth and viewHeight are the
     * span size, never below 100 dp in either direction.
     */
    public int imageWidth, imageHeight, viewHeight, viewWidth;
    public Rect imageBounds;

    /**
     * Holds one of the STATE_ values by the time the constructor returns, since initPaints always
     * starts a transfer or records a failure.
     */
    public int state;
    public int downloadingTextWidth;
    public int downloadFailTextWidth;
    /**
     * File actually sent: a cache copy named from the hash of imgInfo.mLocalPath, or mLocalPath
     * itself once checkTempFile has adopted an existing copy.
     */
    public String localPath;

    public ImageSpan(String localPath, String topicId) {
        // A span built from a path always uploads, to the given topic.
        imgInfo = new ImgInsertInfo();
        imgInfo.mLocalPath = localPath;
        imgInfo.mCircleId = topicId;
        initPaints(true);
    }

    public ImageSpan(ImgInsertInfo info) {
        this.imgInfo = info;
        // Already-uploaded info is shown by downloading it; anything else is uploaded.
        initPaints(!info.isUploaded());
    }

    /**
     * 加载完毕
     */
    public static void setStateLoaded(ImageSpan span) {
        // Forwards to the instance method; the upload and download callbacks report through these
        // static helpers.
        span.setStateDoneImpl();
    }

    public static ImgInsertInfo setImgInfo(ImageSpan span, ImgInsertInfo info) {
        span.imgInfo = info;
        return info;
    }

    public static Bitmap setPreviewBitmap(ImageSpan span, Bitmap newBitmap) {
        span.previewBitmap = newBitmap;
        return newBitmap;
    }

    /**
     * 上传失败
     */
    public static void setStateUploadFailed(ImageSpan span) {
        span.setStateUploadFailedImpl();
    }

    public static void setStateDownloadFailed(ImageSpan span) {
        span.setStateReload();
    }

    public void cancelUpload() {
        // Acts only while uploading, and leaves the state unchanged.
        if (STATE_UPLOADING == state) {
            if (uploadTask != null) {
                uploadTask.cancel();
            }

            if (progressDrawable != null) {
                progressDrawable.stop();
            }
        }
    }

    public ImgInsertInfo getImgInfo() {
        return imgInfo;
    }

    private void initPaints(boolean forUpload) {
        // Must run first: it may replace imgInfo.mLocalPath, which measureSize and startUpload
        // read afterwards.
        checkTempFile(forUpload);
        bgPaint = new Paint();
        bgPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        imagePaint = new Paint();
        textPaint = new Paint();
        textPaint.setTextSize(Util.dipToPixel2(13));
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Full font height from top to bottom, used to center labels vertically against icons.
        textHeight = (int) (fontMetrics.bottom - fontMetrics.top);
        if (forUpload) {
            uploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
            uploadFailText = APP.getString(R.string.editor_zyimgspan_uploadfail);
            pathErrorText = APP.getString(R.string.editor_zyimgspan_path_error);
        } else {
            downloadingText = APP.getString(R.string.editor_zyimgspan_downloading);
            downloadFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
        }
        loadFailText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);

        initProgressDrawable();
        reloadIcon = APP.getResources().getDrawable(R.drawable.zyeditor_span_reload);
        int reloadSize = Util.dipToPixel2(20);
        reloadIcon.setBounds(0, 0, reloadSize, reloadSize);

        // Must come before the width checks below, because getWidth returns the viewWidth this
        // sets.
        measureSize(forUpload);

        if (forUpload) {
            uploadingTextWidth = (int) textPaint.measureText(uploadingText) + PROGRESS_SIZE + ICON_GAP;
            currentFailText = uploadFailText;
            // If the label plus reload icon and gap is wider than the span, the generic failure
            // text replaces it and its width is measured again.
            uploadFailTextWidth = (int) textPaint.measureText(currentFailText) + reloadIcon.getIntrinsicWidth() + ICON_GAP;
            if (uploadFailTextWidth > getWidth()) {
                currentFailText = loadFailText;
                uploadFailTextWidth = (int) textPaint.measureText(currentFailText) + reloadIcon.getIntrinsicWidth() + ICON_GAP;
            }
            pathErrorWidth = (int) textPaint.measureText(pathErrorText);
        } else {
            downloadingTextWidth = (int) textPaint.measureText(downloadingText) + PROGRESS_SIZE + ICON_GAP;
            currentFailText = downloadFailText;
            downloadFailTextWidth = (int) textPaint.measureText(currentFailText) + reloadIcon.getIntrinsicWidth() + ICON_GAP;
            if (downloadFailTextWidth > getWidth()) {
                currentFailText = loadFailText;
                downloadFailTextWidth = (int) textPaint.measureText(currentFailText) + reloadIcon.getIntrinsicWidth() + ICON_GAP;
            }
        }

        updateLayout();
        // Stays empty until a failure state is drawn, so no tap can match before that.
        actionRect = new Rect();
        if (forUpload) {
            startUpload();
        } else {
            startDownload();
        }
    }

    private void checkTempFile(boolean forUpload) {
        // Runs only for uploads whose path equals the temp dir. If a cached copy exists under a
        // name made from the hash of the path, the original is deleted and the copy is
        // used. Otherwise localPath is cleared so prepareLocalFile derives it again.
        if (forUpload && !StringUtil.isEmpty(imgInfo.mLocalPath) && CacheFileHelper.TEMP_DIR.equals(imgInfo.mLocalPath)) {
            if (FILE.isExist(imgInfo.mLocalPath)) {
                String tempName = imgInfo.mLocalPath;
                localPath = CacheFileHelper.getCachePath(imgInfo.mLocalPath, String.valueOf(tempName.hashCode()));
                if (FILE.isExist(localPath)) {
                    // 同名文件存在 删除原文件
                    FILE.deleteFileSafe(imgInfo.mLocalPath);
                    imgInfo.mLocalPath = localPath;
                } else {
                    localPath = "";
                }
            }
        }
    }

    private void measureSize(boolean forUpload) {
        //小于此值直接显示原图
        int minShowOriginImageWidth = Util.dipToPixel2(134);
        //用户上传的显示工作区域
        viewWidth = viewHeight = Util.dipToPixel2(100);

        // Without a known maximum width the 100 dp default view is kept and no scaling is done.
        if (maxWidth <= 0) {
            return;
        }
        if (forUpload && !StringUtil.isEmpty(imgInfo.mLocalPath) && FILE.isExist(imgInfo.mLocalPath)) {
            // Only the outWidth and outHeight filled in by the decode are used; they are also
            // written into imgInfo.
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapFactory.decodeFile(imgInfo.mLocalPath, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            imgInfo.width = imageWidth;
            imgInfo.height = imageHeight;
        } else if (!forUpload && imgInfo != null) {
            imageWidth = imgInfo.width;
            imageHeight = imgInfo.height;
        }
        // Available area is maxWidth less side padding on both sides, with height capped at 16/9
        // of that width.
        int spanWidth = maxWidth - SIDE_PADDING * 2;
        int spanHeight = spanWidth * 16 / 9;
        // Three aspect-keeping passes follow: images wider than the threshold but narrower than
        // the span are enlarged to span width, anything taller than the cap is shrunk to it, and
        // anything still too wide is shrunk to span width. With spanWidth 900 and a 402 px
        // threshold, a 450 x 300 image becomes 900 x 600, and a 900 x 2000 image hits the 1600 cap
        // and becomes 720 x 1600.
        if (imageWidth > minShowOriginImageWidth && imageWidth < spanWidth) {
            imageHeight = (int) (imageHeight / ((imageWidth + 0.0f) / spanWidth));
            imageWidth = spanWidth;
        }
        if (imageHeight > spanHeight) {
            imageWidth = (int) (imageWidth / ((imageHeight + 0.0f) / spanHeight));
            imageHeight = spanHeight;
        }
        if (imageWidth > spanWidth) {
            imageHeight = (int) (imageHeight / ((imageWidth + 0.0f) / spanWidth));
            imageWidth = spanWidth;
        }
        // The view grows to fit the image but never shrinks below 100 dp, leaving a margin that
        // drawImage fills and centers the image in.
        if (viewWidth < imageWidth) {
            viewWidth = imageWidth;
        }
        if (viewHeight < imageHeight) {
            viewHeight = imageHeight;
        }

        imageBounds = new Rect(0, 0, imageWidth, imageHeight);
    }

    private void initProgressDrawable() {
        progressDrawable = new MaterialProgressDrawable(APP.getAppContext());
        progressDrawable.setBackgroundColor(APP.getResources().getColor(R.color.theme_color_font));
        progressDrawable.setColorSchemeColors(APP.getResources().getColor(R.color.theme_color_font));
        int stroke = Util.dipToPixel2(2);//线条宽度
        // Inner radius leaves room for the 2 dp stroke on each side of the 16 dp box.
        progressDrawable.setSizeParameters(PROGRESS_SIZE, PROGRESS_SIZE, (PROGRESS_SIZE - stroke * 2) / 2, stroke, 0, 0);
        progressDrawable.setAlpha(255);
        progressDrawable.setBounds(0, 0, PROGRESS_SIZE, PROGRESS_SIZE);

        // Each animation frame invalidates the drawable; forwarding that to the listener makes the
        // editor redraw this span so the spinner moves. Scheduling is left empty.
        progressCallback = new Drawable.Callback() {

            @Override public void unscheduleDrawable(Drawable w, Runnable what) {

            }

            @Override public void scheduleDrawable(Drawable w, Runnable what, long when) {

            }

            @Override public void invalidateDrawable(Drawable who) {
                if (listener != null) {
                    listener.onSpanChanged(ImageSpan.this);
                }
            }
        };
        progressDrawable.setCallback(progressCallback);
    }

    private boolean prepareLocalFile() {
        // A missing source sets the path error state and stops the upload. Otherwise localPath
        // becomes the cache path derived from the hash of the source path, unless it already
        // equals the source path, as it does after checkTempFile.
        if ((StringUtil.isEmpty(imgInfo.mLocalPath)) || (!FILE.isExist(imgInfo.mLocalPath))) {
            state = STATE_PATH_ERROR;
            return false;
        }
        if (StringUtil.isEmpty(localPath)) {
            localPath = CacheFileHelper.getCachePath(imgInfo.mLocalPath, String.valueOf(imgInfo.mLocalPath.hashCode()));
        } else if (!localPath.equals(imgInfo.mLocalPath)) {
            localPath = CacheFileHelper.getCachePath(imgInfo.mLocalPath, String.valueOf(imgInfo.mLocalPath.hashCode()));
        }
        return true;
    }

    private void setStateDoneImpl() {
        // Each final state stops the spinner, records the state, then asks the listener to redraw.
        progressDrawable.stop();
        state = STATE_DONE;
        if (listener != null) {
            listener.onSpanChanged(this);
        }
    }

    private void setStateReload() {
        progressDrawable.stop();
        // Marks the download as failed, so drawContent shows the retry icon and label.
        state = STATE_DOWNLOAD_FAILED;
        if (listener != null) {
            listener.onSpanChanged(this);
        }
    }

    private void setStateUploadFailedImpl() {
        progressDrawable.stop();
        state = STATE_UPLOAD_FAILED;
        // Uploaded file is deleted unless localPath is the source file itself.
        if (StringUtil.isEmpty(localPath) || !localPath.equals(imgInfo.mLocalPath)) {
            FILE.delete(localPath);
        }
        if (listener != null) {
            listener.onSpanChanged(this);
        }
    }

    private void startDownload() {
        // Without a display URL the span goes straight to the download failed state and shows the
        // retry control.
        if (imgInfo != null && !StringUtil.isEmpty(imgInfo.showImgurl)) {
            progressDrawable.start();
            state = STATE_DOWNLOADING;
            final String cacheKey = PluginRely.getDownloadFullIconPathHashCode(imgInfo.showImgurl);
            VolleyLoader.getInstance().get(imgInfo.showImgurl, cacheKey, new ImageListener() {
                @Override public void onErrorResponse(ErrorVolley error) {
                    setStateDownloadFailed(ImageSpan.this);
                }

                @Override public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (response.mBitmap == null || response.mBitmap.isRecycled()) {
                        setStateDownloadFailed(ImageSpan.this);
                        return;
                    }

                    // A result under another key counts as a failure.
                    if (response.mCacheKey.equalsIgnoreCase(cacheKey)) {
                        previewBitmap = response.mBitmap;
                        setStateLoaded(ImageSpan.this);
                    } else {
                        setStateDownloadFailed(ImageSpan.this);
                    }
                }
            });
        } else {
            setStateReload();
        }
    }

    private void startUpload() {
        //准备本地文件
        if (!prepareLocalFile()) {
            return;
        }
        //上传URL
        String url = URL.URL_EDITOR_IMG_UPLOAD + imgInfo.mCircleId;
        // A previous upload is cancelled so that only one task reports into this span.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        uploadTask = new MultipartUploader();
        uploadTask.setListener(new ProgressListener() {
            @Override public void onEvent(int retCode, final Object result) {
                // Code 0 means failure and code 5 carries the server response; both are handled on
                // the UI thread, and other codes are ignored.
                switch (retCode) {
                    case 0:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                setStateUploadFailed(ImageSpan.this);
                            }
                        });
                        break;
                    case 5:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                boolean isSuccess = false;
                                try {
                                    JSONObject jsonObj = new JSONObject(String.valueOf(result));
                                    int code = jsonObj.optInt("code");
                                    // Success needs a zero code and a body whose URLs make imgInfo
                                    // count as uploaded; a parse exception leaves isSuccess false
                                    // and reports failure.
                                    if (code == 0) {
                                        if (getImgInfo() == null) {
                                            setImgInfo(ImageSpan.this, new ImgInsertInfo());
                                        }
                                        JSONObject bodyObj = jsonObj.optJSONObject("body");
                                        getImgInfo().showImgurl = bodyObj.optString("showImgurl");
                                        getImgInfo().saveImgurl = bodyObj.optString("saveImgurl");
                                        if (getImgInfo().isUploaded()) {
                                            isSuccess = true;
                                            String cacheKey = PluginRely.getDownloadFullIconPathHashCode(getImgInfo().showImgurl);
                                            // Renaming the uploaded file to the cache key of the
                                            // display URL lets the cache lookup on the next line
                                            // return it as the preview.
                                            FILE.rename(localPath, cacheKey);
                                            setPreviewBitmap(ImageSpan.this, VolleyLoader.getInstance().get(APP.getAppContext(), cacheKey, imageWidth, imageHeight));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                if (isSuccess) {
                                    setStateLoaded(ImageSpan.this);
                                } else {
                                    setStateUploadFailed(ImageSpan.this);
                                }
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        });

        // The local file is loaded as the preview before sending, so it shows dimmed behind the
        // spinner during the upload.
        previewBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localPath, imageWidth, imageHeight);
        uploadTask.prepare(localPath, url, "upfile", false);
        progressDrawable.start();
        state = STATE_UPLOADING;
        uploadTask.upload();
    }

    @Override
    public boolean handleClick(int x, int y) {
        // Retry runs only when the base class does not consume the tap, and only from the two
        // failure states.
        boolean handled = super.handleClick(x, y);
        if (!handled && isInsideActionRect(x, y)) {
            handled = true;
            if (STATE_UPLOAD_FAILED == state) {
                //上传失败
                startUpload();
            } else if (STATE_DOWNLOAD_FAILED == state) {                //下载失败 重新下载
                startDownload();
            }
        }
        return handled;
    }

    @Override public boolean handleTouch(int x, int y) {
        boolean handled = super.handleTouch(x, y);
        if (!handled) {
            // Claims the touch only when it falls inside the retry area while a failure state is
            // shown.
            handled = isInsideActionRect(x, y);
        }
        return handled;
    }

    private boolean isInsideActionRect(int x, int y) {
        // Uses strict bounds; actionRect is in the span's outer coordinates and is set by
        // drawContent.
        if ((STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) && x > actionRect.left && x < actionRect.right && y > actionRect.top && y < actionRect.bottom) {
            return true;
        }
        return false;
    }

    @Override public int getPaddingStart() {
        return EditorSpan.MARGIN;
    }

    @Override public int getPaddingEnd() {
        return EditorSpan.MARGIN;
    }

    @Override public int getHeight() {
        return viewHeight;
    }

    @Override public int getWidth() {
        return viewWidth;
    }

    @Override
    public void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (STATE_DONE == state) {
            //显示图片
            drawImage(canvas);

        } else if (STATE_UPLOADING == state || STATE_DOWNLOADING == state) {
            drawImage(canvas);
            //显示徽标

            int textWidth = STATE_UPLOADING == state ? uploadingTextWidth : downloadingTextWidth;
            int x2;
            if (getWidth() <= textWidth) {
                x2 = 0;
            } else {
                x2 = (getWidth() - textWidth) / 2;
            }
            int y2 = (getHeight() - PROGRESS_SIZE) / 2;
            canvas.save();
            canvas.translate(x2, y2);
            progressDrawable.draw(canvas);
            // Moves past the spinner and gap, then down to a baseline that centers the text's full
            // height on the spinner; ascent is negative, so subtracting it moves down.
            canvas.translate(PROGRESS_SIZE + ICON_GAP, (PROGRESS_SIZE - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(STATE_UPLOADING == state ? uploadingText : downloadingText, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
            //显示图片
            drawImage(canvas);
            //显示徽标
            int textWidth = STATE_UPLOAD_FAILED == state ? uploadFailTextWidth : downloadFailTextWidth;

            int x2 = 0;
            if (getWidth() > textWidth) {
                x2 = (getWidth() - textWidth) / 2;
            }
            int y2 = (getHeight() - reloadIcon.getIntrinsicHeight()) / 2;
            canvas.save();
            canvas.translate(x2, y2);
            {
                /**
                 * 此区域需要点击响应button
                 */
                actionRect.left = bounds.left + x2;
                // Retry hit area is offset by the span's bounds to match click coordinates. It
                // spans the label block's width and the icon's height, with TEXT_GAP_V added above
                // and below.
                actionRect.top = bounds.top + y2 - TEXT_GAP_V;
                actionRect.right = actionRect.left + textWidth;
                actionRect.bottom = actionRect.top + reloadIcon.getIntrinsicHeight() + TEXT_GAP_V * 2;
            }
            reloadIcon.draw(canvas);

            canvas.translate(reloadIcon.getIntrinsicWidth() + ICON_GAP, (reloadIcon.getIntrinsicHeight() - textHeight) / 2 - textPaint.ascent());
            canvas.drawText(currentFailText, 0, 0, textPaint);
            canvas.restore();
        } else if (STATE_PATH_ERROR == state) {
            drawImage(canvas);
            int x2 = 0;
            if (getWidth() > pathErrorWidth) {
                x2 = (getWidth() - pathErrorWidth) / 2;
            }
            // Path error text alone is centered both ways, with no icon.
            float y2 = (getHeight() - textHeight) / 2 - textPaint.ascent();
            canvas.save();
            canvas.translate(x2, y2);
            canvas.drawText(pathErrorText, 0, 0, textPaint);
            canvas.restore();
        }
    }

    private void drawImage(Canvas canvas) {
        // Bitmap is drawn only while uploading, after an upload failure or when done; while
        // downloading or after a download failure, only the background is drawn.
        if ((STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || STATE_DONE == state) && previewBitmap != null && !previewBitmap.isRecycled()) {
            // Full opacity once done; otherwise alpha 0x26 dims the preview under the overlay.
            imagePaint.setAlpha(STATE_DONE == state ? 0xff : 0x26);
            // When the view is larger than the image, the background fills the view and the image
            // is centered in the extra space.
            int x = viewWidth - imageWidth;
            int y = viewHeight - imageHeight;
            if (x != 0 || y != 0) {
                //背景颜色
                canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

                canvas.save();
                canvas.translate(x / 2, y / 2);
                // Source and destination are the same rect, so the bitmap's top-left imageWidth x
                // imageHeight region is drawn without scaling.
                canvas.drawBitmap(previewBitmap, imageBounds, imageBounds, imagePaint);
                canvas.restore();
            } else {
                canvas.drawBitmap(previewBitmap, imageBounds, imageBounds, imagePaint);
            }
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        }
    }
}
