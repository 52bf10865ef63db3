/*
 * Body of the user-and-book ad reply as fastjson maps it: a user entry under "usr" and a list
 * under "book" whose entries carry id, showAd and chargeBegin.
 */
package app.ad;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class UserAndBookAdInfo {

    @JSONField(name = "usr")
    public UserInfo user;

    @JSONField(name = "book")
    public List<BookInfo> books;


    public static class BookInfo {

        @JSONField(name = "id")
        public String id;

        @JSONField(name = "showAd")
        public int showAd;

        /**
         * ChargeManager reads -1 as no limit. Otherwise it allows layout positions below this
         * value.
         */
        @JSONField(name = "chargeBegin")
        public int chargeBegin;

        public boolean isAdShown() {
            return 1 == showAd;
        }

        @Override
        public String toString() {
            return "BookInfo{" +
                    "id='" + id + '\'' +
                    ", showAd=" + showAd +
                    ", chargeBegin=" + chargeBegin +
                    '}';
        }
    }

    public static class UserInfo {

        /**
         * ChargeManager counts only 1 as in the group. Any other value, including the default 0
         * for a missing field, means outside it.
         */
        @JSONField(name = "isGroup")
        public int isGroup;

        @Override
        public String toString() {
            return "UserInfo{" +
                    "isGroup=" + isGroup +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "UserAndBookADInfo{" +
                "user=" + user +
                ", book=" + books +
                '}';
    }

}
