/*
 * Builds one field map per event with buildMap and hands it to BEvent as a click or show event.
 * Most public methods are fixed presets of page, resource and block values for the mine page,
 * reading settings, login and the reading page's pop-ups. clickEvent is the common path: onEvent,
 * reportEvent, payEvent and recordPageSelect all route through it. onExpose and onBindPhone bypass
 * the map; the first forwards ready-built data to Util.showEvent, and the second sends a named
 * event.
 */
package eventcache;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读页、我的页、登录绑定等页面的点击/曝光上报, 统一整理成 BEvent 的页面字段。
 */
public class LoginStats {

    private static ArrayMap<String, String> buildMap(String pageType, String pageName, String pageKey,
                                                     String resType, String resName, String blockType,
                                                     String blockName, String resPos) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", pageType);
        map.put("page_name", pageName);
        map.put("page_key", pageKey);
        map.put("cli_res_type", resType);
        map.put("cli_res_name", resName);
        map.put("block_type", blockType);
        map.put("block_name", blockName);
        // Only the position is optional. A null resPos leaves cli_res_pos out, while other null
        // arguments are stored as null values.
        if (resPos != null) {
            map.put("cli_res_pos", resPos);
        }
        return map;
    }

    public static void clickEvent(String pageType, String pageName, String pageKey, String resType, String resName,
                                  String blockType, String blockName, String resPos) {
        BEvent.clickEvent(buildMap(pageType, pageName, pageKey, resType, resName, blockType, blockName, resPos), true, null);
    }

    /**
     * ext 中的键值并入上报字段
     */
    public static void clickEventWithExt(String pageType, String pageName, String pageKey, String resType, String resName,
                                         String blockType, String blockName, String resPos, ArrayMap<String, String> ext) {
        ArrayMap<String, String> map = buildMap(pageType, pageName, pageKey, resType, resName, blockType, blockName, resPos);
        if (ext != null) {
            // Runs after buildMap, so an ext key equal to a standard field replaces that field's
            // value.
            for (int i = 0; i < ext.size(); i++) {
                map.put(ext.keyAt(i), ext.valueAt(i));
            }
        }
        BEvent.clickEvent(map, true, null);
    }

    public static void onEvent(String pageType, String pageName, String pageKey, String resType, String resName,
                               String blockType, String blockName, String resPos) {
        // onEvent and reportEvent both forward to clickEvent, so each sends a click event.
        clickEvent(pageType, pageName, pageKey, resType, resName, blockType, blockName, resPos);
    }

    public static void reportEvent(String pageType, String pageName, String pageKey, String resType, String resName,
                                   String blockType, String blockName, String resPos) {
        clickEvent(pageType, pageName, pageKey, resType, resName, blockType, blockName, resPos);
    }

    /**
     * 阅读页"查看更多"弹窗的曝光
     */
    public static void showWindowEvent(String bookName, String bookId, String pos) {
        // bookName fills page_name and bookId fills page_key. The same label serves as both
        // resource and block name, and pos becomes cli_res_pos.
        ArrayMap<String, String> map = buildMap("reading", bookName, bookId, "window", "查看更多弹窗", "window", "查看更多弹窗", pos);
        BEvent.showEvent(map, true, null);
    }

    public static void payEvent(String pageType, String pageName, String pageKey, String resType, String resName) {
        // Block fields are filled with empty strings rather than null, and no position is sent.
        clickEvent(pageType, pageName, pageKey, resType, resName, "", "", null);
    }

    /**
     * 字体/排版设置里切换的页签, page 从 1 开始
     */
    public static void recordPageSelect(String bookName, String bookId, String page) {
        // The tab number goes in cli_res_pos, for example "1" for the first tab.
        clickEvent("reading", bookName, bookId, "tab", "设置页签", "window", "设置弹窗", page);
    }

    public static void onExpose(EventMapData data) {
        Util.showEvent(data);
    }

    public static void onMenuClick(String menuId, String title) {
        ArrayMap<String, String> map = buildMap("mine", "我的", "", "menu", title, "", "", null);
        // cli_res_id is added after buildMap because buildMap has no parameter for it; the mine
        // page key is empty.
        map.put("cli_res_id", menuId);
        BEvent.clickEvent(map, true, null);
    }

    public static void onMineCreate() {
        BEvent.showEvent(buildMap("mine", "我的", "", "expose", "", "", "", null), true, null);
    }

    public static void onSettingVisit() {
        BEvent.showEvent(buildMap("read_setting", "阅读设置", "", "expose", "", "", "", null), true, null);
    }

    public static void onBindPhone() {
        // Sends only an event name, with none of the page fields.
        BEvent.event("bind_phone_success");
    }

    public static void reportBindPhoneShow() {
        BEvent.showEvent(buildMap("login", "登录", "", "expose", "绑定手机号", "", "", null), true, null);
    }
}
