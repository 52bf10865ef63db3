/*
 * Shows an order and payment web page in a full-width, bottom-anchored window that dims the screen
 * behind it, and closes itself when the page or app-wide messages ask. onCreate sets up the window
 * and views and reads the "url" extra. onStart loads that URL once per instance, or finishes if
 * none was given. Events from the web view arrive through webViewListener. handleMessage turns
 * app-wide message codes into closing, a toast or a pay callback, and onActivityResult reloads the
 * page or closes when no real page is showing.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import pay.Response2;

import app.download2.PackageDownloadManager;

import app.reader.sync.BookDownloadInfo;

import app.util2.StringUtil;

import app.cartoon2.CartoonCallback;

public class ActivityReFee extends ActivityOnlineBase {

    /**
     * Comes from the launching intent's "url" extra; when it is null, onStart finishes the
     * activity instead of loading anything.
     */
    public String webUrl;
    /**
     * Set on the first onStart, so onStart running again on a later return does not reload the
     * page.
     */
    public boolean urlLoaded;
    public View backView;
    public TextView orderTitle;
    public ViewGroup titleContainer;

    /**
     * Event 0 drops history when ActivityOnline asked for it and then calls handlePageStart. Event
     * 6 schedules removal of the extra view. Event 4 carries the page title as a String in obj.
     * Event 5 is forwarded to the handler as message 4. Any other code is ignored.
     */
    public OnWebViewEventListener webViewListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int what, Object obj) {
            switch (what) {
                case 0:
                    // needClearHistory is a static flag on ActivityOnline; it is reset before
                    // clearing, so only the first page start after it was set drops the history.
                    if (ActivityOnline.needClearHistory) {
                        ActivityOnline.needClearHistory = false;
                        webView.clearHistory();
                    }
                    handlePageStart();
                    break;
                case 6:
                    removeExtraView();
                    break;
                case 4:
                    String title = (String) obj;
                    orderTitle.setText(title);
                    // The back button follows the web view's own history on every title event, so
                    // it hides again once the user is back on the first page.
                    if (webView != null && webView.canGoBack()) {
                        backView.setVisibility(View.VISIBLE);
                    } else {
                        backView.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    getHandler().sendEmptyMessage(4);
                    break;
            }
        }
    };

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen plus dim-behind lets the previous screen show through under the 0.4 dim that
        // is set below.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_fee);
        PackageDownloadManager.getInstance().setAutoStart(true);
        titleContainer = findViewById(R.id.online_title);
        orderTitle = findViewById(R.id.tv_order_title);
        // Passing false changes the title container's params object in place without calling
        // setLayoutParams; onCustomMultiWindowChanged passes true so the change is applied again.
        updateTopMargin(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // LAYOUT_IN_SCREEN together with INSET_DECOR lets the MATCH_PARENT window cover the whole
        // screen while still taking decor insets into account.
        int flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        flag |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        lp.flags |= flag;
        getWindow().setAttributes(lp);

        findViewById(R.id.online_fee_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through app-wide message 603 instead of a direct finish(), so
                // handleMessage also resets BookDownloadInfo and hides the progress dialog.
                APP.sendEmptyMessage(603);
            }
        });
        backView = findViewById(R.id.online_fee_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.goBack();
                    // 埋点
                    ArrayMap<String, String> pMap = new ArrayMap<>();
                    pMap.put("page_type", "order");
                    pMap.put("page_name", "订单页");
                    pMap.put("page_key", "");
                    pMap.put("cli_res_type", "back");
                    BEvent.clickEvent(pMap, true, null);
                }
            }
        });
        webView = findViewById(R.id.online_fee_webview);
        webView.init(webViewListener);
        Intent intent = getIntent();
        if (intent != null) {
            webUrl = intent.getStringExtra("url");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on the handler 200 ms after event 6. It removes extraView only when the web view's
     * parent has more than one child, then passes extraView to setSwipeableChildren; a parent that
     * is not a MultiSwipeRefreshLayout throws, and that is logged and ignored.
     */
    public Runnable removeViewRunnable = new Runnable() {
        @Override
        public void run() {
            ViewGroup p = (ViewGroup) webView.getParent();
            // Nothing to do once the web view is no longer attached to a parent.
            if (p == null) {
                return;
            }
            int count = p.getChildCount();
            if (count > 1) {
                p.removeView(extraView);
                try {
                    ((MultiSwipeRefreshLayout) p).setSwipeableChildren(extraView);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
            p.postInvalidate();
        }
    };

    @Override
    public void removeExtraView() {
        // Posting moves the removal out of the web view's event callback and onto a later handler
        // turn.
        getHandler().postDelayed(removeViewRunnable, 200);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!urlLoaded) {
            urlLoaded = true;
            if (webUrl != null) {
                webView.loadUrl(webUrl);
            } else {
                // Without a URL there is nothing to show, so the window closes at once.
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityWeb.finish sets 24576 when it is not handing off to the bookshelf; the page is
        // then told through its clientWindowClose() script function.
        if (resultCode == 24576) {
            webView.loadUrl("javascript:clientWindowClose()");
        }
        // For request codes 8451 and 28672, RESULT_OK with a non-empty URL reloads the original
        // page and returns. Any other result falls through to finishIfBlank, which closes only
        // when no page is showing.
        if (requestCode == 8451 || requestCode == 28672) {
            if (resultCode == RESULT_OK && !StringUtil.isEmpty(webUrl)) {
                if (webView != null) {
                    webView.loadUrl(webUrl);
                    return;
                }
            }
            finishIfBlank();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path in this class, including message 603, ends here, so all of them slide
        // out toward the bottom over 500 ms.
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }

    /**
     * A blank or "about:blank" title means no real page is showing; the pay result is reported as
     * false before closing.
     */
    private void finishIfBlank() {
        if (webView != null) {
            String title = webView.getTitle();
            if (StringUtil.isBlank(title) || TextUtils.equals("about:blank", title)) {
                Response2.notifyPayResult(false);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both key down and key up, so they do nothing while this page
        // is open.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            // Back walks the web history first; on the first page it closes through message 603,
            // doing the same cleanup as the X button.
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    APP.sendEmptyMessage(603);
                    return true;
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        updateTopMargin(true);
    }

    /**
     * In multi-window mode the margin is 100 dp; otherwise it is a quarter of the display's longer
     * side. For 1080x1920, min and max are both 1080, so h_1 = 1920 and the margin is 480. For
     * 1920x1080, max 1920 differs from min 1080, so h_1 = 1920 and the margin is again 480.
     */
    private void updateTopMargin(boolean needUpdate) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
        if (APP.isInMultiWindowMode) {
            params.topMargin = Util.dipToPixel2(ActivityReFee.this, 100);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            int w_screen = dm.widthPixels;
            int h_screen = dm.heightPixels;
            int min = w_screen > h_screen ? h_screen : w_screen;
            int max = dm.widthPixels;
            int h_1 = max == min ? dm.heightPixels : max;
            params.topMargin = h_1 / 4;
        }
        if (needUpdate) {
            titleContainer.setLayoutParams(params);
        }
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * Handled codes return true, and unknown codes go to ActivityOnlineBase. 603 resets
     * BookDownloadInfo's type before closing, and 80050 closes without that reset. 90018 only
     * shows a toast. 101 closes only when there is no web history. 910017 requires msg.obj to be a
     * CartoonCallback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 603:
                BookDownloadInfo.getInstance().resetType();
                hideProgressDialog();
                finish();
                handled = true;
                break;
            case 80050: {
                hideProgressDialog();
                finish();
                handled = true;
            }
            break;
            case 90018:
                APP.showToast(APP.getString(R.string.quit_auto_read));
                handled = true;
                break;
            case 101:
                if (!webView.canGoBack()) {
                    finish();
                }
                handled = true;
                break;
            case 910017:
                CartoonHelper.onPayCallback((CartoonCallback) msg.obj);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.handleMessage(msg);
    }
}
