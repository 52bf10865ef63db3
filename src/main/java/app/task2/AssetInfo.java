/*
 * Holds what the player needs about one book's audio asset, and copies it to and from an Android
 * Bundle.
 */
package app.task2;

import android.os.Bundle;

import java.util.ArrayList;

public class AssetInfo {
    public String token;
    public String type;
    public Exception error;
    public int bookId;
    public ArrayList<Integer> chapterIds;
    public String mediaUrl;
    public boolean isDownload;
    public boolean isCacheAsset;
    public boolean isBuy;
    public int status;
    public int preAudioDuration;
    public String preAudioUrl;
    public int quality;
    /** 计费结果附带的会员码(vipCode), 播放器重取 token 时带上 */
    public String extraText;

    /**
     * Returns the first chapter id, or -1 when the list is null or empty; for example [12, 13]
     * gives 12.
     */
    public int getChapterId() {
        if (chapterIds != null && chapterIds.size() > 0) {
            return chapterIds.get(0);
        }
        return -1;
    }

    /**
     * Not every field is written: preAudioDuration, preAudioUrl, quality and extraText are left
     * out, so fromBundle leaves them at 0 or null. mChapterId is stored, but fromBundle does not
     * read it because getChapterId derives it from mChapterIds.
     */
    public static Bundle toBundle(AssetInfo info) {
        if (info == null) {
            return null;
        }
        Bundle state = new Bundle();
        state.putInt("mBookId", info.bookId);
        state.putIntegerArrayList("mChapterIds", info.chapterIds);
        state.putInt("mChapterId", info.getChapterId());
        state.putString("mMediaUrl", info.mediaUrl);
        state.putString("mToken", info.token);
        state.putString("mType", info.type);
        state.putSerializable("mError", info.error);
        state.putBoolean("mIsDownload", info.isDownload);
        state.putBoolean("mIsBuy", info.isBuy);
        state.putBoolean("mIsCacheAsset", info.isCacheAsset);
        state.putInt("mStatus", info.status);
        return state;
    }

    public static AssetInfo fromBundle(Bundle state) {
        if (state == null) {
            return null;
        }
        AssetInfo info = new AssetInfo();
        info.bookId = state.getInt("mBookId");
        info.chapterIds = state.getIntegerArrayList("mChapterIds");
        info.mediaUrl = state.getString("mMediaUrl");
        info.token = state.getString("mToken");
        info.type = state.getString("mType");
        // The cast runs only when a value is present, so an absent mError leaves error null.
        if (state.getSerializable("mError") != null) {
            info.error = (Exception) state.getSerializable("mError");
        }
        info.isDownload = state.getBoolean("mIsDownload");
        info.isBuy = state.getBoolean("mIsBuy");
        info.isCacheAsset = state.getBoolean("mIsCacheAsset");
        info.status = state.getInt("mStatus");
        return info;
    }
}
