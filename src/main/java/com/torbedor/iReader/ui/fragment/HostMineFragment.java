/*
 * Builds and refreshes the "mine" screen: a scrollable page with a header view, an account line,
 * and rows for VIP, card, sign-in, settings, help, circle, data, free mode and ad removal, plus
 * rows built from server-supplied activity menus. onCreateView inflates the layout once, caches
 * the views and wires their clicks to this fragment, then resets the page through setData(null).
 * After that, the MinePresenter pushes content through setData, setActMenus, the avatar setters
 * and onLoggedOut. Most rows are shown or hidden according to PluginRely.getCurrentMode() and the
 * switches read from PluginRely. The red points of all rows collected in configItems are folded
 * into one stored flag and a handler message whenever a row changes.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.mine.model.ActMenuBean;
import com.torbedor.iReader.mine.model.MineData;
import com.torbedor.iReader.mine.view.LineView;
import com.torbedor.iReader.mine.view.MineHeadView;
import com.torbedor.iReader.mine.view.MultiLineView;
import com.torbedor.iReader.mine.widiget.FreeModeItemLineView;
import com.torbedor.iReader.mine.widiget.ItemLineView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.util2.StringUtil;

import app.presenter.MinePresenter;

import drawable.WaveDrawable;

import eventcache.LoginStats;

/**
 * Fragment whose MinePresenter is created in the constructor and receives the user actions; it is
 * also the click listener for plain views, item rows and header items.
 */
public class HostMineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener, ItemLineView.ItemLineListener, MineHeadView.ItemClickListener {
    public MultiLineView accountItem;
    public LineView cardLine;
    public ItemLineView cardItem;
    public ItemLineView circleItem;
    public ItemLineView settingItem;
    public ItemLineView helpItem;
    public LineView freeModeLine;
    public FreeModeItemLineView freeModeItem;
    public View vipLine;
    public ItemLineView vipItem;
    public View profileLine;
    public ItemLineView signItem;
    public MineHeadView headView;
    public LineView freeAdLine;
    public ImageView freeModeSwitch;
    public ItemLineView freeAdItem;
    public ScrollView scrollView;

    public ViewGroup scrollContent;
    public FrameLayout headFrame;

    /**
     * Kept across view recreation: onCreateView inflates and looks up views only while this is
     * null, and later calls return the same tree.
     */
    public View rootView;

    public ItemLineView dataItem;
    public View dataLine;

    // 跳转配置化
    public LinearLayout configLayout;
    public View configDividerTop, configDividerBottom, intervalHeadLine, helpDividerTop;
    public ViewGroup itemsLayout;

    /**
     * Rows whose red points count toward the aggregated flag: the seven fixed rows from
     * collectConfigItems, followed by any activity-menu rows appended through addConfigItem.
     */
    public List<ItemLineView> configItems;


    public Handler mHandler;
    // mine页是否处于显示状态
    public boolean mResumed;

    /**
     * Popup built by showGuideTip; each showing replaces it, and it is closed through
     * dismissGuide.
     */
    public PopupWindow guidePopup;
    public final int guideHeight = 90;

    /**
     * The presenter is created with this fragment as its view, so it exists before onCreateView
     * runs.
     */
    public HostMineFragment() {
        setPresenter(new MinePresenter(this));
    }


    // 调整切换按钮的高度，宽高比为 360 : 68
    private void adjustFreeModeSwitchHeight() {
        // The switch is null until onCreateView has looked it up. Its height is the screen width
        // scaled by 68/360, computed in float so fractions survive until the int cast truncates:
        // 1080 px gives 204 px, and 1000 px gives 188 px (from 188.88).
        if (freeModeSwitch != null) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) freeModeSwitch.getLayoutParams();
            params.height = (int) ((float) PluginRely.getDisplayWidth() / 360 * 68);
            freeModeSwitch.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // When Util.inQuickClick() reports true, the tap is dropped before any branch runs; of
        // these views, only the settings row forwards to the presenter, while header items go
        // through onItemClick.
        if (Util.inQuickClick())
            return;
        if (v == accountItem || v == vipItem) {
        } else if (v == settingItem) {
            mPresenter.onSettingClick();
        } else if (v == helpItem || v == circleItem || v == dataItem || v == cardItem || v == freeAdItem || v == freeModeItem) {

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mine, container, false);
            scrollView = rootView.findViewById(R.id.scrollView);
            accountItem = rootView.findViewById(R.id.mine_list_item_account);
            vipLine = rootView.findViewById(R.id.mine_head_line_vip);
            vipItem = rootView.findViewById(R.id.mine_list_item_vip);
            signItem = rootView.findViewById(R.id.me_list_item_sign);
            profileLine = rootView.findViewById(R.id.mine_head_line_profile);
            settingItem = rootView.findViewById(R.id.me_list_item_setting);
            helpItem = rootView.findViewById(R.id.me_list_item_help);
            circleItem = rootView.findViewById(R.id.me_list_item_circle);
            headView = rootView.findViewById(R.id.me_head_view);
            dataItem = rootView.findViewById(R.id.me_list_item_data);
            dataLine = rootView.findViewById(R.id.mine_head_line_data);
            scrollContent = rootView.findViewById(R.id.scroll_content);
            headFrame = rootView.findViewById(R.id.mine_head_framelayout);
            cardLine = rootView.findViewById(R.id.mine_head_line_card);
            cardItem = rootView.findViewById(R.id.me_list_item_card);
            freeModeSwitch = rootView.findViewById(R.id.free_mode_switch);
            freeModeLine = rootView.findViewById(R.id.mine_head_free_mode);
            freeModeItem = rootView.findViewById(R.id.me_list_item_free_mode);
            freeAdLine = rootView.findViewById(R.id.mine_head_free_ad);
            freeAdItem = rootView.findViewById(R.id.me_list_item_free_ad);

            configLayout = rootView.findViewById(R.id.ll_to_config);
            intervalHeadLine = rootView.findViewById(R.id.mine_list_interval_head);
            configDividerTop = rootView.findViewById(R.id.config_divider_top);
            configDividerBottom = rootView.findViewById(R.id.config_divider_bottom);
            helpDividerTop = rootView.findViewById(R.id.help_divider_top);

            itemsLayout = rootView.findViewById(R.id.layout_items);


            // 调整切换按钮的高度
            adjustFreeModeSwitchHeight();

            circleItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);
            vipItem.setOnClickListener(this);
            signItem.setOnClickListener(this);
            settingItem.setOnClickListener(this);
            helpItem.setOnClickListener(this);

            headView.setItemClickListener(this);

            cardItem.setOnClickListener(this);
            freeModeSwitch.setOnClickListener(this);
            freeAdItem.setOnClickListener(this);
            freeModeItem.setOnClickListener(this);

            dataItem.setOnClickListener(this);


            scrollContent.setClipToPadding(true);
            // Marks the header active; onDestroyView sets it inactive again.
            headView.setActive(true);
            if (rootView != null) {
                rootView.setContentDescription("plugin/pluginwebdiff_mine/41");
            }
        }
        // Runs on every call, not only on first inflation: the header's top padding is recomputed
        // from the scroll view's own padding plus the status bar height, so repeated calls do not
        // stack the offset.
        if (PluginRely.isTransparentStatusBarAble(getActivity())) {
            headView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + PluginRely.getStatusBarHeight(),
                    scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        }

        // Everything from here runs on each onCreateView: the theme is reapplied, two stored
        // preference values are reset, creation is logged, the fixed config rows are rebuilt, and
        // the page falls back to its empty state until the presenter supplies data.
        applyTheme();
        SPHelperTemp.getInstance().setString("mineActDesc", "");
        SPHelperTemp.getInstance().setBoolean("squareShowRedPoint", false);
        LoginStats.onMineCreate();

        collectConfigItems();
        showNubiaEntry();

        setData(null);
        // With the UGC switch off, the circle row and the divider below the config block are
        // hidden on each creation.
        if (!PluginRely.getUGCSwitch()) {
            configDividerBottom.setVisibility(View.GONE);
            circleItem.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 采集关于跳转配置化所有item
    private void collectConfigItems() {
        // Reuses the list when it exists; clearing it drops activity-menu rows added earlier,
        // which is why setActMenus calls this before building new menu rows.
        if (configItems == null) {
            configItems = new ArrayList<>();
        } else {
            configItems.clear();
        }
        // 1、vip
        configItems.add(vipItem);
        // 2、签到
        configItems.add(signItem);
        // 3、设置
        configItems.add(settingItem);
        // 4、帮助
        configItems.add(helpItem);
        // 5、圈子
        configItems.add(circleItem);
        // 6、数据
        configItems.add(dataItem);
        // 7、读卡
        configItems.add(cardItem);
    }

    private void showGuideIfNeeded() {
        // The guide appears only while the presenter reports free mode enabled and the Util device
        // check is false.
        if (mPresenter.isFreeModeEnabled() && !Util.isRunningInOppo()) {
            showGuideTip();
        }
    }

    private void dismissGuide() {
        // Does nothing when no popup exists or it is already hidden, so both the timed dismissal
        // and onDestroyView can call it.
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
        }
    }

    private void hideVipIfDisabled() {
        // Acts only when the VIP switch is off; it runs last in updateVip and resetVipItem, so it
        // overrides the VISIBLE they just set.
        if (!PluginRely.getVipSwitch()) {
            if (vipItem != null) {
                vipItem.setVisibility(View.GONE);
            }
            if (vipLine != null) {
                vipLine.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 更新我的活动红点
     */
    private void updateActMenuRedPoint() {
        // Returns without storing anything when no rows are collected, so the flag stored earlier
        // stays in place.
        if (configItems == null || configItems.size() == 0)
            return;
        boolean hasPointConfig = false;
        // The flag becomes true as soon as any collected row shows a red point, fixed or from an
        // activity menu; for example, a lit card row alone gives true.
        for (ItemLineView lineView : configItems) {
            if (lineView.isShowRedPoint()) {
                hasPointConfig = true;
                break;
            }
        }
        PluginRely.setSPBoolean("sp_key_act_menu_red_point_config", hasPointConfig);
        // The flag is written first, then a message with what code 910031 goes to the handler from
        // getHandler(), so its receiver sees the updated value; with no handler, the flag is still
        // stored but no message is sent.
        if (getHandler() != null) {
            Message msg = getHandler().obtainMessage();
            msg.what = 910031;
            getHandler().sendMessage(msg);
        }
    }

    private void applyTheme() {
        if (!Util.isRunningInOppo()) {
            scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());
        }
        Drawable drawable;
        // The theme decides the header background: an animated WaveDrawable in the theme wave
        // color when waveAnimate is set, otherwise the theme's scroll header drawable.
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            drawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // On API level 19 and below, the header is switched to a software layer before the
        // drawable is attached.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        if (!Util.isRunningInOppo()) {
            headView.setBackgroundDrawable(drawable);
        }
    }

    //显示引导提示
    private void showGuideTip() {
        // Checked before posting and again inside the runnable, because the posted code runs later
        // from the header's message queue, when the view may already be detached.
        if (mPresenter != null && mPresenter.isViewAttached()) {
            headView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPresenter == null || !mPresenter.isViewAttached()) {
                        return;
                    }
                    // The tip is built in code: a FrameLayout with the guide background, wrapping
                    // a 13sp TextView padded 10dp on each side.
                    FrameLayout tipLayout = new FrameLayout(getActivity());
                    tipLayout.setBackgroundResource(R.drawable.bg_mine_guide_tip);

                    TextView tipText = new TextView(getActivity());
                    tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tipText.setTextColor(getResources().getColor(R.color.color_dark_text_primary));
                    tipText.setText(R.string.text_mine_guide);
                    int hPaddingDp = 10;
                    int hPadding = Util.dipToPixel(getActivity(), hPaddingDp);
                    tipText.setPadding(hPadding, 0, hPadding, 0);

                    tipLayout.addView(tipText);

                    // WRAP_CONTENT sizes the popup to its text; the transparent background
                    // together with setOutsideTouchable lets a touch outside the popup close it.
                    guidePopup = new PopupWindow(tipLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    guidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    guidePopup.setOutsideTouchable(true);

                    View anchor = headView.getGuideAnchor();
                    // Places the popup 7dp to the left of the anchor returned by
                    // headView.getGuideAnchor(), with no vertical offset.
                    int xOff = -Util.dipToPixel(getActivity(), 7);
                    guidePopup.showAsDropDown(anchor, xOff, 0);

                    // 3 秒后自动消失
                    headView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissGuide();
                        }
                    }, 3000);

                    // Reported to the presenter as soon as the popup is displayed, not when it is
                    // dismissed.
                    mPresenter.setGuideBooksShown(true);
                }
            });
        }
    }

    private void showNubiaEntry() {
        // Exits when the package name is empty. Otherwise, two package prefixes turn on the
        // sign-in row, and the profile divider too unless the Util device check is true. In every
        // other case the sign row keeps its layout visibility, and setData lights its red point
        // only while it is VISIBLE.
        if (TextUtils.isEmpty(PluginRely.getPackageName())) {
            return;
        }
        String pkName = PluginRely.getPackageName();
        if (pkName.startsWith("com.mci.smagazine") || pkName.startsWith("com.chaozh.iReaderNubia")) {
            signItem.setVisibility(View.VISIBLE);
            if (!Util.isRunningInOppo()) {
                profileLine.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onDestroyView() {
        // The popup is dismissed before super.onDestroyView so it is not left showing over a view
        // that is being torn down.
        dismissGuide();
        super.onDestroyView();
        headView.setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the aggregated red-point flag each time the page comes back.
        updateActMenuRedPoint();
        // The fromDiscoverGuide argument is consumed by setArguments(null), so the circle action
        // fires only once. With a view present it waits 300 ms; without one it runs at once. In
        // every other case the free-mode guide may be shown.
        if (getArguments() != null) {
            if (getArguments().getBoolean("fromDiscoverGuide", false)) {
                setArguments(null);
                // 延迟执行，等待页面准备好
                if (getView() != null) {
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPresenter.onCircleClick();
                        }
                    }, 300);
                } else {
                    mPresenter.onCircleClick();
                }
            } else {
                showGuideIfNeeded();
            }
        } else {
            showGuideIfNeeded();
        }

        // Any wave animation on the header background is stopped on each resume.
        stopWave();

        mResumed = true;
        // An exposure event for the "now playing" block is logged on each resume, but only while
        // the header's audio entry is visible.
        if (headView.audioEntry != null && headView.audioEntry.getVisibility() == View.VISIBLE) {
            EventMapData mapData = new EventMapData();
            mapData.page_type = "mine";
            mapData.page_name = "我的首页";
            mapData.cli_res_type = "expose";
            ArrayList<ExposeBlock> blocks = new ArrayList<>();
            ExposeBlock block = new ExposeBlock();
            block.id = "";
            block.name = "正在播放";
            block.type = "player";
            block.pos = "";
            block.res = new ArrayList<>();
            blocks.add(block);
            mapData.blocks = blocks;
            mapData.station_uid = "S15517581921009";
            LoginStats.onExpose(mapData);
        }
    }

    private void stopWave() {
        // Only a WaveDrawable background has stop(); any other background drawable is left alone.
        if (headView.getBackground() != null &&
            headView.getBackground() instanceof WaveDrawable) {
            WaveDrawable waveDrawable = (WaveDrawable) headView.getBackground();
            waveDrawable.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells the header it is hidden and clears mResumed, mirroring what onResume sets.
        headView.onHide();
        mResumed = false;
    }

    /**
     * Each call first hides the switch, the exit row and its divider and resets the row, so only
     * the branch for the current mode turns views back on. It also refreshes the account line from
     * data, which may be null.
     */
    private void updateFreeMode(MineData data) {
        // 先隐藏免费模式相关入口
        freeModeSwitch.setVisibility(View.GONE);
        freeModeItem.reset();
        freeModeLine.setVisibility(View.GONE);
        freeModeItem.setVisibility(View.GONE);
        updateAccount(data != null ? data.account : null);

        // A freeModel with isShow false leaves everything hidden; a null data or a null freeModel
        // does not stop the mode check.
        if (data != null && data.freeModel != null && !data.freeModel.isShow) {
            return;
        }
        // Mode 0 may show the switch, mode 1 the exit row and its divider, and mode 2 only hides
        // the divider; any other mode leaves everything hidden. The switch and the exit row also
        // require PluginRely.getAppFeeMode() to equal APP_DEF_TYPE.
        switch (PluginRely.getCurrentMode()) {
            case 0:
                // 充值模式下，显示切换为免费模式按钮
                if (PluginRely.getAppFeeMode() == PluginRely.APP_DEF_TYPE) {
                    freeModeSwitch.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // 免费模式下，显示退出免费模式项
                if (Util.isRunningInOppo()) {
                    freeModeLine.setVisibility(View.GONE);
                } else {
                    freeModeLine.setVisibility(View.VISIBLE);
                }

                // 根据系统计费模式决定是否显示
                if (PluginRely.getAppFeeMode() == PluginRely.APP_DEF_TYPE) {
                    freeModeItem.setVisibility(View.VISIBLE);
                    freeModeItem.setModeTitle("退出免费模式");
                    freeModeItem.setSubTitle("");
                }

                // In mode 1, the account line's info and button are cleared after updateAccount
                // has filled them, so this must run after updateAccount; the header still receives
                // the account.
                accountItem.setInfo("", "");
                accountItem.setButton(null, null);
                headView.setAccount(data != null ? data.account : null);
                break;

            case 2:
                freeModeLine.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called only with a non-null data.card. It shows the row with the server description, a red
     * point when checkCardValid() is true, and a software layer.
     */
    private void updateCard(MineData data) {
        if (Util.isRunningInOppo()) {
            cardLine.setVisibility(View.GONE);
        } else {
            cardLine.setVisibility(View.VISIBLE);
        }
        cardItem.setVisibility(View.VISIBLE);
        cardItem.setSubTitle(data.card.desc);
        boolean newCard = mPresenter.checkCardValid();

        cardItem.setShowRedPoint(newCard);

        cardItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    private void updateVip(MineData data) {
        if (Util.isRunningInOppo()) {
            vipLine.setVisibility(View.GONE);
        } else {
            vipLine.setVisibility(View.VISIBLE);
        }
        vipItem.setVisibility(View.VISIBLE);
        boolean newVip = false;
        // 根据focusId和本地记录决定是否标注
        if (data.vip.focusId > 0) {
            newVip = PluginRely.getSPBoolean(Util.getLineItemKey("vip", data.vip.focusId), true);
        }

        vipItem.setShowRedPoint(newVip);
        // Example: focusId 0 with isDiy 1 gives no point and an empty subtitle. With the point
        // lit, expireTime wins over desc, and if both are empty the subtitle is "".
        if (newVip == false && data.vip.isDiy == 1) {
            vipItem.setSubTitle("");
        } else {
            String productDesc = "";
            if (!TextUtils.isEmpty(data.vip.expireTime)) {
                productDesc = data.vip.expireTime;
            } else if (!TextUtils.isEmpty(data.vip.desc)) {
                productDesc = data.vip.desc;
            }
            vipItem.setSubTitle(productDesc);
        }
        vipItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        hideVipIfDisabled();
    }

    public void resetHeadAvatar() {
        headView.resetAvatar();
    }

    public void hideHeadStats() {
        headView.hideStats();
    }

    /**
     * Brings the page to its logged-out state: the header is cleared, the free-ad row shows its
     * fallback text in mode 1, free-mode views are recomputed with no data, and the data row is
     * hidden. Outside mode 1 the VIP and card rows are reset to their plain form; in mode 1 they
     * are hidden. The aggregate red point is then recomputed.
     */
    public void onLoggedOut() {
        headView.clearUserInfo();
        updateFreeAd(false, null);
        updateFreeMode(null);
        updateDataItem(null);

        if (PluginRely.getCurrentMode() != 1) {
            resetVipItem();
        } else {
            vipLine.setVisibility(View.GONE);
            vipItem.setVisibility(View.GONE);
        }

        if (PluginRely.getCurrentMode() != 1) {
            updateCardItem();
        } else {
            cardLine.setVisibility(View.GONE);
            cardItem.setVisibility(View.GONE);
        }

        updateActMenuRedPoint();
    }

    /**
     * Logged-out card row: made visible with its red point off and its subtitle left as it was;
     * only cardItem is null-checked.
     */
    private void updateCardItem() {
        if (cardItem != null) {
            if (Util.isRunningInOppo()) {
                cardLine.setVisibility(View.GONE);
            } else {
                cardLine.setVisibility(View.VISIBLE);
            }
            cardItem.setVisibility(View.VISIBLE);
            cardItem.setShowRedPoint(false);
        }
    }

    /**
     * Logged-out VIP row: empty subtitle, no point and no extra layer, unlike the software layer
     * that updateVip sets.
     */
    private void resetVipItem() {
        if (Util.isRunningInOppo()) {
            vipLine.setVisibility(View.GONE);
        } else {
            vipLine.setVisibility(View.VISIBLE);
        }
        vipItem.setVisibility(View.VISIBLE);
        vipItem.setSubTitle("");
        vipItem.setShowRedPoint(false);
        vipItem.setLayerType(View.LAYER_TYPE_NONE, null);
        hideVipIfDisabled();
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Appends without clearing or checking for duplicates, creating the list if collectConfigItems
     * has not run yet.
     */
    private void addConfigItem(ItemLineView itemLineView) {
        if (configItems == null) {
            configItems = new ArrayList<>();
        }
        configItems.add(itemLineView);
    }

    @Override
    public void onItemStateChanged(View view, boolean show) {
    }

    public void onHeadStatChanged(boolean isRefresh, int msgCount) {
        headView.updateStat(isRefresh, msgCount);
    }

    /**
     * Header items arrive with integer type codes; codes not listed here, such as 2 and 12, fall
     * to default and do nothing. Type 8 acts only while the account switch is on.
     */
    @Override
    public void onItemClick(View view, int type) {
        if (Util.inQuickClick()) {
            return;
        }

        switch (type) {
            case 1:
                mPresenter.finishActivity();
                break;
            case 3:
                mPresenter.onAccountClick();
                break;
            case 4:
                mPresenter.onVipClick();
                break;
            case 5:
                mPresenter.onUpgradeVoucherClick();
                break;
            case 6:
                mPresenter.onBookListClick();
                break;
            case 7:
                mPresenter.onBookClick();
                break;
            case 8:
                if(PluginRely.getAccountSwitch()) {
                    mPresenter.onReadTimeClick();
                }
                break;
            // Adding a break here would stop type 11 from also opening the personal center.
            case 11:
                mPresenter.onPostClick();
                // 继续执行 case 9
            case 9:
                mPresenter.onPersonalCenterClick();
                break;
            case 10:
                mPresenter.onUserInfoClick();
                break;
            case 13:
                mPresenter.onAuthorRankClick();
                break;
            default:
                break;
        }
    }

    private void updateAccount(MineData.Account account) {
        // The balance is shown only when logged in with an account whose balance exceeds 50:
        // balance 120 and voucher 3 give "120阅饼  |" and "3代金券", and the button text is cleared. A
        // balance of exactly 50, a null account, or no login shows the recharge button instead and
        // leaves any info text set earlier in place.
        if (PluginRely.isLoginSuccess() && account != null && account.balance > 50) {
            String balance = account.balance + "阅饼  |";
            String voucher = account.voucher + "代金券";
            accountItem.setInfo(balance, voucher);
            accountItem.setButton("", null);
        } else {
            accountItem.setButton("充值", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recharge taps reach the presenter unless Util.inQuickClick(300L) reports
                    // true.
                    if (Util.inQuickClick(300L))
                        return;
                    mPresenter.onRechargeClick();
                }
            });
        }
        // The header receives the account in both branches, including null.
        headView.setAccount(account);
    }

    public void setHeadAvatar(Bitmap bitmap, boolean isDefaultBitmap) {
        headView.setAvatar(bitmap, !isDefaultBitmap);
    }

    /**
     * A null openData, or one with isOpen false, hides the row and its divider; otherwise the row
     * is shown and keeps openData.url as its view tag.
     */
    public void updateDataItem(MineData.UserInfo.OpenData openData) {
        if (openData == null || !openData.isOpen) {
            dataItem.setVisibility(View.GONE);
            dataLine.setVisibility(View.GONE);
            return;
        }
        dataItem.setVisibility(View.VISIBLE);
        dataLine.setVisibility(View.VISIBLE);
        dataItem.setTag(openData.url);
        dataItem.invalidate();
    }

    /**
     * With null data, only the header, account line, data row, avatar, and card subtitle and point
     * are reset; the VIP, free-ad and free-mode rows keep their current state.
     */
    public void setData(MineData data) {
        if (data == null) {
            headView.setData(null);
            updateAccount(null);

            updateDataItem(null);

            resetHeadAvatar();

            cardItem.setSubTitle("");

            cardItem.setShowRedPoint(false);
        } else {
            headView.setData(data);
            updateAccount(data.account);
            // Real data passes isNewUser as true, so cloud copy can be used for the free-ad row;
            // updateAccount above must run before updateFreeMode, which may clear it again.
            updateFreeAd(true, data);
            updateFreeMode(data);
            updateDataItem(data.userInfo != null ? data.userInfo.openData : null);
            // The VIP and card rows each need their data section and a mode other than 1;
            // otherwise both the row and its divider are hidden.
            if (data.vip != null) {
                if (PluginRely.getCurrentMode() != 1) {
                    updateVip(data);
                } else {
                    vipLine.setVisibility(View.GONE);
                    vipItem.setVisibility(View.GONE);
                }
            } else {
                vipLine.setVisibility(View.GONE);
                vipItem.setVisibility(View.GONE);
            }

            if (data.card != null) {
                if (PluginRely.getCurrentMode() != 1) {
                    updateCard(data);
                } else {
                    cardLine.setVisibility(View.GONE);
                    cardItem.setVisibility(View.GONE);
                }
            } else {
                cardLine.setVisibility(View.GONE);
                cardItem.setVisibility(View.GONE);
            }

            // The presenter is asked to load the avatar each time real data arrives.
            mPresenter.loadAvatar();

            /*signItem 是否有新签到*/
            if (data.sign != null && !TextUtils.isEmpty(data.sign.buttonText)) {
                // The sign subtitle is replaced only when button text exists, and the point shows
                // only if the row is already VISIBLE and sign.isSigned is false.
                signItem.setShowRedPoint(signItem.getVisibility() == View.VISIBLE && !data.sign.isSigned);
                signItem.setSubTitle(data.sign.buttonText);
            }
        }
        // Runs for both branches so the aggregate reflects the rows just updated.
        updateActMenuRedPoint();
    }

    private void updateFreeAd(final boolean isNewUser, MineData data) {
        // Both free-ad views start hidden. Only mode 1 reveals them, and not at all when
        // freeModel.isShow is false.
        freeAdLine.setVisibility(View.GONE);
        freeAdItem.setVisibility(View.GONE);

        // 模式切换开关关闭时
        if (data != null && data.freeModel != null && !data.freeModel.isShow) {
            return;
        }

        // 仅免费模式下显示
        if (PluginRely.getCurrentMode() == 1) {
            if (Util.isRunningInOppo()) {
                freeAdLine.setVisibility(View.GONE);
            } else {
                freeAdLine.setVisibility(View.VISIBLE);
            }
            freeAdItem.setVisibility(View.VISIBLE);
            // 免广告入口采用云端下发的文案
            if (isNewUser && data != null && data.freeVip != null && PluginRely.isFreeAd()) {
                // Cloud copy needs isNewUser true, non-null data and freeVip, and
                // PluginRely.isFreeAd(). Each field then falls back on its own, so an empty title
                // with desc "x" shows the default title over "x". onLoggedOut passes false, which
                // always gives both defaults.
                if (!StringUtil.isEmpty(data.freeVip.title)) {
                    freeAdItem.setTitle(data.freeVip.title);
                } else {
                    freeAdItem.setTitle("开通去广告特权");
                }
                if (!StringUtil.isEmpty(data.freeVip.desc)) {
                    freeAdItem.setSubTitle(data.freeVip.desc);
                } else {
                    freeAdItem.setSubTitle("纯净阅读无广告");
                }
            } else {
                // 数据不全时使用兜底文案
                freeAdItem.setTitle("开通去广告特权");
                freeAdItem.setSubTitle("纯净阅读无广告");
            }
        }
    }

    public void setAvatarUrl(String url) {
        headView.setAvatarUrl(url);
    }

    public void setActMenus(List<ActMenuBean> actMenuList) {
        //非空处理
        if (configLayout == null || configDividerTop == null) {
            return;
        }
        // Old menu rows are removed on every call, even when the list is empty.
        configLayout.removeAllViews();
        if (actMenuList != null && actMenuList.size() > 0) {
            if (!Util.isRunningInOppo()) {
                configDividerTop.setVisibility(View.VISIBLE);
            }
        } else {
            if (configDividerTop != null) {
                configDividerTop.setVisibility(View.GONE);
            }
            // With no menus, the fixed rows are collected again so entries of removed menu rows
            // stop counting toward the aggregate.
            collectConfigItems();
            //更新我的活动红点
            updateActMenuRedPoint();
            return;
        }

        // Collected again before building, so the new rows that createActMenuView appends replace
        // the old ones in configItems.
        collectConfigItems();

        int len = actMenuList.size();
        // Null entries are skipped; the bottom line is requested for every index except the last.
        for (int i = 0; i < len; i++) {
            ActMenuBean act = actMenuList.get(i);
            if (act != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                configLayout.addView(createActMenuView(act, i != len - 1), params);
            }
        }
    }

    private View createActMenuView(final ActMenuBean menu, boolean showBottomLine) {
        // Inflated without a parent; the caller supplies LinearLayout params when adding it.
        LinearLayout actMenuView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_config_act_menu, null);
        final ItemLineView actItem = actMenuView.findViewById(R.id.menu);
        // Registered so its red point counts in the aggregate.
        addConfigItem(actItem);

        if (!Util.isRunningInOppo()) {
            View bottomLine = actMenuView.findViewById(R.id.bottom_line);
            bottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
        }

        boolean needShowRedPoint = false;
        // The stored flag for each id and focusId defaults to true, so a point appears when hasNew
        // is 1 and false has not been stored under that key; a new focusId therefore lights the
        // row again.
        String key = Util.getConfigLineItemKey(menu.id, menu.focusId);
        if (PluginRely.getSPBoolean(key, true) && menu.hasNew == 1) {
            needShowRedPoint = true;
        }
        // SP里存储表示点过，或表示该条目不需要标注
        // 只要不标注，副标题都为空
        actItem.setSubTitle(needShowRedPoint ? menu.subtitle : "");
        actItem.setShowRedPoint(needShowRedPoint);

        if (!TextUtils.isEmpty(menu.title)) {
            actItem.setTitle(menu.title);
        }

        // The icon is set only when the image loads; errors leave it unchanged.
        ZyImageLoader.getInstance().get(menu.imgUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                BitmapDrawable iconDrawable = new BitmapDrawable(bitmap);
                actItem.setIcon(iconDrawable);
            }

            @Override
            public void onError(Exception error, String url, Drawable errorDrawable) {
            }
        }, 0, 0);

        actItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu != null) {
                    // A tap clears the point and subtitle at once and opens the menu URL through
                    // PluginRely.appendURLParam. It then stores false under the same key so
                    // rebuilt rows stay unmarked, recomputes the aggregate and logs the click.
                    if (mPresenter != null && !PluginRely.inQuickClick()) {
                        actItem.setShowRedPoint(false);
                        actItem.setSubTitle("");
                        mPresenter.openUrl(PluginRely.appendURLParam(menu.url));
                        PluginRely.setSPBoolean(Util.getConfigLineItemKey(menu.id, menu.focusId), false);
                        updateActMenuRedPoint();
                        LoginStats.onMenuClick(menu.id + "", menu.title);
                    }
                }
            }
        });

        // Called for each created row, so building a list of n menus sends n handler messages.
        updateActMenuRedPoint();
        return actMenuView;
    }

}
