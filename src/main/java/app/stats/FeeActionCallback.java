/*
 * Receives the results of a fee/token request that VoicePlayer.requestPlayToken started for one
 * chapter, with the fee reason and start fraction fixed at construction. Most callbacks first
 * check that the result still belongs to this chapter, so replies for a chapter the user has left
 * do nothing. On success it stores token, URL and quality on the chapter and starts playback from
 * a downloaded file, a streaming URL or the engine's type-1 path. A fee result may instead start a
 * preview or post PlayAfterFeeRunnable. Shared state lives on the VoicePlayer passed in.
 */
package app.stats;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import download.DownloadTaskManager;
import app.task2.ActionCallback;
import app.task2.AssetInfo;
import app.util2.StringUtil;

public class FeeActionCallback extends ActionCallback {
        final VoicePlayer voicePlayer;
        final ChapterBean chapter;

        /**
         * reason is the fee reason VoicePlayer passed to ActionManager2 (1, 2, 7, 8 or 9); only 7
         * enables the preview handling in onFeeResult. percent is the start fraction of the
         * chapter.
         */
        final int reason;
        final float percent;

        public FeeActionCallback(VoicePlayer voicePlayer, ChapterBean chapter, int reason, float percent) {
            this.voicePlayer = voicePlayer;
            this.chapter = chapter;
            this.reason = reason;
            this.percent = percent;
        }

        @Override
        public void onActionSuccess(final AssetInfo assetInfo) {
            // tokenType and vipCode are copied onto the player even when the asset belongs to
            // another chapter.
            if (assetInfo != null) {
                voicePlayer.tokenType = assetInfo.type;
                voicePlayer.vipCode = assetInfo.extraText;
            }

            if (assetInfo != null && chapter.mBookId == assetInfo.bookId && chapter.mChapterId == assetInfo.getChapterId()) {
                chapter.mToken = assetInfo.token;
                chapter.mMediaUrl = assetInfo.mediaUrl;
                chapter.isBuy = 1;
                chapter.mQuality = assetInfo.quality;
                voicePlayer.quality = chapter.mQuality;

                // If the user paused while the request was in flight, listeners are reset instead
                // of playback starting.
                if (voicePlayer.userPaused) {
                    voicePlayer.resetAndNotify(assetInfo.bookId, assetInfo.getChapterId());
                    return;
                }

                voicePlayer.notifyFeeLoaded(chapter);
                if (voicePlayer.engine.getAudioType() == 1 && assetInfo.status == 3) {
                    if (voicePlayer.engine.getMediaState() == 3) {
                        voicePlayer.engine.play(chapter.mMediaUrl, chapter.mToken, percent);
                    } else {
                        voicePlayer.engine.stop();
                    }
                } else {
                    // A downloaded file is played with the new token after the token is saved as
                    // the album asset, so a later openChapter can reuse it without a request.
                    if (FILE.isExist(chapter.mFilePath)) {
                        AlbumAssetBean assetBean = new AlbumAssetBean();
                        assetBean.mAlbumId = voicePlayer.currentBookId;
                        assetBean.mAudioId = voicePlayer.currentChapterId;
                        assetBean.mToken = chapter.mToken;
                        assetBean.mTokenType = voicePlayer.tokenType;
                        DownloadTaskManager.getInstance().getFileManager(voicePlayer.bookType).saveAlbumAsset(assetBean);
                        voicePlayer.engine.play(
                                chapter.mFilePath, chapter.mToken, percent);
                    } else {
                        voicePlayer.engine.playOnline(
                                chapter.mMediaUrl, chapter.mToken, percent, 0, false);
                        voicePlayer.engine.setCacheAsset(assetInfo.isCacheAsset);
                    }
                }
            }
        }

        @Override
        public boolean onFeeResult(ClubFeeBean ci) {
            // Returns true without further work once the player has moved to another chapter.
            if (voicePlayer.currentBookId != chapter.mBookId || voicePlayer.currentChapterId != chapter.mChapterId) {
                return true;
            }
            if (ci == null) {
                return false;
            }
            int status = ci.mStatus;
            // Every status other than 3 is recorded, so isNotRecentlyPlayed later skips the direct
            // token request for this chapter; status 1 is stored under a user-scoped key.
            if (status != 3) {
                voicePlayer.recordPlayKey(chapter.mBookId, chapter.mChapterId, status);
            }

            if (reason == 7 && ci.mStatus == 3) {
                chapter.isPreview = "Y".equals(ci.isPreview);
                if (chapter.isPreview && !StringUtil.isEmptyOrNull(ci.preAudioUrl)) {
                    chapter.preAudioUrl = ci.preAudioUrl;
                    chapter.preAudioDuration = ci.preAudioDuration;
                    chapter.mDuration = ci.audioDuration;
                    // Example: percent 0.1 and audioDuration 600 give position 60; with
                    // preAudioDuration 120 the preview starts at 0.5. With percent 0.5 the
                    // position is 300, previewPercent is 2.5, and the player is reset instead.
                    float position = chapter.percent * chapter.mDuration;
                    float previewPercent = position / chapter.preAudioDuration;
                    if (previewPercent >= 0.99999f) {
                        voicePlayer.onLoadingStateChanged(VoicePlayer.STATE_PREPARING, true);
                        if (chapter != null) {
                            voicePlayer.resetAndNotify(chapter.mBookId, chapter.mChapterId);
                        }
                        return false;
                    }
                    voicePlayer.engine.playPreview(chapter.preAudioUrl, previewPercent);
                    return true;
                } else if (chapter.playFree) {
                    // Posted so that the reset runs on the main looper after this callback
                    // returns.
                    voicePlayer.handler.post(new PlayAfterFeeRunnable(this));
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onActionFailed(final AssetInfo assetInfo) {
            // Returns when either the book or the chapter differs. Only a match on both
            // passes.
            if (assetInfo.bookId != chapter.mBookId || assetInfo.getChapterId() != chapter.mChapterId) {
                return;
            }
            voicePlayer.notifyMediaError(chapter.mBookId, chapter.mChapterId, assetInfo.error);
        }

        @Override
        public void onActionCancel(AssetInfo assetInfo) {
            // A cancel is ignored when it is for another chapter or when the engine reports media
            // state 3.
            if (chapter.mBookId != assetInfo.bookId || chapter.mChapterId != assetInfo.getChapterId()
                    || voicePlayer.engine.getMediaState() == 3) {
                return;
            }
            voicePlayer.resetAndNotify(assetInfo.bookId, assetInfo.getChapterId());
        }

    }
