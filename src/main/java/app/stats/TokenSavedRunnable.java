/*
 * Applies a token from a batch fee reply on the main looper. If the player is still on the chapter
 * the request was made for, it saves token, type, quality and vip code as the chapter's album
 * asset. It then copies token and type onto the player and reloads the current media.
 */
package app.stats;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import download.DownloadTaskManager;

public class TokenSavedRunnable implements Runnable {
    final BatchFeeCallback callback;
    final String token;
    final String tokenType;

    public TokenSavedRunnable(BatchFeeCallback callback, String token, String tokenType) {
        this.callback = callback;
        this.token = token;
        this.tokenType = tokenType;
    }

    @Override
    public void run() {
        VoicePlayer voicePlayer = callback.voicePlayer;
        // The key is rebuilt from the current ids; for example, book 12 chapter 34 gives
        // 12_34_play. A reply for an earlier chapter fails this match and is dropped.
        if (callback.playKey.equals(voicePlayer.currentBookId + "_" + voicePlayer.currentChapterId + "_play")) {
            AlbumAssetBean assetBean = new AlbumAssetBean();
            assetBean.mAlbumId = voicePlayer.currentBookId;
            assetBean.mAudioId = voicePlayer.currentChapterId;
            assetBean.mToken = token;
            assetBean.mTokenType = tokenType;
            assetBean.mQuality = callback.quality;
            assetBean.mVipCode = voicePlayer.vipCode;
            DownloadTaskManager.getInstance().getFileManager(voicePlayer.bookType).saveAlbumAsset(assetBean);
            voicePlayer.tokenType = tokenType;
            voicePlayer.currentChapter.mToken = token;
            voicePlayer.loadCurrentMedia();
        }
    }
}
