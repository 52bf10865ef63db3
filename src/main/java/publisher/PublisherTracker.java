/*
 * Builds and sends analytics events for the publisher screen. Each report method fills an
 * EventMapData with the same page type and page name plus its own click resource type.
 * reportPublishShow hands the event to Util.showEvent, and every other method uses
 * Util.clickEvent. Methods that take a publisher type and note flag attach a source map from
 * buildSource. The font, add-picture, bookmark, color and bold reports carry no source.
 */
package publisher;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**
 * 发布器打点管理类
 */
public class PublisherTracker {
    /**
     * 统计发布器的Source
     */
    public static ArrayMap<String, String> buildSource(int mPublisherType, boolean mNoteIsAdd) {
        // Example: type 4 gives note when mNoteIsAdd is true and note_edit when it is false; types
        // 2 and 6 share reply_post; an unlisted type such as 0 or 9 gives other. mNoteIsAdd
        // matters only for type 4.
        String source;
        switch (mPublisherType) {
            case 2:
            case 6:
                source = "reply_post";
                break;
            case 1:
                source = "add_post";
                break;
            case 3:
                source = "danmaku";
                break;
            case 4:
                source = mNoteIsAdd ? "note" : "note_edit";
                break;
            case 5:
                source = "com_audio";
                break;
            case 7:
                source = "com_banli";
                break;
            case 8:
                source = "comment";
                break;
            default:
                source = "other";
                break;
        }
        // Each call builds a fresh map with the single key source, so no two events share an ext
        // map.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("source", source);
        return ext;
    }

    /**
     * "发布器","publisher"
     * publish
     */
    public static void reportPublish(int mPublisherType, boolean mNoteIsAdd) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildSource(mPublisherType, mNoteIsAdd);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "publish";
        Util.clickEvent(mapData);
    }

    /**
     * "发布器","publisher"
     * expression
     */
    public static void reportExpression(int mPublisherType, boolean mNoteIsAdd) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildSource(mPublisherType, mNoteIsAdd);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "expression";
        Util.clickEvent(mapData);
    }

    /**
     * 发布器的show
     */
    public static void reportPublishShow(int mPublisherType, boolean mNoteIsAdd) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildSource(mPublisherType, mNoteIsAdd);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "show";
        // The only report sent as a show event; the others go through clickEvent.
        Util.showEvent(mapData);
    }

    /**
     * Sends no ext, so the event has no source; the same holds for the add-picture, bookmark,
     * color and bold reports.
     */
    public static void reportFont() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "font";
        Util.clickEvent(mapData);
    }

    public static void reportAddPic() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "add_pic";
        Util.clickEvent(mapData);
    }

    /**
     * 点击贴纸按钮点击之后
     */
    public static void reportStickerPackage(int mPublisherType, boolean mNoteIsAdd, EmotPackInfo info) {
        // A null pack sends nothing.
        if (info == null) return;

        EventMapData mapData = new EventMapData();
        mapData.ext = buildSource(mPublisherType, mNoteIsAdd);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "sticker_package";
        mapData.cli_res_name = info.name;
        // The pack id is sent in its string form, next to the pack name.
        mapData.cli_res_id = String.valueOf(info.id);
        Util.clickEvent(mapData);
    }

    public static void reportAddBookmark() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "add_bk";
        Util.clickEvent(mapData);
    }

    /**
     * 选择颜色
     */
    public static void reportColor() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "color";
        Util.clickEvent(mapData);
    }

    /**
     * 点击贴纸
     * @param info 贴纸点击统计
     */
    public static void reportSticker(int mPublisherType, boolean mNoteIsAdd, EmotInfo info) {
        // A null sticker sends nothing; otherwise the sticker's name and string id are sent with
        // the source.
        if (info == null) return;

        EventMapData mapData = new EventMapData();
        mapData.ext = buildSource(mPublisherType, mNoteIsAdd);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "sticker";
        mapData.cli_res_name = info.name;
        mapData.cli_res_id = String.valueOf(info.id);
        Util.clickEvent(mapData);
    }

    /** 字体加粗点击事件
     */
    public static void reportBold() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "bold";
        Util.clickEvent(mapData);
    }
}
