package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * continuityDays is an int, although its field note says int64. Values above Integer.MAX_VALUE
 * cannot be held.
 */
public class MorningClockBean implements Serializable {
    //ContinuityDays int64C  连续天数
    private int continuityDays;
    //CanClick bool C 能否签到
    private boolean canClick;
    //ButtonMsg string  C 按钮状态
    private String buttonMsg;
    //TargetList list        C 目标列表
    private List<MorningClockTargetBean> targetList;


    public int getContinuityDays() {
        return continuityDays;
    }

    public boolean isCanClick() {
        return canClick;
    }

    public String getButtonMsg() {
        return buttonMsg;
    }

    /**
     * null when the target list is absent from the input.
     */
    public List<MorningClockTargetBean> getTargetList() {
        return targetList;
    }

    /**
     * Each target pairs a required day count with its coin reward.
     */
    public class MorningClockTargetBean implements Serializable {
        //	NeedDays int64C  需要天数
        private int needDays;
        //Coin int64 C  金币
        private int coin;
        //	ButtonMsg string  C 按钮信息
        private String buttonMsg;

        public int getNeedDays() {
            return needDays;
        }

        public int getCoin() {
            return coin;
        }

        public String getButtonMsg() {
            return buttonMsg;
        }
    }
}
