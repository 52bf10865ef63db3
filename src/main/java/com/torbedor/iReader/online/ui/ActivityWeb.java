/*
 * Hosts a general web page on top of ActivityOnline and keeps a static weak reference to the live
 * instance so finishInstance can close it from elsewhere. onCreate points the app's download
 * receivers at this page's web view and reads the needStartBookShelf extra. While that flag is
 * set, swipe gestures and page refresh are off, and finish opens the bookshelf instead of setting
 * a result. finish removes the receiver wiring and clears the static reference.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.apk.ApkReceiver;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public class ActivityWeb extends ActivityOnline {

    /**
     * It is weak so the static field does not keep a finished activity alive; it is set in
     * onCreate and cleared in both finish and onDestroy.
     */
    public static WeakReference<ActivityWeb> instance;
    /**
     * When true, finishing starts ActivityBookShelf with "fromActivityWeb" instead of returning
     * result 24576.
     */
    public boolean startBookShelf;

    public static void finishInstance() {
        if (instance != null) {
            if (instance != null) {
                instance.get().finish();
            }
        }
    }

    @Override
    public void initContentView() {
        setContentView(R.layout.online);
        ((NightShadowRelativeLayout) this.findViewById(R.id.online_title)).setShadowEnabled(false);
        ((NightShadowFrameLayout) this.findViewById(R.id.online_layout)).setShadowEnabled(false);
        onlineLayout = findViewById(R.id.online_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<ActivityWeb>(this);
        // 下载广播转给本页的应用下载回调, finish 时解除
        ApkReceiver.register(getApplicationContext());
        DownloadReceiver.getInstance().setWebView(webView);
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            startBookShelf = bundle.getBoolean("needStartBookShelf", false);
            if (startBookShelf) {
                if (!ActivityBookShelf.isShelfActive) {
                    Util.convertActivityFromTranslucent(this);
                }
                setGuestureEnable(false);
            }
        }
        if (i != null) {
            boolean isHaveDownloadManager = i.getBooleanExtra("haveDownloadManager", false);
            if (isHaveDownloadManager) {
                handleDownloadManager();
            }
        }
    }

    @Override
    public boolean isEnableGuesture() {
        // Gestures need both no bookshelf hand-off and the parent class's own permission.
        return !startBookShelf && super.isEnableGuesture();
    }

    private void handleDownloadManager() {
    }

    @Override
    public void refreshPage(boolean isFromRetry) {
        // In bookshelf mode, refreshes are ignored entirely, including retries.
        if (!startBookShelf)
            super.refreshPage(isFromRetry);
    }

    @Override
    public void finish() {
        // This undoes the registration done in onCreate, so download broadcasts no longer reach
        // this page's web view once it is closing.
        DownloadReceiver.getInstance().setWebView(null);
        ApkReceiver.unregister(getApplicationContext());
        if (startBookShelf) {
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
        } else {
            // ActivityReFee.onActivityResult reacts to 24576 by calling the page's
            // clientWindowClose() script.
            setResult(24576);
        }
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

}
