/*
 * Handles the reply to the batch fee request that VoicePlayer.handlePlayError posts after a
 * playback error. On event 5 it marks the play key as failed and parses the JSON reply. It then
 * either hands a new token to TokenSavedRunnable or turns the reply into a 412 message for
 * VoicePlayer's DrmMessageCallback. Event 0 only shows a toast. Follow-up work is posted to the
 * player's main-looper handler, so player state changes on the main thread.
 */
package app.stats;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.task2.ActionManager2;

public class BatchFeeCallback implements HttpEventListener {
    /**
     * playKey has the form bookId_chapterId_play, captured when the request was sent. quality is
     * the quality the request asked for. TokenSavedRunnable reads both.
     */
    final VoicePlayer voicePlayer;
    final String playKey;
    final int quality;

    public BatchFeeCallback(final VoicePlayer voicePlayer, String playKey, int quality) {
        this.voicePlayer = voicePlayer;
        this.playKey = playKey;
        this.quality = quality;
    }

    @Override
    public void onHttpEvent(AbstractHttpRequest request, int event, Object obj) {
        switch (event) {
            case 5:
                // Set before parsing, so a second error on the same chapter makes handlePlayError
                // report the error and delete the file instead of requesting again.
                voicePlayer.failedPlayKey = playKey;
                String tokenType = "";
                int code = 0;
                int vipStatus = 0;
                String msg = "";
                String token = "";
                // If the reply is not valid JSON, code stays 0 and token stays empty, so the flow
                // falls to the error branch below.
                try {
                    JSONObject object = new JSONObject((String) obj);
                    code = object.optInt("code");
                    msg = object.optString("msg");
                    JSONObject body = object.optJSONObject("body");
                    if (body != null) {
                        vipStatus = body.optInt("vipStatus");
                        voicePlayer.vipCode = body.optString("vipCode");
                        token = body.optString("token");
                        tokenType = body.optString("type");
                    }
                } catch (JSONException e) {
                    LOG.e(e);
                }
                // A token is used only with code 0. Any other code, or an empty token, goes to the
                // error path.
                if (code == 0 && !TextUtils.isEmpty(token)) {
                    voicePlayer.handler.post(new TokenSavedRunnable(this, token, tokenType));
                } else {
                    DrmResultInfo drmResultInfo = new DrmResultInfo(code, msg, voicePlayer.currentBookId, voicePlayer.currentChapterId, vipStatus);
                    Message message = Message.obtain();
                    message.what = 412;
                    message.arg1 = drmResultInfo.bookId;
                    message.arg2 = drmResultInfo.chapterId;
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_TOKEN_INVALID_MSG", drmResultInfo.msg);
                    // Code 50000 makes DrmMessageCallback label the positive button as login.
                    bundle.putBoolean("KEY_TOKEN_UN_LOGIN", code == 50000);
                    bundle.putInt("KEY_DRM_STATUS", drmResultInfo.mStatus);
                    message.setData(bundle);
                    // The 412 message reaches DrmMessageCallback only while ActionManager2 has a
                    // task for the current book; otherwise the player is just reset.
                    if (ActionManager2.getInstance().hasTask(voicePlayer.currentBookId)) {
                        voicePlayer.handler.sendMessage(message);
                    } else {
                        voicePlayer.handler.post(new RetryPlayRunnable(this));
                    }
                }
                break;
            case 0:
                APP.showToast(R.string.drm_alubum_requst_token_fail);
                break;
        }
    }
}
