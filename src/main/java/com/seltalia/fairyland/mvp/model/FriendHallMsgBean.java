/*
 * Read-only friend hall data: the invite count, today's and total contribution, and one entry per
 * listed friend with name, avatar and contribution.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 好友大厅：好友人数、贡献和好友/排行列表
 */
public class FriendHallMsgBean implements Serializable {

    private int friendsNum;
    private int todayContribution;
    private int sumContribution;
    /**
     * Per-person contributions live in the nested ListBean, while the two totals above are
     * separate fields.
     */
    private List<ListBean> list;

    public int getFriendsNum() {
        return friendsNum;
    }

    public int getTodayContribution() {
        return todayContribution;
    }

    public int getSumContribution() {
        return sumContribution;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean implements Serializable {
        private String nickName;
        private String headimgurl;
        private int contribution;

        public String getNickName() {
            return nickName;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public int getContribution() {
            return contribution;
        }
    }
}
