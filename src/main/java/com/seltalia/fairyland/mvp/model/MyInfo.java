/*
 * Read-only personal page data: a user summary with invite code and coin balance, plus the daily
 * task list. Each task pairs a BaseConfigBean that describes it with an OtherConfigBean that holds
 * the user's progress and reward.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 个人主页：用户信息和每日任务列表
 */
public class MyInfo implements Serializable {

    private UserMsgBean userMsg;
    /**
     * Each entry carries both parts, and either part may be null if the server omits it.
     */
    private List<AutoListBean> autoList;

    public UserMsgBean getUserMsg() {
        return userMsg;
    }

    public List<AutoListBean> getAutoList() {
        return autoList;
    }

    public static class UserMsgBean implements Serializable {
        private String idcode;//邀请码
        private int coin;//金币余额

        public String getIdcode() {
            return idcode;
        }

        public int getCoin() {
            return coin;
        }
    }

    public static class AutoListBean implements Serializable {
        private BaseConfigBean baseConfig;
        private OtherConfigBean otherConfig;

        public BaseConfigBean getBaseConfig() {
            return baseConfig;
        }

        public OtherConfigBean getOtherConfig() {
            return otherConfig;
        }
    }

    /**
     * Text fields for the task; nothing here depends on the user's progress.
     */
    public static class BaseConfigBean implements Serializable {
        private String taskId;//任务标识：APP_VEDIO、APP_SHAREFRIEND、TO_LIEBAO...
        private String title;
        private String text;//任务描述
        private String buttonText;

        public String getTaskId() {
            return taskId;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getButtonText() {
            return buttonText;
        }
    }

    public static class OtherConfigBean implements Serializable {
        private int status;//0 未完成 1 可领取 2 已领取
        private int coin;
        private int doubleCoin;
        /**
         * Read together with max to show progress. For example, complete 2 and max 5 leave three
         * more completions today.
         */
        private int complete;//已完成次数
        private int max;//每日上限

        public int getStatus() {
            return status;
        }

        public int getCoin() {
            return coin;
        }

        public int getDoubleCoin() {
            return doubleCoin;
        }

        public int getComplete() {
            return complete;
        }

        public int getMax() {
            return max;
        }
    }
}
