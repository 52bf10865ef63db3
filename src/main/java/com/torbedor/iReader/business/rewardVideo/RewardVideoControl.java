/*
 * A process-wide singleton that holds the server-supplied reward-video settings for three
 * placements, one RewardVideoBean each. Each bean is null until saveRewardVideoParams fills it.
 * Callers ask it for remaining watches, the chapter gap and the button text.
 * checkRemoveRewardButton combines the remaining count, an in-memory set of book-and-chapter pairs
 * already shown, and a per-book suppression window in mShowIntervalMap. That window map can be
 * saved as JSON through SPHelper and merged back in by initShowInterval. Ad-free reward time is
 * kept by FreeModeController and checked against core.getTimeStamp(); on expiry a toast appears
 * once and the time is cleared.
 */
package com.torbedor.iReader.business.rewardVideo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.freemode.FreeModeController;

public class RewardVideoControl {

    public static final RewardVideoControl mInstance = new RewardVideoControl();

    public static RewardVideoControl getInstance() {
        return mInstance;
    }

    /**
     * These values select which bean a call reads or writes. Any other value is ignored by the
     * setters and yields false, 0 or "" from the queries.
     */
    public static final int TYPE_FREE_MODE = 1;
    public static final int TYPE_FEE_MODE = 2;
    public static final int TYPE_FEE_MODE_LOCAL_BOOK = 3;

    public static class RewardVideoBean {
        public int type;
        public String mGiftType;
        public String mEntranceText;
        public int mWatchVideoCount; // 剩余次数
        public int mFreeAdTime;
        public int mVoucherAmount;
        public int mChapterAmount;
        public int timeInterval;
        public int mLocalBookMaxChapter;
        public int perChapter; // 多久触发一次
    }

    public RewardVideoBean mLocalBookBean;
    public RewardVideoBean mChapEndBean;
    public RewardVideoBean mFreeChapEndBean;
    /**
     * Maps a book id string to the timestamp until which the button stays hidden for that book.
     * All three types share one entry per book.
     */
    public Map<String, Long> mShowIntervalMap = new HashMap<>();
    /**
     * Keys are "bookId_chapterIndex". This set lives only in memory and, unlike the interval map,
     * is not persisted.
     */
    public Set<String> mSet = new HashSet<>();
    public FreeModeController mLocalFether = new FreeModeController();
    /**
     * Starts true so that no expiry toast appears until addRewardTime has granted time.
     */
    public boolean hasExpireToastShown = true;

    private long getAbsoluteTimeStamp() {
        return core.getTimeStamp();
    }

    /**
     * Replaces the whole bean for the type with a new object rather than updating it, so a bean
     * reference held elsewhere keeps the old values.
     */
    public void saveRewardVideoParams(int type, String giftType, String text, int watchCount, int freeAdTime,
                                      int voucherAmount, int chapterAmount, int timeInterval, int localBookMaxChapter,
                                      int perChapter) {
        if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            mLocalBookBean = new RewardVideoBean();
            mLocalBookBean.type = type;
            mLocalBookBean.mGiftType = giftType;
            mLocalBookBean.mEntranceText = text;
            mLocalBookBean.mWatchVideoCount = watchCount;
            mLocalBookBean.mFreeAdTime = freeAdTime;
            mLocalBookBean.mVoucherAmount = voucherAmount;
            mLocalBookBean.mChapterAmount = chapterAmount;
            mLocalBookBean.timeInterval = timeInterval;
            mLocalBookBean.mLocalBookMaxChapter = localBookMaxChapter;
            mLocalBookBean.perChapter = perChapter;
        } else if (type == TYPE_FEE_MODE) {
            mChapEndBean = new RewardVideoBean();
            mChapEndBean.type = type;
            mChapEndBean.mGiftType = giftType;
            mChapEndBean.mEntranceText = text;
            mChapEndBean.mWatchVideoCount = watchCount;
            mChapEndBean.mFreeAdTime = freeAdTime;
            mChapEndBean.mVoucherAmount = voucherAmount;
            mChapEndBean.mChapterAmount = chapterAmount;
            mChapEndBean.timeInterval = timeInterval;
            mChapEndBean.mLocalBookMaxChapter = localBookMaxChapter;
            mChapEndBean.perChapter = perChapter;
        } else if (type == TYPE_FREE_MODE) {
            mFreeChapEndBean = new RewardVideoBean();
            mFreeChapEndBean.type = type;
            mFreeChapEndBean.mGiftType = giftType;
            mFreeChapEndBean.mEntranceText = text;
            mFreeChapEndBean.mWatchVideoCount = watchCount;
            mFreeChapEndBean.mFreeAdTime = freeAdTime;
            mFreeChapEndBean.mVoucherAmount = voucherAmount;
            mFreeChapEndBean.mChapterAmount = chapterAmount;
            mFreeChapEndBean.timeInterval = timeInterval;
            mFreeChapEndBean.mLocalBookMaxChapter = localBookMaxChapter;
            mFreeChapEndBean.perChapter = perChapter;
        }
    }

    public void clearRewardVideoParams(int type) {
        if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            mLocalBookBean = null;
        } else if (type == TYPE_FEE_MODE) {
            mChapEndBean = null;
        } else if (type == TYPE_FREE_MODE) {
            mFreeChapEndBean = null;
        }
    }

    /**
     * The bean for the type must already be saved, because its timeInterval is read directly. With
     * timeInterval 30 and a timestamp of 1,000,000, the stored end is 1,030,000. A later call for
     * the same book overwrites the entry, whatever the type.
     */
    public void addShowButtonInterval(int type, String bookId) {
        long interval = 0;
        switch (type) {
            case TYPE_FEE_MODE:
                interval = mChapEndBean.timeInterval * 1000 + getAbsoluteTimeStamp();
                LOG.D("GZGZ", "添加观看的时间间隔 -> " + interval);
                mShowIntervalMap.put(String.valueOf(bookId), interval);
                break;
            case TYPE_FEE_MODE_LOCAL_BOOK:
                interval = mLocalBookBean.timeInterval * 1000 + getAbsoluteTimeStamp();
                LOG.D("GZGZ", "本地书，添加观看的时间间隔 -> " + interval);
                mShowIntervalMap.put(String.valueOf(bookId), interval);
                break;
            case TYPE_FREE_MODE:
                interval = mFreeChapEndBean.timeInterval * 1000 + getAbsoluteTimeStamp();
                LOG.D("GZGZ", "添加观看的时间间隔 -> " + interval);
                mShowIntervalMap.put(String.valueOf(bookId), interval);
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order: remaining watches, then whether this chapter was already shown,
     * then the book's time window. The first one that matches hides the button.
     */
    public boolean checkRemoveRewardButton(int bookId, int chapterIndex, int sourceFromType) {
        // 观看视频次数用尽
        if (!RewardVideoControl.getInstance().hasWatchVideoCount(sourceFromType)) {
            return true;
        }
        // 这一章已经展示过按钮
        if (checkAlreadyShownButtonInChapter(bookId, chapterIndex)) {
            return true;
        }
        // 仍在两次观看的时间间隔之内
        if (checkShowInterval(sourceFromType, bookId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only while the stored end time lies in the future. A book with no entry, or
     * with a passed end time, is allowed. Expired entries stay in the map.
     */
    private boolean checkShowInterval(int type, int bookId) {
        Long startTime = mShowIntervalMap.get(String.valueOf(bookId));
        if (startTime != null) {
            long timeStamp = getAbsoluteTimeStamp();
            if (startTime > timeStamp) {
                return true;
            }
        }
        return false;
    }

    private boolean checkAlreadyShownButtonInChapter(int bookId, int chapterIndex) {
        String key = bookId + "_" + chapterIndex;
        return mSet.contains(key);
    }

    public void markAsShownRewardVideoButton(String bookId, int chapterIndex) {
        String key = bookId + "_" + chapterIndex;
        mSet.add(key);
    }

    /**
     * The whole map is written under a single key, so the stored value always mirrors the current
     * in-memory map.
     */
    public void persistShowInterval() {
        String result = null;
        try {
            result = JSON.toJSONString(mShowIntervalMap);
            SPHelper.getInstance().setString("free_ad_reward_video_show_interval", result);
        } catch (Throwable e) {
            // 不需要处理
        }
    }

    /**
     * Stored entries are merged into the current map and overwrite entries with the same book id.
     * An empty or unparsable stored value leaves the map unchanged.
     */
    public void initShowInterval() {
        try {
            String json = SPHelper.getInstance().getString("free_ad_reward_video_show_interval", "");
            Map<String, Long> result = JSON.parseObject(json, new TypeReference<Map<String, Long>>() {
            });
            if (result == null) return;
            Set<Map.Entry<String, Long>> set = result.entrySet();
            Iterator<Map.Entry<String, Long>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                String bookId = entry.getKey();
                Long time = entry.getValue();
                mShowIntervalMap.put(bookId, time);
            }
        } catch (Throwable e) {
            // 不需要处理
        }
    }

    /**
     * Fee-mode watches count first. Free-mode watches count only outside the free-ad state and
     * while no reward time is running. The isRewardTimeValid call can clear expired time and show
     * its toast.
     */
    public boolean hasRewardVideo() {
        if (hasWatchVideoCount(TYPE_FEE_MODE)) {
            // 付费阶段有视频
            return true;
        } else if (!FreeControl.getInstance().isFreeAd() && !getInstance().isRewardTimeValid() && hasWatchVideoCount(TYPE_FREE_MODE)) {
            // 免广阶段有视频
            return true;
        }
        return false;
    }

    public boolean hasEnoughChapsOfLocalBook(int chapterCount) {
        if (mLocalBookBean == null) return false;
        // With mLocalBookMaxChapter 20, a book of 20 chapters qualifies and one of 19 does not.
        if (chapterCount >= mLocalBookBean.mLocalBookMaxChapter) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the bean for the type exists and has a remaining count above zero. An
     * unknown type gives false.
     */
    public boolean hasWatchVideoCount(int type) {
        if (type == TYPE_FREE_MODE) {
            return mFreeChapEndBean != null && mFreeChapEndBean.mWatchVideoCount > 0;
        } else if (type == TYPE_FEE_MODE) {
            return mChapEndBean != null && mChapEndBean.mWatchVideoCount > 0;
        } else if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            return mLocalBookBean != null && mLocalBookBean.mWatchVideoCount > 0;
        }
        return false;
    }

    /**
     * Returns 0 when the bean is missing, and loadJNIChapterPatchItem treats 0 as never showing
     * the patch.
     */
    public int getShowChapterGap(int type) {
        int result = 0;
        if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            if (mLocalBookBean != null) {
                result = mLocalBookBean.perChapter;
            }
        } else if (type == TYPE_FEE_MODE) {
            if (mChapEndBean != null) {
                result = mChapEndBean.perChapter;
            }
        } else if (type == TYPE_FREE_MODE) {
            if (mFreeChapEndBean != null) {
                result = mFreeChapEndBean.perChapter;
            }
        }
        return result;
    }

    /**
     * Returns "" when the bean is missing, so templates get blank button text rather than null.
     */
    public String getButtonText(int type) {
        String result = "";
        if (type == TYPE_FEE_MODE) {
            if (mChapEndBean != null) {
                result = mChapEndBean.mEntranceText;
            }
        } else if (type == TYPE_FREE_MODE) {
            if (mFreeChapEndBean != null) {
                result = mFreeChapEndBean.mEntranceText;
            }
        } else if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            if (mLocalBookBean != null) {
                result = mLocalBookBean.mEntranceText;
            }
        }
        return result;
    }

    /**
     * Does nothing when the bean for the type has not been saved.
     */
    public void setRemainWatchVideoCount(int type, int count) {
        if (type == TYPE_FREE_MODE) {
            if (mFreeChapEndBean != null) {
                mFreeChapEndBean.mWatchVideoCount = count;
            }
        } else if (type == TYPE_FEE_MODE) {
            if (mChapEndBean != null) {
                mChapEndBean.mWatchVideoCount = count;
            }
        } else if (type == TYPE_FEE_MODE_LOCAL_BOOK) {
            if (mLocalBookBean != null) {
                mLocalBookBean.mWatchVideoCount = count;
            }
        }
    }

    /**
     * Resetting the flag lets the next expiry of this granted time show its toast once.
     */
    public void addRewardTime(int time) {
        hasExpireToastShown = false;
        mLocalFether.addFreeAdRewardTime(time);
    }

    private long getRewardTime() {
        return mLocalFether.getFreeAdRewardTime();
    }

    private void clearRewardTime() {
        mLocalFether.clearFreeAdRewardTime();
    }

    /**
     * With an end of 5000 and now at 6000, the time has expired: the toast shows once, the time is
     * cleared and the result is false. With an end of 7000 and now at 6000, the result is true. No
     * stored time (0) or a non-positive timestamp gives false.
     */
    public boolean isRewardTimeValid() {
        long now = getAbsoluteTimeStamp();
        long time = getRewardTime();
        // 时间已过期
        if (time > 0 && time <= now) {
            if (!hasExpireToastShown) {
                PluginRely.showToast("您的免广告时长已结束");
                hasExpireToastShown = true;
            }
            clearRewardTime();
        }
        if (now > 0 && time > now) {
            return true;
        }
        return false;
    }
}
