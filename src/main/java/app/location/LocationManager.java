/*
 * Keeps the chosen location service type in a lazily created singleton and persists each change to
 * SPHelper under KEY_LBS_TYPE.
 */
package app.location;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 定位服务的选择: 服务端配置(lbs 字段, 默认 baidu)指定用哪家定位, 保存后下次定位时使用
 */
public class LocationManager {
    public static final String KEY_LBS_TYPE = "lbs_type";
    public static final String LBS_DEFAULT = "baidu";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile LocationManager sInstance;

    private String mLbsType;

    public static LocationManager getInstance() {
        if (sInstance == null) {
            synchronized (LocationManager.class) {
                if (sInstance == null) {
                    sInstance = new LocationManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void setLbsType(String lbsType) {
        // A null or empty value falls back to LBS_DEFAULT; an unchanged value skips the preference
        // write.
        String type = TextUtils.isEmpty(lbsType) ? LBS_DEFAULT : lbsType;
        if (type.equals(mLbsType)) {
            return;
        }
        mLbsType = type;
        SPHelper.getInstance().setString(KEY_LBS_TYPE, type);
    }
}
