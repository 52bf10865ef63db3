/*
 * Builds the XHTML page patch shown at a chapter's end that offers a reward video, and decides
 * whether that patch should appear. loadJNIChapterPatchItem is the entry point. It branches on
 * FreeControl's current free mode, applies RewardVideoControl's limits (remaining watch count, a
 * per-chapter and per-book time gate, and the chapter gap), then fills the fee or free template
 * and wraps its UTF-8 bytes in a JNIChapterPatchItem. Both templates share one cached string, so
 * switching modes rereads the file. setFontColor and setBgColor must be called before
 * generateFreePatchItem.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import eventcache.ClickStatHelper;

import java.util.ArrayList;
import java.util.List;

public class ChapRewardVideoManager {
    public static final String TAG = "RewardVideo";
    /**
     * mHtmlData holds the raw text of whichever template was read last, and mHtmlPath records
     * which file that was.
     */
    public String mHtmlData;
    /**
     * Holds at most one key, the impression reported last.
     */
    public List<String> mList = new ArrayList<>();
    public int mFontColor;
    public int mBgColor;
    private String mHtmlPath;

    /**
     * Placeholders are filled with String.replaceAll, so each placeholder is a regex and each
     * value is read as replacement text, where $ and \ have special meaning.
     */
    private String getFeeTemplateParamMap(boolean isLocalBook, String template) {
        template = template.replaceAll("filepath", PATH.getCoverDir());
        // Local books take the TYPE_FEE_MODE_LOCAL_BOOK entrance text. Without a configured bean,
        // getButtonText yields "", which blanks the button text.
        template = template.replaceAll("fee_page_text", isLocalBook ? RewardVideoControl.getInstance().getButtonText(RewardVideoControl.TYPE_FEE_MODE_LOCAL_BOOK) : RewardVideoControl.getInstance().getButtonText(RewardVideoControl.TYPE_FEE_MODE));
        return template;
    }

    private String getFreeTemplateParamMap(String template) {
        int bgColorValue = mBgColor;
        // Integer.toHexString drops the "0x" and any leading zeros, so an opaque color 0xFF333333
        // becomes "#ff333333".
        String bgColor = "#" + Integer.toHexString(bgColorValue);
        String fontColor = Integer.toHexString(mFontColor);
        // A font color of 0, the default before setFontColor, only blanks the button text and
        // leaves the other placeholders unreplaced.
        if (!"0".equals(fontColor)) {
            template = template.replaceAll("filepath", PATH.getCoverDir());
            template = template.replaceAll("text80color", "#" + Util.colorChangeAlpha(fontColor, "CC"));
            String colorstr = "#" + fontColor;
            template = template.replaceAll("text_color", colorstr);
            template = template.replaceAll("bg_color", bgColor);
            String buttonText = RewardVideoControl.getInstance().getButtonText(RewardVideoControl.TYPE_FREE_MODE);
            template = template.replaceAll("fee_page_text", buttonText);
            return template;
        }
        template = template.replaceAll("fee_page_text", "");
        return template;
    }

    public void setFontColor(int font) {
        this.mFontColor = font;
    }

    public void setBgColor(int color) {
        this.mBgColor = color;
    }

    public JNIChapterPatchItem generateFeePatchItem(boolean isLocalBook) {
        String htmlPath;
        String param;
        JNIChapterPatchItem patchItem = null;
        // The template file is read while mHtmlData is empty or holds the other mode's template;
        // otherwise the cached text is reused.
        htmlPath = PATH.getCoverDir()+ "chap_end_reward_video_fee_mode.xhtml";
        // The cache is reused only when it holds text read from this same path. A cache left by
        // generateFreePatchItem is replaced here.
        if (TextUtils.isEmpty(mHtmlData) || !htmlPath.equals(mHtmlPath)) {
            mHtmlData = Util.readString(htmlPath);
            mHtmlPath = htmlPath;
        }
        // A null read leaves mHtmlData null, so the next call tries the file again.
        if (mHtmlData == null) {
            return null;
        } else {
            try {
                param = getFeeTemplateParamMap(isLocalBook, mHtmlData);
                // If the encoding conversion or template filling throws, the exception is printed
                // and the method returns null.
                byte[] bs = param.getBytes("utf-8");
                patchItem = new JNIChapterPatchItem("", "", bs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return patchItem;
    }

    public JNIChapterPatchItem generateFreePatchItem() {
        String htmlPath;
        String param;
        JNIChapterPatchItem patchItem = null;
        htmlPath = PATH.getCoverDir()+ "chap_end_reward_video_free_mode.xhtml";
        if (TextUtils.isEmpty(mHtmlData) || !htmlPath.equals(mHtmlPath)) {
            mHtmlData = Util.readString(htmlPath);
            mHtmlPath = htmlPath;
        }
        if (mHtmlData == null) {
            return null;
        } else {
            try {
                param = getFreeTemplateParamMap(mHtmlData);
                byte[] bs = param.getBytes("utf-8");
                patchItem = new JNIChapterPatchItem("", "", bs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return patchItem;
    }

    /**
     * Outside free mode, source 0 checks the local-book counter and any other source checks the
     * fee-mode counter. In free mode the source is ignored. The method returns true when no
     * watches remain or no bean is configured.
     */
    public boolean isReachLimit(int source, int currentChapterIndex) {
        boolean isReachLimit = false;
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            if (source == 0) {
                isReachLimit = !RewardVideoControl.getInstance().hasWatchVideoCount(RewardVideoControl.TYPE_FEE_MODE_LOCAL_BOOK);
            } else {
                isReachLimit = !RewardVideoControl.getInstance().hasWatchVideoCount(RewardVideoControl.TYPE_FEE_MODE);
            }
        } else {
            isReachLimit = !RewardVideoControl.getInstance().hasWatchVideoCount(RewardVideoControl.TYPE_FREE_MODE);
        }
        return isReachLimit;
    }

    public JNIChapterPatchItem loadJNIChapterPatchItem(int bookId, int currentChapterIndex, boolean isLocalBook, boolean isPayWhole, int chapterCount) {
        JNIChapterPatchItem item = null;
        // The fee-mode branch applies the chapter gap. The free-mode branch below applies no gap
        // and adds the ad-free checks instead.
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            int gap = 0;
            if (isLocalBook) {
                LOG.D("GZGZ", "isLocalBook");
                // A local book qualifies only when it has at least mLocalBookMaxChapter chapters.
                // It never qualifies if no local-book bean is set.
                if (!RewardVideoControl.getInstance().hasEnoughChapsOfLocalBook(chapterCount)) {
                    LOG.D("GZGZ", "hasEnoughChapsOfLocalBook");
                    return null;
                }
                if (RewardVideoControl.getInstance().checkRemoveRewardButton(bookId, currentChapterIndex, RewardVideoControl.TYPE_FEE_MODE_LOCAL_BOOK)) {
                    LOG.D("GZGZ", "checkRemoveRewardButton");
                    return null;
                }
                gap = RewardVideoControl.getInstance().getShowChapterGap(RewardVideoControl.TYPE_FEE_MODE_LOCAL_BOOK);
            } else {
                // Books bought as a whole never get the patch.
                if (isPayWhole) {
                    return null;
                }
                if (RewardVideoControl.getInstance().checkRemoveRewardButton(bookId, currentChapterIndex, RewardVideoControl.TYPE_FEE_MODE)) {
                    return null;
                }
                gap = RewardVideoControl.getInstance().getShowChapterGap(RewardVideoControl.TYPE_FEE_MODE);
            }

            // a gap of -1 shows the patch in every chapter
            if (currentChapterIndex >= 0 && gap != 0 && (gap == -1 || currentChapterIndex % gap == 0)) {
                // With gap 5, chapter indices 0, 5 and 10 get the patch and index 3 does not. A
                // gap of 0, which getShowChapterGap returns when no bean is configured, never
                // shows it.
                try {
                    item = generateFeePatchItem(isLocalBook);
                } catch (Throwable throwable) {
                    LOG.E(TAG, throwable.toString());
                }
            } else {
                LOG.D("GZGZ", "GAPPPPPPPPPPPPPPPPPPPPPPPPPP");
            }
        } else {
            // In free mode, no patch is produced for local books, whole-purchased books, an active
            // free-ad state, or unexpired reward time. isRewardTimeValid may also show the expiry
            // toast as a side effect.
            if (isLocalBook) {
                return null;
            }
            if (isPayWhole) {
                return null;
            }
            if (FreeControl.getInstance().isFreeAd()) {
                return null;
            }
            if (RewardVideoControl.getInstance().isRewardTimeValid()) {
                return null;
            }
            if (RewardVideoControl.getInstance().checkRemoveRewardButton(bookId, currentChapterIndex, RewardVideoControl.TYPE_FREE_MODE)) {
                return null;
            }
            try {
                item = generateFreePatchItem();
            } catch (Throwable throwable) {
                LOG.E(TAG, throwable.toString());
            }
        }
        return item;
    }

    /**
     * The key is type_chapIndex_eventCid. The list is cleared before each add, so only consecutive
     * repeats are suppressed. Reporting A, A, B, A sends three reports.
     */
    public void showChapEndRewardVideoEvent(String eventCid, String bookId, int type, int chapIndex) {
        String key = type + "_" + chapIndex + "_" + eventCid;
        if (mList.contains(key)) {
            return;
        }
        mList.clear();
        mList.add(key);
        ClickStatHelper.reportRewardVideoShow(bookId, String.valueOf(type), eventCid);
    }
}
