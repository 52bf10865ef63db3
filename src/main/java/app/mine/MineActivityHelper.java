package app.mine;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;

public class MineActivityHelper {

    public static final String versionKey = "mineActVersion";

    public static final String descKey = "mineActDesc";

    public static final String urlKey = "mineActUrl";

    public static void clearDesc() {
        SPHelperTemp.getInstance().setString(descKey, "");
    }

    public static void clearAndNotify() {
        clearDesc();
        APP.sendMessage(910031, null);
    }

    /**
     * Returns null when no version has been stored (default -1), even if desc and url are set.
     * hasNew is true only for a non-empty desc, so clearDesc turns it off.
     */
    public static Bundle getActivityInfo() {
        int version = SPHelperTemp.getInstance().getInt(versionKey, -1);
        String desc = SPHelperTemp.getInstance().getString(descKey, "");
        String url = SPHelperTemp.getInstance().getString(urlKey, "");
        if (version == -1) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("desc", desc);
        data.putBoolean("hasNew", !TextUtils.isEmpty(desc));
        return data;
    }

}
