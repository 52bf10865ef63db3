/*
 * Reports one click on the reading page's status-bar gift entry through Util.clickEvent, with the
 * chapter id as page name and the book id as page key.
 */
package galvono;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class GiftStatLogger {

    /**
     * 点击：章末互动状态栏
     */
    public static void logReadingClick(String bookId, String chapterId) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = chapterId;
        data.page_key = bookId;
        data.cli_res_type = "In_gift";
        data.block_type = "status_bar";
        data.block_name = "状态栏";
        Util.clickEvent(data);
    }
}
