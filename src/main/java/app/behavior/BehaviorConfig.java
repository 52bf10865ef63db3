package app.behavior;

/**
 * 行为采集的开关
 */
public class BehaviorConfig {
    /** 用户中心事件缓存 (EventUploader) 以明文 JSON 行写入 */
    public static final boolean PLAIN_TEXT_CACHE = true;
}
