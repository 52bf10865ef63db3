/*
 * Header for the "mine" page that inflates me_head_view, caches its child views and switches them
 * among three states: full user data in bindData, a guest state in bindGuestState and a login
 * prompt in showLoginPrompt. setData picks between bindData and bindGuestState by whether user
 * info is present, and clearUserInfo resets the avatar before showing the prompt. Clicks on the
 * cached children all go to onClick, which maps the clicked view to one ItemClickListener constant
 * and forwards it to the single registered listener. Avatar calls are forwarded to
 * AvatartFrameView, and setActive and setAudioEntryVisible attach or detach the audio entry
 * through PluginRely depending on the host version.
 */
package com.torbedor.iReader.mine.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.mine.model.MineData;
import com.torbedor.iReader.mine.widiget.AvatartFrameView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import plugin.Response2;

import app.util2.StringUtil;

public class MineHeadView extends RelativeLayout implements View.OnClickListener {

    public View myBookTip;
    /**
     * Values passed as position to onItemClick; onClick here sends FLOW, AVATAR, LEVEL, BOOK,
     * COMMENT, BOOKLIST, DURATION, RANK and BACK, and never sends 2, 9, 10 or 12.
     */
    public interface ItemClickListener {

        public final static int CLICK_FLOW = 1; //流量
        public final static int CLICK_RESERVED_2 = 2; //预留
        public final static int CLICK_AVATAR = 3; //头像
        public final static int CLICK_BOOK = 4; //阅读
        public final static int CLICK_COMMENT = 5; //书评
        public final static int CLICK_BOOKLIST = 6; //书单
        public final static int CLICK_LEVEL = 7; //等级
        public final static int CLICK_DURATION = 8; //阅读时长
        public final static int CLICK_RESERVED_9 = 9;
        public final static int CLICK_RESERVED_10 = 10;
        public final static int CLICK_RANK = 11;
        public final static int CLICK_RESERVED_12 = 12;
        public final static int CLICK_BACK = 13;

        public void onItemClick(View v, int position);

    }

    /**
     * Only one listener is held; while it is null onClick drops every click.
     */
    public ItemClickListener itemClickListener;

    public AvatartFrameView avatarView;
    public View flowView;
    public ImageView backButton;
    public TextView titleText;
    public View vipBadge;
    public TextView levelText;
    public View authorIcon;
    public View identityView;
    public TextView durationText;
    public TextView rankText;
    public ViewGroup numLayout;
    public ViewGroup bookNumLayout;
    public ViewGroup commentNumLayout;
    public ViewGroup booklistNumLayout;
    public View bookNumHide;
    public View commentNumHide;
    public View booklistNumHide;
    public View bookLayout;
    public View commentLayout;
    public View booklistLayout;
    public PlayTrendsView audioEntry;
    public boolean pendingLogin = false;
    public boolean pendingRefresh = false;
    public ObjectAnimator trendsAnimator;

    /**
     * Hook invoked by updateStat after pendingRefresh is stored; its body is empty in this class.
     */
    public void onStatChanged(boolean vipSwitchValue, int myAccountType) {

    }

    /**
     * Hook invoked by setActive(true); empty here, as is onHide for setActive(false).
     */
    public void onShow() {
    }

    /**
     * Hook invoked by setAccount; empty in this class.
     */
    public void onAccountChanged(MineData.Account account) {

    }

    public void onHide() {
    }

    public MineHeadView(Context context) {
        super(context);
        // Each of the three constructors ends in initViews, so all cached view fields are set once
        // construction returns.
        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater layoutInflater;
        // Uses the activity's own inflater when the host reports version 630 or later and the
        // context is a ThemeFragmentActivity; otherwise a plain inflater built from the context.
        if (Response2.getVersion() >= 630 && context instanceof ThemeFragmentActivity) {
            layoutInflater = ((ThemeFragmentActivity) context).getLayoutInflater();
        } else {
            layoutInflater = LayoutInflater.from(context);
        }
        // Inflating into this layout attaches the children, so every findViewById below resolves
        // against them and must come after this line.
        layoutInflater.inflate(R.layout.me_head_view, this);

        final ViewGroup title = findViewById(R.id.layout_header);

        final ViewGroup accountInfo = findViewById(R.id.mine_head_num_layout);
        // The title bar and the count row start hidden; numLayout keeps the count row for the
        // account-switch check at the end.
        title.setVisibility(View.GONE);
        accountInfo.setVisibility(View.GONE);

        numLayout = accountInfo;

        audioEntry = findViewById(R.id.audio_playentry_mine_login);
        avatarView = findViewById(R.id.mine_head_avatar);
        flowView = findViewById(R.id.mine_head_flow);
        backButton = findViewById(R.id.back2launch);
        // SRC_ATOP recolors the back arrow's visible pixels with the theme title color while
        // keeping its shape.
        backButton.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        titleText = findViewById(R.id.mine_head_title);
        vipBadge = findViewById(R.id.mine_head_vip);
        levelText = findViewById(R.id.mine_head_lv);
        authorIcon = findViewById(R.id.mine_head_author_icon);
        identityView = findViewById(R.id.mine_head_idensity);
        durationText = findViewById(R.id.mine_head_duration);
        rankText = findViewById(R.id.mine_head_rank);
        bookNumLayout = findViewById(R.id.mine_head_book_num);
        commentNumLayout = findViewById(R.id.mine_head_comment_num);
        booklistNumLayout = findViewById(R.id.mine_head_booklist_num);
        bookNumHide = findViewById(R.id.mine_head_bknum_hide);
        commentNumHide = findViewById(R.id.mine_head_comment_hide);
        booklistNumHide = findViewById(R.id.mine_head_bklist_hide);
        bookLayout = findViewById(R.id.mine_head_book_layout);
        commentLayout = findViewById(R.id.mine_head_comment_layout);
        booklistLayout = findViewById(R.id.mine_head_booklist_layout);
        myBookTip = findViewById(R.id.mine_head_tip_mybook);
        // The audio entry also reports to onClick, where no branch matches it; its own event
        // listener below is what sends the analytics event.
        audioEntry.setOnClickListener(this);
        audioEntry.setEventListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onFirstVisible() {
            }

            @Override
            public void onClick() {
                // Builds a click record with fixed page and resource fields and reports it through
                // PluginRely.clickEvent.
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "mine";
                eventMapData.page_name = "我的首页";
                eventMapData.cli_res_type = "player";
                eventMapData.cli_res_id = "";
                eventMapData.cli_res_name = "播放器入口";
                eventMapData.cli_res_pos = "";
                eventMapData.block_type = "";
                eventMapData.block_name = "";
                eventMapData.block_id = "";
                eventMapData.block_pos = "";
                eventMapData.station_uid = "S155175828879643";
                PluginRely.clickEvent(eventMapData);
            }
        });

        avatarView.setOnClickListener(this);
        levelText.setOnClickListener(this);
        flowView.setOnClickListener(this);
        durationText.setOnClickListener(this);
        rankText.setOnClickListener(this);
        bookLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        booklistLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The book-list entry starts hidden, and no method in this class makes it visible again.
        booklistLayout.setVisibility(View.GONE);

        // With the account switch off the count row stays hidden regardless of later binding.
        if (!PluginRely.getAccountSwitch()) {
            numLayout.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
	private void bindData(MineData data) {
        // Null data or user info returns without touching any view, leaving the previous state on
        // screen; setData sends these cases to bindGuestState instead.
        if (data == null) {
            return;
        }
        final MineData.UserInfo userInfo = data.userInfo;
        if (userInfo == null) {
            return;
        }

        setAudioEntryVisible(true);
        titleText.setText(userInfo.nick);

        vipBadge.setVisibility(userInfo.isVip ? View.VISIBLE : View.GONE);
        authorIcon.setVisibility(userInfo.isAuthor ? View.VISIBLE : View.GONE);
        levelText.setVisibility(View.VISIBLE);
        levelText.setText(userInfo.rank);

        identityView.setVisibility(userInfo.verification ? View.VISIBLE : View.GONE);

        // A non-empty author rank description replaces the duration line with the rank line;
        // otherwise the duration line is shown and the rank line hidden.
        if (userInfo.authorRank == null || StringUtil.isEmpty(userInfo.authorRank.desc)) {

            rankText.setVisibility(View.GONE);

            // Integer division drops partial units: 5400 + 1800 = 7200 gives 2 hours, while 7199
            // gives 1; today's value 150 divided by 60 gives 2 minutes.
            long totalTime = (userInfo.readTime + PluginRely.getLocalAllReadingTime()) / 3600;
            long todayTime = PluginRely.getTodayReadingTime() / 60;
            durationText.setVisibility(View.VISIBLE);
            durationText.setText("累计读" + totalTime + "小时 | 今日读" + todayTime + "分钟");

            // setCompoundDrawables draws nothing without bounds, so the arrow gets its minimum
            // size first; it is added only while the account switch is on.
            if (PluginRely.getAccountSwitch()) {
                Drawable drawableRight = getResources().getDrawable(R.drawable.arrow_next);
                drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
                        drawableRight.getMinimumHeight());
                durationText.setCompoundDrawables(null, null, drawableRight, null);
            }

        } else  {

            rankText.setVisibility(View.VISIBLE);
            rankText.setText(userInfo.authorRank.desc);
            durationText.setVisibility(View.GONE);

            if (PluginRely.getAccountSwitch()) {
                Drawable drawableRight = getResources().getDrawable(R.drawable.arrow_next);
                drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
                        drawableRight.getMinimumHeight());
                rankText.setCompoundDrawables(null, null, drawableRight, null);
            }
        }

        Util.setNumText(bookNumLayout, userInfo.myBook);
        // The comment count shown is the sum of comments, topics and notes.
        Util.setNumText(commentNumLayout, userInfo.commentNum + userInfo.topicNum + userInfo.noteNum);
        Util.setNumText(booklistNumLayout, userInfo.bookList);

        // Counts become visible and their placeholder views are hidden, reversing the swap made by
        // showLoginPrompt.
        bookNumLayout.setVisibility(View.VISIBLE);
        commentNumLayout.setVisibility(View.VISIBLE);
        booklistNumLayout.setVisibility(View.VISIBLE);
        bookNumHide.setVisibility(View.GONE);
        commentNumHide.setVisibility(View.GONE);
        booklistNumHide.setVisibility(View.GONE);

        // Switch checks run last so they override the visibility chosen from user info above.
        if (!PluginRely.getAccountSwitch()) {
            levelText.setVisibility(View.GONE);
        }

        if (!PluginRely.getVipSwitch()) {
            vipBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Guest state: the name comes from PluginRely and the counts turn INVISIBLE so they keep their
     * space; badges, level, identity and avatar are left as they were.
     */
    private void bindGuestState() {
        titleText.setText(PluginRely.getUserName());
        durationText.setVisibility(View.INVISIBLE);
        rankText.setVisibility(View.GONE);
        bookNumLayout.setVisibility(View.INVISIBLE);
        commentNumLayout.setVisibility(View.INVISIBLE);
        booklistNumLayout.setVisibility(View.INVISIBLE);
        bookNumHide.setVisibility(View.GONE);
        commentNumHide.setVisibility(View.GONE);
        booklistNumHide.setVisibility(View.GONE);
    }

    public MineHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MineHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void refreshAvatar() {
        avatarView.refreshAvatar();
    }

    public View getMyBookTip() {
        return myBookTip;
    }

    /**
     * Login prompt: hides badges, level, rank and identity, and swaps each count for its
     * placeholder view.
     */
    public void showLoginPrompt() {
        setAudioEntryVisible(true);
        refreshAvatar();
        titleText.setText("点击登录");
        durationText.setVisibility(View.VISIBLE);
        
        durationText.setText("登录更安全,可同步书籍,查看阅读时长");
        // Removes any arrow that bindData attached to the duration line.
        durationText.setCompoundDrawables(null, null, null, null);
        rankText.setVisibility(View.GONE);
        vipBadge.setVisibility(View.GONE);
        levelText.setVisibility(View.GONE);
        identityView.setVisibility(View.GONE);
        authorIcon.setVisibility(View.GONE);
        bookNumLayout.setVisibility(View.GONE);
        commentNumLayout.setVisibility(View.GONE);
        booklistNumLayout.setVisibility(View.GONE);
        bookNumHide.setVisibility(View.VISIBLE);
        commentNumHide.setVisibility(View.VISIBLE);
        booklistNumHide.setVisibility(View.VISIBLE);
    }

    /**
     * Null data or null user info shows the guest state; anything else goes to bindData.
     */
    public void setData(MineData mineData) {
        if (mineData == null || mineData.userInfo == null) {
            bindGuestState();
        } else {
            bindData(mineData);
        }
    }

    /**
     * Same count handling as bindGuestState, without changing the name or the duration and rank
     * lines.
     */
    public void hideStatNumbers() {
        bookNumLayout.setVisibility(View.INVISIBLE);
        commentNumLayout.setVisibility(View.INVISIBLE);
        booklistNumLayout.setVisibility(View.INVISIBLE);
        bookNumHide.setVisibility(View.GONE);
        commentNumHide.setVisibility(View.GONE);
        booklistNumHide.setVisibility(View.GONE);
    }

    public void setAvatarUrl(String avatarURL) {
        avatarView.setAvatarUrl(avatarURL);
    }


    public void resetAvatar() {
        avatarView.resetAvatar();
    }

    public void setAvatarBitmap(Bitmap bitmap, boolean animate) {
        avatarView.setAvatarBitmap(bitmap, animate);
    }

    public void setItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * Views are matched by identity in order; the comment entry reports CLICK_COMMENT only while
     * the UGC switch is on, otherwise the click is dropped.
     */
    public void onClick(View v) {

        if (itemClickListener == null) {
            return;
        }

        if (v == flowView) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_FLOW);
        } else if (v == avatarView) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_AVATAR);
        } else if (v == levelText) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_LEVEL);
        } else if (v == bookLayout) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_BOOK);
        } else if (v == commentLayout && PluginRely.getUGCSwitch()) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_COMMENT);
        } else if (v == booklistLayout) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_BOOKLIST);
        } else if (v == durationText) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_DURATION);
        } else if (v == rankText) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_RANK);
        } else if (v == backButton) {
            itemClickListener.onItemClick(v, ItemClickListener.CLICK_BACK);
        }

    }

    public void setAudioEntryVisible(boolean visible) {

        // Does nothing when the host version is below 680 or the audio entry view was not found in
        // the layout.
        if (Response2.getVersion() >= 680 && audioEntry != null) {
            if (visible) {
                PluginRely.addViewAudioPlayEntry(audioEntry);
            } else {
                PluginRely.removeViewAudioPlayEntry(audioEntry);
            }
        }
    }
    /**
     * 页面显示/隐藏时调用：显示时挂上音频入口并回调 onShow，隐藏时摘下入口并回调 onHide
     */
    public void setActive(boolean active) {
        setAudioEntryVisible(active);
        if (active) {
            onShow();
        } else {
            onHide();
        }
    }

    /**
     * "我的书"引导气泡的锚点
     */
    public View getGuideAnchor() {
        return bookLayout;
    }

    /**
     * Only forwards to the onAccountChanged hook; no view is updated here.
     */
    public void setAccount(MineData.Account account) {
        onAccountChanged(account);
    }

    public void hideStats() {
        hideStatNumbers();
    }

    /**
     * 退出登录后：头像回到默认，显示登录提示
     */
    public void clearUserInfo() {
        resetAvatar();
        showLoginPrompt();
    }

    /**
     * isRefresh 表示统计需要重新拉取，msgCount 为新消息数
     */
    public void updateStat(boolean isRefresh, int msgCount) {
        // Stores the refresh flag before the hook runs, so the hook can read pendingRefresh.
        pendingRefresh = isRefresh;
        onStatChanged(isRefresh, msgCount);
    }

    /**
     * isRealAvatar 为 false 时是默认头像，不做渐显
     */
    public void setAvatar(Bitmap bitmap, boolean isRealAvatar) {
        // The second argument becomes the animate flag of setAvatarBitmap.
        setAvatarBitmap(bitmap, isRealAvatar);
    }
}
