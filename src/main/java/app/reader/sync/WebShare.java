/*
 * Captures a web page as an image to share or save. The constructor reads share settings from
 * JSON. capture posts a ShareCaptureTask, which loads imageUrl into the WebView, stores the
 * settings, type, image path and an empty timeout flag as view tags, and schedules a check that
 * sets the flag once readyTime seconds pass without an image file. saveImage posts a
 * ShareImageSaver that reads those tags, renders the view to a bitmap, saves it and copies it to
 * the gallery for gallery types. It does nothing until the tags exist.
 */
package app.reader.sync;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.util2.BitmapUtil;
import app.util2.StringUtil;

import org.json.JSONObject;

public class WebShare
{
    public final String    imageUrl;
    public final ShareInfo shareInfo;
    public       WebView   webView;
    public final static int TYPE_NONE    = -1;   // None
    public final static int TYPE_GALLERY = 0;    // 保存图片
    public final static int TYPE_SHARE   = 1;    // 生成成功后分享
    public final static int TYPE_BOTH    = 2;    // 既分享，也保存图片
    public final static int TYPE_OTHER   = 3;    // 普通分享

    public WebShare(JSONObject shareObj, WebView webView)
    {
        this.webView = webView;
        // optString and optInt return an empty string or 0 for missing keys, so a missing
        // readyTime gives a zero-second timeout in ShareCaptureTask.
        imageUrl = shareObj.optString("imgUrl");
        int maxSize = shareObj.optInt("maxSize");
        int type = shareObj.optInt("type");
        int readyTime = shareObj.optInt("readyTime");
        String shareType = shareObj.optString("shareType");
        String pos = shareObj.optString("pos");
        String title = shareObj.optString("title");
        String content = shareObj.optString("content");
        String linkUrl = shareObj.optString("linkUrl");
        shareObj.optJSONObject("attr");
        shareInfo = new ShareInfo(imageUrl, readyTime, maxSize, type, shareType, pos, title, content, linkUrl);
    }

    public void capture()
    {
        if (webView == null || StringUtil.isEmpty(imageUrl))
            return;

        ShareCaptureTask shareCaptureTask = new ShareCaptureTask(webView, imageUrl, shareInfo);

        IreaderApplication.getInstance().getHandler().post(shareCaptureTask);
    }

    public void saveImage()
    {
        ShareImageSaver shareImageSaver = new ShareImageSaver(webView, shareInfo);
        IreaderApplication.getInstance().getHandler().post(shareImageSaver);
    }

    public static class ShareImageSaver implements Runnable
    {
        public ShareInfo shareInfo;
        public WebView   webView;

        public ShareImageSaver(WebView webView, ShareInfo shareInfo)
        {
            this.webView = webView;
            this.shareInfo = shareInfo;
        }

        @Override
        public void run()
        {
            int type;// 保存
            String path;// 路径
            String overTime; // 生成截图完成生成以后的回调标志
            ShareInfo shareInfoTemp = null;

            try
            {
                // A missing type tag makes the int cast throw, and the catch below ends the run;
                // this happens when no capture has set the tags.
                type = (int) webView.getTag(R.id.html_capture_image_type);
                path = (String) webView.getTag(R.id.html_capture_image_path);
                overTime = (String) webView.getTag(R.id.html_capture_image_over_time);

                if (webView.getTag(R.id.html_capture_image_bean) != null && webView.getTag(R.id.html_capture_image_bean) instanceof ShareInfo)
                    shareInfoTemp = (ShareInfo) webView.getTag(R.id.html_capture_image_bean);

                // Settings saved on the view at capture time replace the ones this saver was built
                // with.
                if (shareInfoTemp != null)
                {
                    shareInfo.imageUrl = shareInfoTemp.imageUrl;
                    shareInfo.readyTime = shareInfoTemp.readyTime;
                    shareInfo.scale = shareInfoTemp.scale;
                    shareInfo.maxSize = shareInfoTemp.maxSize;
                    shareInfo.type = shareInfoTemp.type;
                    shareInfo.shareType = shareInfoTemp.shareType;
                    shareInfo.pos = shareInfoTemp.pos;
                    shareInfo.title = shareInfoTemp.title;
                    shareInfo.content = shareInfoTemp.content;
                    shareInfo.linkUrl = shareInfoTemp.linkUrl;
                }
            } catch (Throwable e)
            {
                return;
            }

            // 超时失败
            if (!StringUtil.isEmpty(overTime))
            {
                return;
            }

            Bitmap bitmap;
            try
            {
                bitmap = Util.getWebViewBitmap(APP.getAppContext(), webView);
            } catch (OutOfMemoryError error)
            {
                return;
            } catch (Exception e)
            {
                return;
            }

            // 超时失败
            if (!StringUtil.isEmpty(overTime))
            {
                return;
            }

            // 截图失败
            if (BitmapUtil.isBitmapInvalid(bitmap))
            {
                return;
            }

            String imagePath = Util.saveImageToTmp(APP.getAppContext(), path, bitmap);

            // 存贮失败
            if (StringUtil.isEmpty(imagePath))
            {
                return;
            }

            // 超时失败
            if (!StringUtil.isEmpty(overTime))
            {
                return;
            }
            // TYPE_GALLERY and TYPE_BOTH copy the saved file at path to the gallery; TYPE_SHARE
            // skips this copy.
            if (type == TYPE_GALLERY || type == TYPE_BOTH)
            {
                Util.copyImageToGallery(APP.getAppContext(), path);
            }

            // The progress dialog from ShareCaptureTask is hidden here only after a successful
            // save; earlier returns leave it to the delayed timeout runnable.
            APP.hideProgressDialog();
            if (type == TYPE_SHARE || type == TYPE_BOTH)
            {
                if (StringUtil.isEmpty(overTime))
                {

                }
            }
        }
    }

    public static class ShareCaptureTask implements Runnable
    {
        public WebView   webView;
        public ShareInfo shareInfo;
        public String    imageUrl;

        public ShareCaptureTask(WebView webView, String url, ShareInfo shareInfo)
        {
            this.webView = webView;
            this.imageUrl = url;
            this.shareInfo = shareInfo;
        }

        @Override
        public void run()
        {
            if (webView != null)
            {
                // Both clients are cleared before the page below is loaded.
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);

                // The path is computed from imageUrl alone, so an image captured earlier for the
                // same URL is reused instead of loading the page again.
                final String path = Util.getCapturedHtmlImagePath(imageUrl);
                if (!FILE.isExist(path))
                {
                    // 生成图分享
                    if (shareInfo.type != TYPE_OTHER)
                    {
                        if (Device.getNetType() == -1)
                        {
                            PluginRely.showToast(R.string.open_book_drm_no_net);
                            return;
                        }
                        APP.showProgressDialog("正在生成图片...");
                    } else
                    {// 普通分享有网就分享，无网不分享
                        if (Device.getNetType() == -1)
                            return;
                    }

                    // ShareImageSaver reads these tags back later, and the empty over-time tag
                    // marks a capture that has not timed out.
                    webView.loadUrl(imageUrl);
                    webView.setTag(R.id.html_capture_image_bean, shareInfo);
                    webView.setTag(R.id.html_capture_image_type, shareInfo.type);
                    webView.setTag(R.id.html_capture_image_path, path);
                    webView.setTag(R.id.html_capture_image_over_time, "");
                    // This fires readyTime seconds later: readyTime 3 gives a 3000 ms delay, and 0
                    // runs it without delay.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            APP.hideProgressDialog();
                            // If the image file exists by then, the capture counts as finished and
                            // no timeout is recorded.
                            if (FILE.isExist(path))
                                return;
                            if (webView != null)
                                webView.setTag(R.id.html_capture_image_over_time, path);

                            // Only image types show a timeout toast; TYPE_OTHER and unknown types
                            // stay silent.
                            switch (shareInfo.type)
                            {
                            // 生成图分享、保存到图库，超时提示
                            case TYPE_GALLERY:
                            case TYPE_SHARE:
                            case TYPE_BOTH:
                                if (Device.getNetType() == -1)
                                {
                                    PluginRely.showToast(R.string.open_book_drm_no_net);
                                } else
                                {
                                    PluginRely.showToast("网络忙...稍后再试~");
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }, shareInfo.readyTime * 1000);
                } else
                {
                    // 没有图则拷贝
                    if (shareInfo.type == TYPE_GALLERY || shareInfo.type == TYPE_BOTH)
                    {
                        if (!FILE.isExist(Util.getGalleryImagePath(path)))
                        {
                            Util.copyImageToGallery(APP.getAppContext(), path);
                        }
                    }
                }
            }
        }
    }

    /**
     * The constructor never sets scale, so it stays 0 unless ShareImageSaver copies it from
     * another ShareInfo.
     */
    public static class ShareInfo
    {
        public float  scale;
        public String imageUrl;
        /**
         * Seconds to wait before the capture is treated as timed out.
         */
        public int    readyTime;
        public int    maxSize;
        public int    type;
        public String shareType;
        public String pos;
        public String title;
        public String content;
        public String linkUrl;

        public ShareInfo(String imageUrl, int readyTime, int maxSize, int type, String shareType, String pos, String title, String content, String linkUrl)
        {
            this.imageUrl = imageUrl;
            this.readyTime = readyTime;
            this.maxSize = maxSize;
            this.type = type;
            this.shareType = shareType;
            this.pos = pos;
            this.title = title;
            this.content = content;
            this.linkUrl = linkUrl;
        }
    }
}
