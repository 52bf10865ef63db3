package app.channel2;

import java.util.ArrayList;

/**
 * 一个用户的频道配置：各频道列表（频道 JSON 数组串）、导航栏频道 id 串、选中频道，以及保存/请求时间（秒）。
 * 本地存于 ChannelDao，远端由 ChannelNavigator 解析和提交。
 */
public class ChannelBean {
    /** 我的频道 */
    public String myChannels;
    /** 更多频道 */
    public String moreChannels;
    /** 活动频道 */
    public String activityChannels;
    /** 同时出现在活动和更多里的频道 */
    public String sharedChannels;
    /** 导航栏频道 id 列表串 */
    public String channelIds;
    /** 选中的频道 id */
    public String selectedChannelId;
    /** 本地保存时间 */
    public long saveTime;
    /** 向服务器提交（或服务器下发）的时间 */
    public long requestTime;
    public long lastSupportVersion;

    /** 导航栏 id 列表的 JSON 形式 */
    public static class ChannelIdList {
        public ArrayList<String> a;
    }
}
