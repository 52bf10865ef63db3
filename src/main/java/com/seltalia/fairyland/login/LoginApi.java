/*
 * login looks up the platform chosen by setPlatform, registers this object as its ShareSDK action
 * listener and asks for the user's profile. The SDK answers through onComplete, onError or
 * onCancel. Success goes to OnLoginListener on the main thread, while failure and cancel only show
 * a toast.
 */
package com.seltalia.fairyland.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * 第三方授权登录：setPlatform 选平台，login 发起授权并取用户资料，成功后在主线程回调 OnLoginListener
 */
public class LoginApi implements PlatformActionListener {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnLoginListener mLoginListener;
    private String mPlatform;
    /**
     * login saves the application context here. toast does nothing while this is null, so errors
     * that come before the first login call are silent.
     */
    private Context mContext;

    public void setOnLoginListener(OnLoginListener listener) {
        mLoginListener = listener;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public void login(Context context) {
        mContext = context.getApplicationContext();
        // A missing platform name and an unknown one both end with the unsupported toast and make
        // no SDK call.
        Platform platform = mPlatform == null ? null : ShareSDK.getPlatform(mPlatform);
        if (platform == null) {
            toast("不支持的登录方式");
            return;
        }
        platform.setPlatformActionListener(this);
        platform.showUser(null);
    }

    @Override
    public void onComplete(final Platform platform, int action, final HashMap<String, Object> res) {
        mHandler.post(() -> {
            // The listener is read when the posted task runs, so whichever listener is current at
            // that moment receives the result.
            OnLoginListener listener = mLoginListener;
            if (listener != null) {
                listener.onLogin(platform.getName(), res);
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        toast("授权失败");
    }

    @Override
    public void onCancel(Platform platform, int action) {
        toast("授权已取消");
    }

    private void toast(final String msg) {
        final Context context = mContext;
        if (context != null) {
            mHandler.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
