/*
 * Sign-in area data for the bookshelf: sign state, button text, icon and link, a tip, and the
 * scrolling notice items. getNoticeTexts turns the items into display strings.
 */
package app.bookshelf.sign;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架签到区的数据（按用户和日期存进数据库）：签到状态、签到按钮的文字/图标/跳转，以及滚动提示条目。
 */
public class NoticeList {
    /** 提示条目类型：看激励视频 */
    public static final int TYPE_REWARD_VIDEO = 1001;

    /** 今天是否已签到 */
    public boolean signed;
    /** 签到按钮文字，空时用默认的已签到/未签到 */
    public String signText;
    /** 签到按钮图标地址 */
    public String iconUrl;
    /** 签到按钮跳转地址 */
    public String url;
    /** 签到提示语 */
    public String tip;
    /** 阅读时长数据的刷新间隔，单位秒 */
    public long readTimeInterval;
    /** 本地默认数据（未取到服务端数据），有网时需要重新请求 */
    public boolean isDefault;
    public List<NoticeItem> noticeItems;

    /**
     * 滚动提示的文字，顺序与 noticeItems 一致（滚动到第几条即点击第几项）
     */
    public List<String> getNoticeTexts() {
        // Returns an empty list when noticeItems is null. A null item or null text becomes ""
        // rather than being skipped, so text index i always matches item i.
        List<String> texts = new ArrayList<>();
        if (noticeItems != null) {
            for (NoticeItem item : noticeItems) {
                texts.add(item == null || item.text == null ? "" : item.text);
            }
        }
        return texts;
    }

    public static class NoticeItem {
        public int type;
        public String text;
        public String url;
        public String resId;
        public String resName;
    }
}
