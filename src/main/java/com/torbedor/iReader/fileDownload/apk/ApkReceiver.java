/*
 * Listens for system broadcasts about apps being installed or removed and keeps the app's state in
 * step with them. On install it strips the scheme prefix from the intent data to get the package
 * name, tells DownloadExtras, sends an in-app install broadcast and adds the name to
 * PackageWhitelist. On removal it only removes the name from the whitelist. register and
 * unregister must be called as a pair: both also register or unregister the DownloadReceiver
 * singleton.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.tools.LOG;

import download.DownloadExtras;

import whitelist.PackageWhitelist;

/**
 * 应用安装、卸载广播接收
 *
 */
public class ApkReceiver extends BroadcastReceiver {
    /**
     * One shared instance is used, so the object passed to unregisterReceiver is the same one that
     * register added.
     */
    public static ApkReceiver receiver = new ApkReceiver();
    public static IntentFilter intentFilter;


    public static void register(Context c) {//与ApkReceiver.unregister(context);配对使用
        try {
            intentFilter = new IntentFilter();
            // Package broadcasts carry a "package:" URI, so without this data scheme the filter
            // would match none of them.
            intentFilter.addDataScheme("package");
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            c.registerReceiver(receiver, intentFilter);
            DownloadReceiver.getInstance().register(c);
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    public static void unregister(Context c) {//与ApkReceiver.register(context)配对使用
        try {
            c.unregisterReceiver(receiver);
        } catch (Exception e) {
            LOG.e(e);
        }
        // A separate try block lets DownloadReceiver be unregistered even when unregistering this
        // receiver threw.
        try {
            DownloadReceiver.getInstance().unregister(c);
        } catch (Exception e) {

        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // The data string looks like "package:com.example.app", and substring(8) drops
                    // the 8 characters of "package:", giving "com.example.app".
                    String str = intent.getDataString();
                    // 去掉 "package:" 前缀
                    String packageName = str.substring(8);
                    DownloadExtras.onInstalled(packageName);
                    LOG.I("LOG", "ApkReceiver packageName:" + packageName);
                    Intent i = new Intent();
                    // Rebroadcasts the install under an app-specific action, with the bare name in
                    // the "packageName" extra, for listeners elsewhere in the app.
                    i.setAction("com.torbedor.iReader.download.Install");
                    i.putExtra("packageName", packageName);
                    context.sendBroadcast(i);
                    PackageWhitelist.add(packageName);
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    String str = intent.getDataString();
                    // The same 8-character prefix strip as the install branch.
                    String packageName = str.substring(8);
                    PackageWhitelist.remove(packageName);
                }
            }
        } catch (Exception e) {
            // Any exception from either branch is logged and not rethrown, so a bad intent cannot
            // crash the broadcast dispatch.
            LOG.e(e);
        }
    }
}
