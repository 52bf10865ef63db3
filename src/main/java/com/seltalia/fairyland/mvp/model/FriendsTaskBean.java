/*
 * Read-only friend task data: the user's invite count and reward, plus a leaderboard reached
 * through getLeaders().getList().
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 好友任务页信息与排行榜
 */
public class FriendsTaskBean implements Serializable {

    private int friendsNum;//已邀请好友数
    private int coin;//好友任务奖励
    /**
     * The leaderboard is wrapped in FriendsBean, so either leaders or its list can be null.
     */
    private FriendsBean leaders;

    public int getFriendsNum() {
        return friendsNum;
    }

    public int getCoin() {
        return coin;
    }

    public FriendsBean getLeaders() {
        return leaders;
    }

    public static class FriendsBean implements Serializable {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }
    }

    public static class ListBean implements Serializable {
        private String nickName;
        /**
         * Each leaderboard entry counts that person's invited friends, separately from the user's
         * own friendsNum above.
         */
        private int friendsNum;

        public String getNickName() {
            return nickName;
        }

        public int getFriendsNum() {
            return friendsNum;
        }
    }
}
