/*
 * Sends analytics through BEvent by packing the arguments into an ArrayMap of page and resource
 * fields. report always tags the bookshelf page and passes on the caller's page key, and
 * reportEvent and onClickEvent are plain aliases of it. reportRewardVideoShow sends an exposure
 * event for the chapter-end rewarded video on the reading page. Null arguments are put into the
 * map as they are.
 */
package eventcache;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/**
 * 书架、详情等页面的点击上报。pageKey 为书架所处状态, 如编辑态 "edit"。
 */
public class ClickStatHelper {

    public static void report(String resType, String resId, String resName, String blockType, String blockName,
                              String pageKey) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "bookshelf");
        map.put("page_name", "书架页");
        map.put("page_key", pageKey);
        map.put("cli_res_type", resType);
        map.put("cli_res_id", resId);
        map.put("cli_res_name", resName);
        map.put("block_type", blockType);
        map.put("block_name", blockName);
        BEvent.clickEvent(map, true, null);
    }

    public static void reportEvent(String resType, String resId, String resName, String blockType, String blockName,
                                   String pageKey) {
        report(resType, resId, resName, blockType, blockName, pageKey);
    }

    public static void onClickEvent(String resType, String resId, String resName, String blockType, String blockName,
                                    String pageKey) {
        report(resType, resId, resName, blockType, blockName, pageKey);
    }

    /**
     * 激励视频的入口位置, 如 "video_bookshelf"
     */
    public static void putPosition(Map<String, String> ext, String position) {
        // A null ext is ignored, and an existing "position" entry is overwritten.
        if (ext != null) {
            ext.put("position", position);
        }
    }

    public static void reportRewardVideoShow(String bookId, String type, String chapterId) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", bookId);
        // Sent as a show event, not a click. bookId goes in page_key and chapterId in cli_res_id,
        // and neither page_name nor block_name is set.
        map.put("cli_res_type", "expose");
        map.put("cli_res_name", "章末激励视频");
        map.put("cli_res_id", chapterId);
        map.put("block_type", type);
        BEvent.showEvent(map, true, null);
    }
}
