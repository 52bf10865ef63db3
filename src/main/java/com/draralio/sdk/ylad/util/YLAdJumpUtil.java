package com.draralio.sdk.ylad.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.Map;

/**
 * 广告点击后的跳转动作
 */
public class YLAdJumpUtil {
    private static final String TAG = "YLAdJumpUtil";

    /**
     * 用系统下载管理器下载广告第一个素材的安装包, 带上广告的请求头; 返回下载任务号, 无法下载时为 -1
     */
    public static long download(Context context, YLAdEntity entity) {
        if (context == null || entity == null || entity.getMaterials() == null || entity.getMaterials().isEmpty()) {
            return -1;
        }
        YLAdEntity.Material material = entity.getMaterials().get(0);
        String url = material.getDownloadUrl();
        if (TextUtils.isEmpty(url)) return -1;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return -1;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        for (Map.Entry<String, String> e : entity.getHeader().entrySet()) {
            if (e.getKey() != null && e.getValue() != null) request.addRequestHeader(e.getKey(), e.getValue());
        }
        request.setTitle(TextUtils.isEmpty(material.getTitle()) ? url : material.getTitle());
        request.setDescription(material.getSubTitle());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String name = Uri.parse(url).getLastPathSegment();
        try {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, TextUtils.isEmpty(name) ? "ad.apk" : name);
            return dm.enqueue(request);
        } catch (RuntimeException e) {
            FSLogcat.e(TAG, "download failed: " + e);
            return -1;
        }
    }
}
