/*
 * A frame that stacks two web views: nestedWebView fills the frame underneath, and on top a
 * vertical container holds an optional title bar above progressWebView. progressWebView is the one
 * that loads URLs, takes the interceptor, refresh and cache-mode settings, and reports page titles
 * back to this view. Title-bar clicks become CoverEventListener events, 1 for the navigation icon
 * and 2 for the home menu. After the children draw, a shadow strip is painted just under the
 * visible title bar, with bounds set in onLayout.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.voice.AudioPlayEntryUtils;

public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {
    public NestedScrollWebView nestedWebView;
    public ProgressWebView progressWebView;
    public TitleBar titleBar;
    /**
     * Takes effect only when a title bar exists and is VISIBLE; setShadowVisible changes it and
     * redraws.
     */
    public boolean shadowVisible = true;
    public Drawable shadowDrawable;
    public LinearLayout webContainer;//外层线性布局容器
    public Context context;
    public PlayTrendsView trendsView;

    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;

    public PlayTrendsView getTrendsView() {
        return trendsView;
    }

    public CoverEventListener eventListener;

    public interface CoverEventListener {
        public void onEvent2(OnlineCoverView coverView, int event, Object obj);
    }

    /**
     * The single flag controls the title bar; nested scrolling is always on with this constructor.
     */
    public OnlineCoverView(Context context, boolean flag) {
        super(context);
        this.context = context;
        initLayout(flag, true);
    }

    public OnlineCoverView(Context context, boolean flagShadowTitle, boolean flagUseProgress,
                           boolean flagUseNestedWebview) {
        super(context);
        this.context = context;
        initViews(flagShadowTitle, flagUseProgress, flagUseNestedWebview);
    }

    /**
     * The XML constructors turn on both the title bar and nested scrolling, and leave the progress
     * option off.
     */
    public OnlineCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initLayout(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout(true, true);
    }


    /**
     * flagShadowTitle enables the title bar and flagUseNestedWebview nested scrolling. The
     * progress option is always off here.
     */
    public void initLayout(boolean flagShadowTitle, boolean flagUseNestedWebview) {
        initViews(flagShadowTitle, false, flagUseNestedWebview);
    }

    /**
     * The container must exist before initTitleBar inserts the bar at index 0; progressWebView is
     * appended after it, so the bar sits above the page.
     */
    public void initViews(boolean flagShadowTitle, boolean flagUseProgress,
                          boolean flagUseNestedWebview) {
        nestedWebView = new NestedScrollWebView(context, flagUseNestedWebview);
        nestedWebView.setBackgroundColor(Color.WHITE);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        nestedWebView.setLayoutParams(lp);
        addView(nestedWebView);

        webContainer = new LinearLayout(context);
        webContainer.setOrientation(LinearLayout.VERTICAL);
        initTitleBar(flagShadowTitle, flagUseProgress);

        // The field's type is ProgressWebView but the object is a NestedScrollWebView, so
        // NestedScrollWebView has to be assignable to ProgressWebView.
        progressWebView =
                new NestedScrollWebView(context, flagUseNestedWebview);
        progressWebView.setBackgroundColor(Color.WHITE);
        // Only progressWebView reports events to this view; events from nestedWebView are not
        // observed.
        progressWebView.setEventListener(this);
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressWebView.setLayoutParams(lp);
        webContainer.addView(progressWebView);
        addView(webContainer);
    }


    public void setWebViewMode(int mode){
        progressWebView.setCacheMode(mode);
    }

    public NestedScrollWebView getNestedWebView() {
        return nestedWebView;
    }

    /**
     * Holds the last value given to setMenuVisibility; updateNavigation applies it again.
     */
    public int menuVisibility = View.VISIBLE;
    public ImageMenu titleMenu;
    /**
     * The shadow height in pixels; it stays 0 when there is no title bar, just as shadowDrawable
     * stays null.
     */
    public int shadowHeight;

    /**
     * When flag is false nothing is built, so titleBar, titleMenu and shadowDrawable stay null.
     * updateNavigation, setNavigationIconVisible and removeTrendsView use titleBar without a null
     * check, so they need the title bar turned on.
     */
    private void initTitleBar(boolean flag, boolean flagUseProgress) {
        if (flag) {
            titleBar = new TitleBar(getContext());
            titleBar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height));
            titleBar.setLayoutParams(lp);
            titleBar.setNavigationIconDefault();
            Menu.OnMenuClickListener listener = new Menu.OnMenuClickListener() {
                @Override
                public void onMenuClick(View v) {
                    if (eventListener != null) {
                        eventListener.onEvent2(OnlineCoverView.this,
                                2, null);
                    }
                }
            };
            titleMenu = new ImageMenu.Builder().setIcon(R.drawable.online_home_selector)
                    .setOnMenuClickListener(listener).build();
            titleBar.addMenu(titleMenu);

            titleBar.setNavigationOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (eventListener != null) {
                        eventListener.onEvent2(OnlineCoverView.this, 1, null);
                    }
                }


            });

            // Index 0 places the bar above progressWebView in the vertical container.
            webContainer.addView(titleBar, 0);
            shadowDrawable = APP.getResources().getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowHeight = APP.getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * The shadow is drawn after the children so it overlays the top edge of the web content.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (titleBar != null && titleBar.getVisibility() == View.VISIBLE) {
            if (shadowVisible && shadowDrawable != null) {
                shadowDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (titleBar != null && shadowDrawable != null) {
            // The shadow spans the full width, from the bar's bottom edge down shadowHeight
            // pixels; for example, a 48 px bar and a 6 px shadow give top 48 and bottom 54.
            shadowDrawable.setBounds(0, titleBar.getMeasuredHeight(), getMeasuredWidth(), titleBar.getMeasuredHeight() + shadowHeight);
        }
    }

    public void updateNavigation() {
        if (titleBar.getNavigationIcon() != null) {
            titleBar.getNavigationIcon().setVisible(true, true);
        }
        if (titleMenu != null) {
            titleMenu.getMenuView().setVisibility(menuVisibility);
        }
    }

    public void setNavigationIconVisible(int visibility) {
        if (titleBar.getNavigationIcon() != null) {
            titleBar.getNavigationIcon().setVisible(visibility == View.VISIBLE, true);
        }
    }

    public void setMenuVisibility(int visibility) {
        menuVisibility = visibility;
        if (titleMenu != null) {
            titleMenu.getMenuView().setVisibility(visibility);
        }
    }

    /**
     * Stops the animation, hides the view and detaches it from the audio entry helper and the
     * title bar before dropping the reference; once the field is null, later calls do nothing.
     */
    public void removeTrendsView() {
        if (trendsView != null) {
            trendsView.endAnim();
            trendsView.setVisibility(View.GONE);
            AudioPlayEntryUtils.removeView(trendsView);
            titleBar.removeView(trendsView);
            trendsView = null;
        }
    }

    public void setEventListener(CoverEventListener listener) {
        eventListener = listener;
    }

    public void setWebViewListener(ProgressWebView.UrlInterceptor listener) {
        progressWebView.setUrlInterceptor(listener);
    }

    public void setWebViewFlag(boolean turnOn) {
        progressWebView.setRefreshEnabled(turnOn);
    }

    public void loadUrl(String url) {
        progressWebView.loadUrl(url);
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public void setShadowVisible(boolean flag) {
        shadowVisible = flag;
        invalidate();
    }

    @Override
    public void onWebViewEvent(CustomWebView webView, int what, Object obj) {
        switch (what) {
            case 4:
                String title = (String) obj;
                if (titleBar != null && !TextUtils.isEmpty(title)) {
                    if (!title.contains("reader-app.example")) {
                        titleBar.setTitle(title);
                    }
                }
                break;
            default:
                break;
        }
    }

}
