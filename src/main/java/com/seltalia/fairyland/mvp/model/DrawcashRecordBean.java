/*
 * Read-only list of past cash-out requests, each with an amount, a creation time and a status
 * code.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 提现记录
 */
public class DrawcashRecordBean implements Serializable {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean implements Serializable {
        private String title;
        private String cash;//金额（元）
        private String createTime;
        /**
         * An int field left unset is 0, which is the under-review code.
         */
        private int status;//0 审核中 1 已到账 2 失败

        public String getTitle() {
            return title;
        }

        public String getCash() {
            return cash;
        }

        public String getCreateTime() {
            return createTime;
        }

        public int getStatus() {
            return status;
        }
    }
}
