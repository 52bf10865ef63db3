/*
 * Maps the gift reply JSON onto nested public fields, using the @JSONField names, for
 * GalvoNoUtil.parseResponse. GalvoNoManager reads the switches, author list, received gifts and
 * book info from it, and treats the first authorInfo entry as the chapter's author.
 */
package galvono;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 章末打赏响应体
 */
public class GiftResponse {


    /**
     * The listeners check the raw "code" against "0" before this class is parsed.
     */
    @JSONField(name = "code")
    public int code;
    @JSONField(name = "msg")
    public String msg;
    /**
     * This is null when the JSON has no body. Every accessor in GalvoNoManager checks for null
     * before reading through it.
     */
    @JSONField(name = "body")
    public GiftBody body;

    // JSONBody
    public static class GiftBody {
        // 打赏盒信息
        @JSONField(name = "giftBox")
        public GiftBox giftBox;

        // 收到的打赏列表
        @JSONField(name = "receivedGift")
        public List<ReceivedGift> receivedGift;
        /**
         * Drives isBookInfoShow and getCompleteState in GalvoNoManager.
         */
        @JSONField(name = "bookInfo")
        public BookInfo bookInfo;
    }

    // 打赏盒
    public static class GiftBox {
        // 打赏开关
        @JSONField(name = "giftSwitch")
        public int giftSwitch;
        // 打赏描述
        @JSONField(name = "sendGiftTitle")
        public String sendGiftTitle;

        // 作者打赏详细信息
        @JSONField(name = "authorInfo")
        public List<GiftAuthor> authorInfo;

        // 分隔线
        @JSONField(name = "lineSwitch")
        public int lineSwitch;

        // 作者等级标签
        @JSONField(name = "authorRankTag")
        public AuthorRankTag authorRankTag;
    }

    // 收到的礼物
    public static class ReceivedGift {
        //礼物Id
        @JSONField(name = "gift_id")
        public int giftId;
        //用户昵称
        @JSONField(name = "user_nick")
        public String userNick;
        //用户账号
        @JSONField(name = "user_name")
        public String userName;

        //默认评论类型
        @JSONField(name = "comment_style")
        public int commentStyle;
        //默认评论
        @JSONField(name = "default_comment")
        public String defaultComment;

        //礼物名称
        @JSONField(name = "gift_name")
        public String giftName;
        //礼物Url
        @JSONField(name = "image")
        public String image;
        @JSONField(name = "arc")
        public int arc;
    }

    // 作者信息
    public static class GiftAuthor {
        // 作者头像URL
        @JSONField(name = "authorIcon")
        public String authorIcon;

        // 用户作者名
        @JSONField(name = "author_name")
        public String authorName;

        // 用户作者ID
        @JSONField(name = "authorId")
        public String authorId;

        @JSONField(name = "authorUrl")
        public String authorUrl;
    }


    /**
     * Copied whole into GalvoNoManager.authorRankTag and passed to
     * CacheHelper.buildTemplateParams.
     */
    public static class AuthorRankTag {
        //用户等级
        @JSONField(name = "rank")
        public int rank;

        //标题说明
        @JSONField(name = "title")
        public String title;

        //样式
        @JSONField(name = "style")
        public String style;
        //跳转地址
        @JSONField(name = "url")
        public String url;
    }

    // 书籍完结信息
    public static class BookInfo {
        /**
         * Compared with "y" ignoring case in getCompleteState; any other value counts as state 2.
         */
        @JSONField(name = "completeState")
        public String completeState;
        /**
         * When false, getCompleteState returns 0 and isBookInfoShow returns false.
         */
        @JSONField(name = "isShow")
        public boolean isShow;
        @JSONField(name = "isFree")
        public boolean isFree;
    }
}
