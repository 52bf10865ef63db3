package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * Field names are in upper case. A parser that matches on field names expects exactly these keys.
 */
public class VedioRulesBean implements Serializable {
    //VedioRules  Vedio     视频规则
    private CsjVedioBean CSJ_VEDIO;
    private YlhVedioBean YLH_VEDIO;

    public CsjVedioBean getCSJ_VEDIO() {
        return CSJ_VEDIO;
    }

    public YlhVedioBean getYLH_VEDIO() {
        return YLH_VEDIO;
    }

    /**
     * Here surplus is a remaining count, not money as in ConsumerBean.surplus.
     */
    public class YlhVedioBean implements Serializable{
        //YLHVEDIO  vedio     优量汇视频
        //Rate  int    优量汇转化率
        private int rate;
        //Surplus  int    优量汇次数
        private int surplus;

        public int getSurplus() {
            return surplus;
        }

        public int getRate() {
            return rate;
        }
    }

    public class CsjVedioBean implements Serializable {
//CSJVEDIO  vedio     穿山甲视频
// Rate  int    穿山甲转化率
        private int rate;
//Surplus  int    穿山甲次数
        private int surplus;

        public int getSurplus() {
            return surplus;
        }

        public int getRate() {
            return rate;
        }
    }
}
