/*
 * Holds the key names used in analytics event maps and two static methods that forward a click or
 * show event to PluginRely.
 */
package statistics;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 通用埋点辅助类
 */
public class EventHelper {

    /**
     * 页面业务类型
     */
    public static final String PAGE_TYPE = "page_type";
    /**
     * 页面业务名称
     */
    public static final String PAGE_NAME = "page_name";
    /**
     * 页面key
     */
    public static final String PAGE_KEY = "page_key";

    /**
     * 点击元素类型
     */
    public static final String CLI_RES_TYPE = "cli_res_type";
    /**
     * 点击元素特征值
     */
    public static final String CLI_RES_ID = "cli_res_id";
    /**
     * 点击元素名称
     */
    public static final String CLI_RES_NAME = "cli_res_name";
    /**
     * 模块类型
     */
    public static final String BLOCK_TYPE = "block_type";
    /**
     * 模块名称
     */
    public static final String BLOCK_NAME = "block_name";
    /**
     * 模块id
     */
    public static final String BLOCK_ID = "block_id";

    public static void reportClick(ArrayMap<String,String> eventKey,boolean userAction,EventConfig eventConfig){
        // Passes the map, the user-action flag and the config through unchanged. The caller must
        // fill the map using the key constants above.
        PluginRely.clickEvent(eventKey, userAction, eventConfig);
    }

    public static void reportShow(ArrayMap<String,String> eventKey,boolean userAction,EventConfig eventConfig){
        // Same pass-through as reportClick, but for show events.
        PluginRely.showEvent(eventKey, userAction, eventConfig);
    }
}
