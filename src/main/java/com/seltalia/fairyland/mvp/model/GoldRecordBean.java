/*
 * Carries a coin record: a running total plus a list of entries, each describing one gold or cash
 * change with its value before, the amount and the value after. Most entry fields are read-only;
 * time, day, showDay and rewardType also have setters, so they are the values outside code can
 * change on an existing entry.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

public class GoldRecordBean implements Serializable {

    private int sumCoin;//SumCoin Integer  累计获得金币
    private List<ListBean> list;

    public int getSumCoin() {
        return sumCoin;
    }

    public void setSumCoin(int sumCoin) {
        this.sumCoin = sumCoin;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * Non-static inner class: every entry is tied to an enclosing GoldRecordBean instance, and
     * serializing an entry also serializes that instance.
     */
    public class ListBean implements Serializable {

        private String time;
        private String day;
        private long coin_id;

        private long uid;        //用户id
        private int type;        //奖励类型 金币 / 现金
        private int rewardType;        //0 加钱 1 提现
        private String descript; //描述信息
        private String tid;     //交易id
        private String goldStatus; //状态信息
        private String goldText;   //金币描述
        /**
         * The three coin values are independent fields; this class does not derive newCoin from
         * the other two.
         */
        private int oldCoin; //之前金币
        private int unitCoin; //本次获取金币
        private int newCoin; //现在的金币
        private int detailType; //明细的类型 0 金币 1 现金

        public long getUid() {
            return uid;
        }

        public int getType() {
            return type;
        }

        public String getDescript() {
            return descript;
        }

        public String getTid() {
            return tid;
        }

        public String getGoldStatus() {
            return goldStatus;
        }

        public String getGoldText() {
            return goldText;
        }

        public int getOldCoin() {
            return oldCoin;
        }

        public int getUnitCoin() {
            return unitCoin;
        }

        public int getNewCoin() {
            return newCoin;
        }

        public int getDetailType() {
            return detailType;
        }

        public long getCoin_id() {
            return coin_id;
        }

        public long getCreateTime() {
            return createTime;
        }

        private long createTime; //创建时间

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }

        /**
         * showDay starts false and changes only through setShowDay; it is separate from day, so an
         * entry can carry a day string without showing it.
         */
        private boolean showDay;

        public boolean isShowDay() {
            return showDay;
        }

        public void setShowDay(boolean showDay) {
            this.showDay = showDay;
        }

        public int getRewardType() {
            return rewardType;
        }

        public void setRewardType(int rewardType) {
            this.rewardType = rewardType;
        }
    }

}
