/*
 * Base for playback fee callbacks: subclasses get the AssetInfo action callbacks, and the raw fee
 * hook declines by default.
 */
package app.task2;

import com.torbedor.iReader.voice.entity.ClubFeeBean;

/**
 * 播放计费的回调, 除结果外还能先看到计费接口的原始结果。
 */
public abstract class ActionCallback implements app.callback.ActionCallback<AssetInfo> {

    /**
     * 返回 true 表示已自行处理, 不再继续取音频资源
     */
    public boolean onFeeResult(ClubFeeBean fee) {
        return false;
    }
}
