/*
 * Read-only seven-day sign-in data: the current day index, and one entry per day with its coin
 * reward and signed state.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 七日签到：nowDate 为今天是第几天（1-7）
 */
public class SignCardBean implements Serializable {

    private int nowDate;
    private List<ListBean> list;

    public int getNowDate() {
        return nowDate;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean implements Serializable {
        /**
         * Today's entry is the one whose d equals nowDate; for example, nowDate 3 matches the
         * entry with d 3.
         */
        private int d;//第几天
        private int coin;//当天奖励金币
        private int status;//0 未签 1 已签

        public int getD() {
            return d;
        }

        public int getCoin() {
            return coin;
        }

        public int getStatus() {
            return status;
        }
    }
}
