/*
 * Eagerly created singleton; each onRateReceived call bumps a stored counter and overwrites the
 * stored time.
 */
package task;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * 评分提醒广播 (BroadcastReceiverRate) 的记录: 收到的次数与最近一次的时间, 存在 SPHelperTemp
 */
public class BaseDatabase {
    public static final String KEY_RATE_COUNT = "rate_msg_count";
    public static final String KEY_RATE_TIME = "rate_msg_time";

    private static final BaseDatabase sInstance = new BaseDatabase();

    public static BaseDatabase getInstance() {
        return sInstance;
    }

    /**
     * synchronized keeps concurrent calls from losing increments. A missing count reads as 0, so
     * the first call stores 1.
     */
    public synchronized void onRateReceived() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setInt(KEY_RATE_COUNT, sp.getInt(KEY_RATE_COUNT, 0) + 1);
        sp.setLong(KEY_RATE_TIME, System.currentTimeMillis());
    }
}
