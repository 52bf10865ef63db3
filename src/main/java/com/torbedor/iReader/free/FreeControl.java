/*
 * Keeps the app's "free mode" state and applies mode switches. Modes are the ints 0, 1 and 2,
 * stored in FreeModeManager. The save methods map a FreeModeInfo to a mode: isNormal gives 0,
 * isFreeMode gives 1, anything else gives 2. Applying mode 1 switches FreeHelper's device mode and
 * DRM token URLs to 1; modes 0 and 2 switch them to 2. After a switch, every change goes out both
 * as a local broadcast and to the registered FreeModeListener observers. Reason 0 or 1 means
 * startup (initMode), which compares against the mode recorded by initURL; reason 2 means a
 * runtime change, which also reschedules ads.
 */
package com.torbedor.iReader.free;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import app.util2.StringUtil;

import app.freemode.FreeHelper;
import app.freemode.FreeModeApi;
import app.freemode.FreeModeInfo;
import app.freemode.FreeModeListener;
import app.freemode.FreeModeManager;

public class FreeControl {
    /**
     * Eagerly created singleton that getInstance returns.
     */
    public final static FreeControl mInsatance = new FreeControl();
    public FreeModeManager mDataRepository = new FreeModeManager();

    /**
     * 启动时保存的模式
     */
    public int mInitMode;

    /**
     * 记录 免流 状态是否改变
     */
    public boolean mIsFreeModeNeedChange = true;

    public List<FreeModeListener> mObservers = new ArrayList<FreeModeListener>();

    public static FreeControl getInstance() {
        return mInsatance;
    }

    public void addObserver(FreeModeListener listener) {
        // The contains check keeps one listener from being notified twice for the same change.
        if (listener != null && !mObservers.contains(listener)) {
            mObservers.add(listener);
        }
    }

    private void sendBroadcast(int mode, int reason) {
        Intent intent = new Intent();
        intent.setAction("com.torbedor.iReader.free.FreeModeBroadCast");
        intent.putExtra("intentFreeMode", mode);
        intent.putExtra("intentChangeReason", reason);
        // LocalBroadcastManager delivers only to receivers in this process; the extras carry the
        // mode and the change reason.
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    /**
     * 通知所有观察者 模式切换
     */
    private void notifyObservers(int mode) {
        for (FreeModeListener listener : mObservers) {
            if (listener == null) {
                continue;
            }
            // Modes 0 and 2 both call onOpen and mode 1 calls onClose; any other value notifies no
            // listener.
            switch (mode) {
                case 0:
                    listener.onOpen();
                    break;
                case 1:
                    listener.onClose();
                    break;
                case 2:
                    listener.onOpen();
                    break;
            }
        }
    }

    private void notifyFreeModeChange(int mode, int reason) {
        sendBroadcast(mode, reason);
        notifyObservers(mode);
        // Only runtime changes (reason 2, from change) update the ad schedule; startup
        // notifications do not.
        if (reason == 2) {
            AdUtil.updateAdSchedule();
        }
    }

    public void clearObservers() {
        this.mObservers.clear();
    }

    public void removeObserver(FreeModeListener listener) {
        mObservers.remove(listener);
    }

    public int getCurrentMode() {
        return mDataRepository.getCurrentMode();
    }

    public void requestGetFree(FreeModeApi.FreeLoadCallback callback) {
        mDataRepository.loadFreeInfo(callback);
    }

    public void requestSetFree(int state, FreeModeApi.FreeFetchCallback callback) {
        // The request, and so its callback, is skipped unless the app fee mode is APP_DEF_TYPE.
        if (PluginRely.getAppFeeMode() == PluginRely.APP_DEF_TYPE) {
            mDataRepository.setFreeMode(state, callback);
        }
    }

    public FreeModeInfo getFreeData() {
        return mDataRepository.getFreeData();
    }


    public int getMode() {
        return mDataRepository.getMode();
    }

    public String getFreeAdUrl() {
        return mDataRepository.getFreeAdUrl();
    }

    public String getFreeAdDialogUrl() {
        return mDataRepository.getFreeAdDialogUrl();
    }

    public String getPopBackgroundUrl() {
        return mDataRepository.getPopBackgroundUrl();
    }

    public int getRetainInterval() {
        return mDataRepository.getRetainInterval();
    }

    public int getRecomDialogShowTime() {
        return mDataRepository.getRecomDialogShowTime();
    }

    public boolean isCurrentFreeMode() {
        return mDataRepository.isCurrentFreeMode();
    }

    public boolean isFreeModeAndShowAd() {
        // True in free mode unless ads are also freed, so ads still show.
        return isCurrentFreeMode() && !isFreeAd();
    }

    public boolean isCurrentFreeAbleMode() {
        return mDataRepository.isCurrentFreeAbleMode();
    }

    public boolean isFreeAd() {
        return mDataRepository.isFreeAd();
    }

    public void saveExitDialogShowTime() {
        mDataRepository.saveExitDialogShowTime();
    }

    public void saveRecomDialogShowTime() {
        mDataRepository.saveRecomDialogShowTime();
    }

    public boolean needShowExitDialog() {
        if (isCurrentFreeAbleMode()) {
            FreeModeInfo freeModeInfo = FreeControl.getInstance().getFreeData();
            // The exit dialog is due only when the free time is used up (remaining time zero or
            // less) and the retain interval has passed since it was last shown. For example, if it
            // was last shown at second 1000 with an interval of 3600, this returns true only after
            // second 4600 (a strict greater-than).
            if (freeModeInfo != null && freeModeInfo.getRemainingTime() <= 0) {
                int currentTime = Util.currentTimeSecond();
                int time = mDataRepository.getExitDialogShowTime() + mDataRepository.getRetainInterval();
                if (currentTime > time) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean canShowRecomDialog() {
        if (isCurrentFreeAbleMode()) {
            FreeModeInfo freeModeInfo = FreeControl.getInstance().getFreeData();
            // All three conditions must hold: info is loaded, the server allows the dialog, and
            // the recommend-dialog interval has elapsed.
            if (freeModeInfo != null && freeModeInfo.isShowDialog() && freeModeInfo.isIntervalPassed(getRecomDialogShowTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 模式改变,切换模式并通知
     */
    private void change(int freeType) {
        switch (freeType) {
            case 0:
                enterFeeMode(false);
                break;
            case 1:
                enterFreeMode();
                break;
            case 2:
                enterFeeMode(false);
                break;
        }
        // The flag and a reason-2 notification are set for every applied runtime switch.
        mIsFreeModeNeedChange = true;
        notifyFreeModeChange(freeType, 2);
    }

    /**
     * 根据返回数据保存模式,模式变化时切换
     */
    public void changeMode(FreeModeInfo info) {
        if (info != null) {
            // The old mode is read before saveMode overwrites it, so shouldChange can compare the
            // old and new values.
            int preState = getMode();//保持原来值
            saveMode(info);
            saveCurrentMode(info);
            int curState = getMode();

            // Only moves into or out of mode 1 are applied. A move between 0 and 2 is saved but
            // not applied, because both modes already use FreeHelper mode 2.
            if (shouldChange(preState, curState)) {
                change(curState);
            }
        }
    }

    /**
     * A forced switch: it saves the mode and applies it without the shouldChange test, so
     * observers are notified even when the mode is unchanged.
     */
    public void changeMode(int state) {
        saveMode(state);
        saveCurrentMode(state);
        change(state);
    }

    /**
     * 初始化时进入对应模式并通知
     */
    public void initMode(int freeType) {
        switch (freeType) {
            case 0:
                enterFeeMode(true);
                break;
            case 1:
                enterFreeMode();
                break;
            case 2:
                enterFeeMode(true);
                break;
        }

        // Reason 1 means the mode differs from the one stored at startup (mInitMode); reason 0
        // means it is the same.
        if (freeType != mInitMode) {
            notifyFreeModeChange(freeType, 1);
        } else {
            notifyFreeModeChange(freeType, 0);
        }
    }

    private void enterFeeMode(boolean isBoot) {
        FreeHelper.switchDeviceMode(2);
        FreeHelper.switchDrmTokenUrls(2);
        // The serialized EPUB cache is cleared only on runtime switches into a fee mode, not at
        // boot.
        if (!isBoot) {
            FreeHelper.clearSerializedEpubCache();
        }
    }

    private void enterFreeMode() {
        FreeHelper.switchDeviceMode(1);
        FreeHelper.switchDrmTokenUrls(1);
    }

    public void saveCurrentMode(int state) {
        mDataRepository.saveCurrentMode(state);
    }

    public void saveCurrentMode(FreeModeInfo info) {
        if (info == null) {
            return;
        }
        if (info.isNormal()) {
            mDataRepository.saveCurrentMode(0);
        } else if (info.isFreeMode()) {
            mDataRepository.saveCurrentMode(1);
        } else {
            mDataRepository.saveCurrentMode(2);
        }
    }

    public void saveFreeAdInfo(FreeModeInfo info) {
        mDataRepository.saveFreeAdInfo(info);
    }

    public void saveMode(FreeModeInfo info) {
        if (info == null) {
            return;
        }
        if (info.isNormal()) {
            mDataRepository.saveMode(0);
        } else if (info.isFreeMode()) {
            mDataRepository.saveMode(1);
            // Free-ad info is stored only when the server reports free mode.
            saveFreeAdInfo(info);
        } else {
            mDataRepository.saveMode(2);
        }
    }

    public void saveMode(int state) {
        mDataRepository.saveMode(state);
    }

    private void doJump2Order() {
        String url = FreeControl.getInstance().getFreeAdDialogUrl();
        if (!StringUtil.isEmpty(url)) {
            // Opens the fee page from the current activity with extra URL parameters appended, and
            // slides it in from the bottom.
            Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
            intent.putExtra("feeUrl", URL.appendURLParam(url));
            APP.getCurrActivity().startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
        }
    }

    public void jump2Order() {
        // When not logged in, this call only starts the login flow; the order page is not opened
        // in the same call.
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(PluginRely.getCurrActivity());
        } else {
            doJump2Order();
        }
    }

    public void initURL() {
        mInitMode = getMode();
        // At startup only mode 1 needs FreeHelper switched here; for other modes FreeHelper is
        // left untouched.
        if (mInitMode == 1) {
            FreeHelper.switchDeviceMode(1);
            FreeHelper.switchDrmTokenUrls(1);
        }
    }

    /**
     * 是否满足切换条件
     * @param curMode 当前模式
     * @param inputMode   输入模式，需要切换到的模式
     * @return 是否满足切换条件
     */
    private boolean shouldChange(int curMode, int inputMode) {

        // Callers pass the previous mode as curMode and the new mode as inputMode. The result is
        // true exactly for 2→1, 1→0, 1→2 and 0→1. An unchanged mode, or a move between 0 and 2,
        // gives false.
        if ((curMode == 2 && inputMode == 1) ||
                (curMode == 1 && inputMode == 0) ||
                (curMode == 1 && inputMode == 2) ||
                (curMode == 0 && inputMode == 1)) {
            return true;
        }

        return false;
    }

    public void checkIsVLayout(ConfigChanger configChanger) {
        FreeHelper.adjustLayoutForFreeMode(configChanger);
    }
}
