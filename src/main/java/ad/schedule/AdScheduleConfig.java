/*
 * Constants for scheduling splash-ad preloading: two task type codes with their string forms, a
 * broadcast action and interval (in minutes) for updates, and an on/off switch pair. The arrays
 * group the switch states and task types so callers can loop over them.
 */
package ad.schedule;

/**
 * 广告预加载任务配置
 */
public class AdScheduleConfig {
    // 开屏预加载任务类型
    public static final int TASK_TYPE_COLD = 6;
    public static final int TASK_TYPE_WARM = 29;

    // 开屏预加载更新时间注册广播
    public static final String UPDATE_ACTION = "com.torbedor.ad.schedule.update";
    public static final int UPDATE_INTERVAL_MINUTES = 60;

    /**
     * 广告开关
     */
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public static final int[] SWITCH_STATES = new int[] {STATE_OFF, STATE_ON};
    public static final int[] TASK_TYPES = new int[] {TASK_TYPE_COLD, TASK_TYPE_WARM};
    /**
     * Holds only "6", the string form of TASK_TYPE_COLD and equal to TASK_TYPE_COLD_STR.
     */
    public static final String[] TASK_TYPE_STRS = new String[] {"6"};

    public static final String TASK_TYPE_STR_A = "4";
    public static final String TASK_TYPE_COLD_STR = "6";

}
