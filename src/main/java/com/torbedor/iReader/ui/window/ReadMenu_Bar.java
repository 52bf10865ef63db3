/*
 * Builds the top bar of the text reader menu. It holds the back, more, TTS and download buttons,
 * an audio play entry, a progress-jump reminder panel, and an optional add-to-bookshelf image.
 * Each clickable view carries an Integer tag that acts as an action code. The shared clickListener
 * passes that code and the title bar's top offset to ListenerMenuBar. build reads
 * redPointListener, audioClickListener, mIsAddBookShelfVisible and downloadState, so their setters
 * must run before it. The enter and close animations slide the title bar and report the bottom
 * layout's height to MenuOpenCloseListener.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.voice.AudioPlayEntryUtils;

public class ReadMenu_Bar extends WindowReadMenu {
    /**
     * Drives the download button in build. 0 removes the button. With a stored download, 1 makes
     * it unclickable and other values keep it clickable. Without one, 3 shows the downloading icon
     * and other values show the download icon.
     */
    public int downloadState;
    public ImageView moreButton, ttsButton, backButton, downloadButton, jumpResetButton, addBookShelfImage;
    public View moreRedPoint, ttsRedPoint;
    public NightShadowLinearLayout jumpRemindLayout;
    public boolean nightChecked;
    public boolean mIsAddBookShelfVisible;
    public MenuOpenCloseListener menuOpenCloseListener;
    public ListenerMenuBar menuBarListener;
    public ListenerBright brightListener;
    public PlayTrendsView playTrendsView;
    public PlayTrendsView.IEventListener audioClickListener;
    public WindowMenu_Bar.IRedPointListener redPointListener;
    /**
     * Set by build and setDownloading and read through isDownloadClickable.
     */
    public boolean downloadClickable;
    public boolean hasDownload;

    public ReadMenu_Bar(Activity activity) {
        super(activity);
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attr) {
        super(activity, attr);
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attr, int def) {
        super(activity, attr, def);
    }

    /**
     * A positive bookId marks the book as online. Only online books with a nonzero downloadState
     * keep the download button.
     */
    public ReadMenu_Bar(Activity activity, int bookId, boolean notCover, boolean isGiftSwitchOn,int downloadState) {
        super(activity);
        mBookId = bookId;
        mIsOnlineBook = bookId > 0;
        mIsNotCover = notCover;
        mIsGiftSwitchOn = isGiftSwitchOn;
        this.downloadState = downloadState;
    }

    @Override
    public void build(int lastPosition) {
        super.build(lastPosition);
        ViewGroup vGroup = (ViewGroup) mInflater.inflate(
                R.layout.read_menu_head, null);

        backButton = vGroup.findViewById(R.id.read_back);
        moreButton = vGroup.findViewById(R.id.read_more);
        ttsButton = vGroup.findViewById(R.id.menu_head_item_tts);
        downloadButton = vGroup.findViewById(R.id.menu_head_item_download);

        // In free mode with ads, a nonzero book id gets the disabled TTS icon, while book id 0
        // keeps the normal one. The button is hidden right after whichever icon is chosen.
        if (FreeControl.getInstance().isFreeModeAndShowAd()) {//免流时bookId为0暂不禁用
            if (mBookId != 0) {
                ttsButton.setImageResource(R.drawable.img_tts_disable);
            } else{
                ttsButton.setImageResource(R.drawable.img_tts);
            }
        } else {
            ttsButton.setImageResource(R.drawable.img_tts);
        }
        ttsButton.setVisibility(GONE);

        moreRedPoint = vGroup.findViewById(R.id.redpoint_more);
        ttsRedPoint = vGroup.findViewById(R.id.redpoint_tts);
        ttsRedPoint = vGroup.findViewById(R.id.redpoint_tts);
        // Red points are offered only if setIRedPointListener ran before build. Ids 9 and 4 match
        // the TTS and more action tags set below, and the more red point also needs the UGC
        // switch.
        if (redPointListener != null) {
            redPointListener.onViewShow(9, ttsRedPoint);
            if(PluginRely.getUGCSwitch()){
                redPointListener.onViewShow(4, moreRedPoint);
            }
        }
        playTrendsView = vGroup.findViewById(R.id.audio_playentry_read_txt);
        // setupAudioEntry hands audioClickListener to the view, so setAudioShowClickListener must
        // be called before build for clicks to reach it.
        setupAudioEntry();

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        ttsButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        // Action codes passed to menuBarListener: 1 back, 4 more, 9 TTS, 23 download, and 18 add
        // to bookshelf (set further down).
        backButton.setTag(1);
        moreButton.setTag(4);
        ttsButton.setTag(9);
        downloadButton.setTag(23);
        addTitleBar(vGroup, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        // If inflating or setting up the reminder panel throws, the exception is caught and build
        // goes on with the rest of the bar.
        try {
            jumpRemindLayout = (NightShadowLinearLayout) RelativeLayout.inflate(getContext(),
                    R.layout.read_jump_remind, null);
            jumpRemindLayout.setCornerRadius(Util.dipToPixel(getResources(), 6),
                    Util.dipToPixel(getResources(), 6));
            jumpRemindLayout.setVisibility(GONE);
            jumpResetButton = jumpRemindLayout.findViewById(R.id.read_jump_reset);
            TextView curr = jumpRemindLayout.findViewById(R.id.read_chap_currJump);
            TextView all = jumpRemindLayout.findViewById(R.id.read_chap_Name);
            setReadJumpRemind(jumpRemindLayout, jumpResetButton, all, curr);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                    Util.dipToPixel(getResources(), 58));
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(CENTER_HORIZONTAL);
            params.leftMargin = params.rightMargin = Util.dipToPixel2(20);
            // The panel sits 149dp above the bottom. When immersive display is possible and
            // enabled, the navigation bar height is added, so on a 3x screen 447px plus a 144px
            // bar gives 591px.
            int margin = Util.dipToPixel(getContext(), 149);
            if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
                params.bottomMargin = margin + DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            } else {
                params.bottomMargin = margin;
            }
            addView(jumpRemindLayout, params);
        } catch (Throwable e) {
        }

        // Created only when setAddBkVisible(true) ran before build. It is anchored right, 60dp
        // below the head height.
        if (mIsAddBookShelfVisible) {
            addBookShelfImage = new ImageView(getContext());
            addBookShelfImage.setImageDrawable(getAddBookShelfDrawable());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.topMargin = Util.dipToPixel2(getContext(), 60) + getResources().getDimensionPixelSize
                    (R.dimen.window_menu_head_height);
            addBookShelfImage.setLayoutParams(params);
            addBookShelfImage.setOnClickListener(clickListener);
            addBookShelfImage.setTag(18);
            addView(addBookShelfImage, params);
        }
        Util.setContentDesc(vGroup, "window_title_bar");
        Util.setContentDesc(backButton, "back_button");
        Util.setContentDesc(moreButton, "more_button");
        Util.setContentDesc(ttsButton, "TTS");
        Util.setContentDesc(jumpResetButton, "progress_restore_button");

        // Example: for an online book with a stored download, state 1 shows the downloaded icon
        // and is not clickable, while state 2 shows the same icon but stays clickable. With no
        // stored download, state 3 shows the downloading icon and is clickable.
        if (downloadState != 0) {
            if (mIsOnlineBook) {
                hasDownload = DBAdapter.getInstance().hasRewardVideoDownloadBook(mBookId + "");
                if (hasDownload) {
                    if (downloadState == 1) {
                        downloadClickable = false;
                        downloadButton.setImageResource(R.drawable.img_downloaded);
                    } else {
                        downloadClickable = true;
                        downloadButton.setImageResource(R.drawable.img_downloaded);
                    }
                } else{
                    if (downloadState == 3){
                        downloadClickable = true;
                        downloadButton.setImageResource(R.drawable.img_downloading);
                    } else{
                        downloadClickable = true;
                        downloadButton.setImageResource(R.drawable.img_download);
                    }
                }
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadClickable = false;
                downloadButton.setVisibility(GONE);
                // The head inflated above has already been attached by addTitleBar, so ll_menu_bar
                // is looked up from this view and the button is detached from it.
                LinearLayout mll_ll_menu_bar = findViewById(R.id.ll_menu_bar);
                mll_ll_menu_bar.removeView(downloadButton);
            }
        } else {
            downloadClickable = false;
            downloadButton.setVisibility(GONE);
            LinearLayout mll_ll_menu_bar = findViewById(R.id.ll_menu_bar);
            mll_ll_menu_bar.removeView(downloadButton);
        }
    }

    public boolean isDownloadClickable() {
        return downloadClickable;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    /**
     * Sets up the audio entry with a tag that marks it as opened from the text reader, and
     * registers it with AudioPlayEntryUtils. onCloseAnimation unregisters it again.
     */
    private void setupAudioEntry(){
        //标识audio入口是从文本阅读器进来的
        playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        //设置padding的默认值
        playTrendsView.setDefaultPadding();
        //不施用theme
        playTrendsView.setApplyTheme(false);
        playTrendsView.setViewBig();
        //设置事件监听器
        playTrendsView.setEventListener(audioClickListener);
        //将view加入管理器
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    @Override
    public void setNightCheck(boolean isCheck) {
        super.setNightCheck(isCheck);
        nightChecked = isCheck;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view that uses this listener must carry an Integer tag. build gives one to
            // each such view.
            int action = (int) v.getTag();
            // The title bar's top plus its top padding. For example, top 0 with padding 60 gives
            // 60.
            int topHeight = mTitleBarLayout.getTop()
                    + mTitleBarLayout.getPaddingTop();
            // Quick repeated clicks are not forwarded to the listener, but the add-to-bookshelf
            // animation below still runs for them.
            if (menuBarListener != null && !Util.inQuickClick()) {
                menuBarListener.onMenuBar(getId(), action, 0, topHeight);
            }

            // 小说加入书架后自动添加动画
            if (action == 18 && addBookShelfImage != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.slide_out_right);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(addBookShelfImage);
                                addBookShelfImage = null;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                addBookShelfImage.startAnimation(animation);

            }
        }
    };

    /**
     * Formats both the given time and now as yyyy-MM-dd in the default time zone and compares the
     * strings. For example, 23:59 yesterday gives a different string, so the result is false.
     */
    public boolean isToday(long when) {
        boolean sameDay = false;

        Date date = new Date(when);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String param = sdf.format(date);// 日期变量
        String now = sdf.format(new java.util.Date());
        if (param.equals(now)) {
            sameDay = true;
        }


        return sameDay;
    }

    /**
     * Both callbacks receive the measured height of mButtomLayout.
     */
    public interface MenuOpenCloseListener {
        void menuOpen(int height);

        void menuClose(int height);
    }

    public void setMenuOpenCloseListener(
            MenuOpenCloseListener menuOpenCloseListener) {
        this.menuOpenCloseListener = menuOpenCloseListener;
    }

    @Override
    public void onEnterAnimation() {
        // While an animation is running, the call is ignored so enter and close animations do not
        // overlap.
        if (animing) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(animation);
        jumpRemindLayout.setVisibility(GONE);
        // The height read is deferred with post, so it happens after super.onEnterAnimation's work
        // rather than straight away. menuOpenCloseListener must be set by then.
        mButtomLayout.post(new Runnable() {
            public void run() {
                int height = mButtomLayout.getMeasuredHeight();
                menuOpenCloseListener.menuOpen(height);
            }
        });
        if (addBookShelfImage != null) {
            Animation addBookAnimation = AnimationUtils
                    .loadAnimation(getContext(), R.anim.slide_in_right);
            addBookShelfImage.startAnimation(addBookAnimation);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (animing) {
            return;
        }

        // Unregisters the audio entry that setupAudioEntry added. The bottom height is read now,
        // while the layout is still measured, and passed to menuClose.
        AudioPlayEntryUtils.removeView(playTrendsView);
        int height = mButtomLayout.getMeasuredHeight();
        menuOpenCloseListener.menuClose(height);
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_top);
        super.onCloseAnimation();
        animation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animation);
        // Fades the reminder panel from fully opaque to transparent over 200ms, alongside the
        // title slide-out.
        ObjectAnimator animator = ObjectAnimator.ofFloat(jumpRemindLayout,
                "alpha", 1.0F, 0.0F);
        animator.setDuration(200).start();
        if (addBookShelfImage != null) {
            Animation addBookAnimation = AnimationUtils
                    .loadAnimation(getContext(), R.anim.slide_out_right);
            addBookShelfImage.startAnimation(addBookAnimation);
        }
    }

    public void isMagazine(boolean isMagazine) {
    }

    public void setAddBkVisible(boolean isVisible) {
        mIsAddBookShelfVisible = isVisible;
    }

    public void VISIBLEPackOrder() {
    }

    public void showFreeAdButton() {

    }

    public void hideFreeAdButton() {

    }

    /**
     * Shows the downloading icon and keeps the button clickable. It relies on build having
     * assigned downloadButton.
     */
    public void setDownloading(){
        downloadClickable = true;
        downloadButton.setImageResource(R.drawable.img_downloading);
    }

    /* 文本图标点击监听 */
    public void setListenerMenuBar(final ListenerMenuBar listenerMenuBar) {
        menuBarListener = listenerMenuBar;
    }

    public void setListenerBright(final ListenerBright listenerBright) {
        brightListener = listenerBright;
    }

    public void setAudioShowClickListener(final PlayTrendsView.IEventListener listener){
        this.audioClickListener = listener;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener listener){
        redPointListener = listener;
    }

    /**
     * Redraws only the parts now visible. The add-to-bookshelf image gets its drawable re-picked
     * for the night setting, and the title and bottom children are invalidated so they repaint.
     */
    public void refreshWhenNightChanged() {

        if (jumpRemindLayout != null && jumpRemindLayout.getVisibility() == View.VISIBLE) {
            jumpRemindLayout.invalidate();
        }
        if (addBookShelfImage != null && addBookShelfImage.getVisibility() == VISIBLE) {
            addBookShelfImage.setImageDrawable(getAddBookShelfDrawable());
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == VISIBLE) {
            int count = mTitleBarLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == VISIBLE) {
            int num = mButtomLayout.getChildCount();
            for (int i = 0; i < num; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Only takes effect while the reset button is shown. enable picks menu_read_seek_back,
     * otherwise menu_read_seek_back2.
     */
    public void setResetButtonStatus(boolean enable) {
        if (jumpResetButton != null && jumpResetButton.isShown()) {
            if (enable) {
                jumpResetButton.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                jumpResetButton.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }

    /**
     * Replaces all of the title bar's padding with just a top inset.
     */
    public void setBarPadding(int top) {
        mTitleBarLayout.setPadding(0, top, 0, 0);
    }

    /**
     * Built once when the class loads, from the internal cache directory path plus a fixed suffix.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";

    /**
     * Picks the night or day add-to-bookshelf icon from the general config's night flag at the
     * moment of the call.
     */
    private Drawable getAddBookShelfDrawable() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }
}
