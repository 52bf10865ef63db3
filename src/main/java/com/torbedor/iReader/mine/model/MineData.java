/*
 * Plain holder for the "mine" page, filled by fastjson matching JSON keys to these field names, so
 * renaming a field leaves it at its default without any error. Each nested class is one section of
 * that payload; when a key is absent, its numbers stay 0 and its strings stay null.
 */
package com.torbedor.iReader.mine.model;

/**
 * "我的"页数据（接口 user/mine 的 body，由 fastjson 按字段名映射）。没有的块为 null。
 */
public class MineData {
    public UserInfo userInfo;
    public Account account;
    public Vip vip;
    public Sign sign;
    public FreeModel freeModel;
    public FreeVip freeVip;
    public Card card;
    public Medal medal;

    public static class UserInfo {
        public String nick;
        public String avatar;
        public String homepageUrl;
        /**
         * isVip here and the Vip block below come from separate keys, so either can be present
         * without the other.
         */
        public boolean isVip;
        public boolean isAuthor;
        /** 等级文字，如 "LV5" */
        public String rank;
        /** 是否认证 */
        public boolean verification;
        /** 服务端累计阅读时长，秒 */
        public long readTime;
        public int myBook;
        public int commentNum;
        public int topicNum;
        public int noteNum;
        public int bookList;
        public AuthorRank authorRank;
        public OpenData openData;

        public static class AuthorRank {
            public String desc;
            public String url;
        }

        /** 个人数据入口 */
        public static class OpenData {
            public boolean isOpen;
            public String url;
        }
    }

    /** 账户余额：阅饼与代金券 */
    public static class Account {
        public int balance;
        public int voucher;
    }

    public static class Vip {
        public String url;
        public String desc;
        public String expireTime;
        public int focusId;
        /** 1 为自定义会员文案 */
        public int isDiy;
    }

    public static class Sign {
        public String url;
        public String buttonText;
        public boolean isSigned;
    }

    /** 免费模式入口 */
    public static class FreeModel {
        public boolean isShow;
        public String url;
    }

    /** 免广告特权入口 */
    public static class FreeVip {
        public String title;
        public String desc;
        public String url;
    }

    /** 畅读卡 */
    public static class Card {
        public String url;
        public String desc;
        /** 即将到期的天数，字符串形式的数字 */
        public String expiring;
        public long timestamp;
    }

    /** 勋章：最近一次获得的时间 */
    public static class Medal {
        public long lastReceivedTime;
    }
}
