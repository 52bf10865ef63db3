// Stand-in for the ShareSDK platform API: no share or sign-in client is present, so every
// platform reports itself as not installed and every sign-in ends in onError.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener mListener;

    public abstract String getName();

    /** 客户端未安装 */
    public boolean isClientValid() {
        // Always false in this stub, unlike ShareSDK, which reports whether the platform's client
        // app is installed.
        return false;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** 授权并取用户资料：没有客户端，异步回调 onError */
    public void showUser(String account) {
        // Never signs in: only onError is posted, where ShareSDK would authorize and hand the
        // user's data to onComplete.
        fail(ACTION_USER_INFOR, "sign-in not available");
    }

    public void share(ShareParams params) {
        fail(ACTION_SHARE, "share not available");
    }

    private void fail(int action, String msg) {
        final PlatformActionListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, action, new IllegalStateException(msg)));
        }
    }

    public static class ShareParams {
        private int mShareType;
        private String mTitle;
        private String mText;
        private String mUrl;
        private Bitmap mImageData;

        public void setShareType(int shareType) {
            mShareType = shareType;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setImageData(Bitmap imageData) {
            mImageData = imageData;
        }
    }
}
