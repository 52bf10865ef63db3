/*
 * Converts stored avatar frame JSON into AvatarFrameInfo and builds the storage key for the
 * current account.
 */
package app.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * 头像框数据存储
 */
public class AvatarFrameStore {

    public static final String KEY_AVATAR_FRAME_INFO = "avatarFrameInfo";

    /**
     * 解析json拼装头像框信息
     * @param json 头像框信息json
     */
    public static AvatarFrameInfo parseFrameInfo(String json) {
        // Returns null if the JSON cannot be parsed. Absent fields take the optLong and optString
        // defaults, and a frame counts as free only when isFree equals 1.
        AvatarFrameInfo info = null;
        try {
			JSONObject jsonObject = new JSONObject(json);
			info = new AvatarFrameInfo();
			info.deadline = jsonObject.optLong("deadline");
			info.avatarId = jsonObject.optString("avatarId");
			info.free = jsonObject.optInt("isFree", 0) == 1;
			info.avatarIcon = jsonObject.optString("avatarIcon");
		} catch (Exception e) {
            LOG.e(e);
		}
        
        return info;
    }

    /**
     * 头像框信息缓存key
     */
    public static String buildStorageKey() {
        //key值由前缀、当前账号和包名哈希拼接而成
        return KEY_AVATAR_FRAME_INFO + Account.getInstance().getUserName() + APP.getPackageName().hashCode();
    }
}
