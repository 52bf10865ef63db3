/*
 * Holds a list of game entries, each with display texts and coin figures; nothing here computes a
 * value, and entries are only read back through getters.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

public class GameBean implements Serializable {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * Non-static inner class, so each entry keeps a reference to an enclosing GameBean, and Java
     * serialization writes that GameBean along with the entry.
     */
    public class ListBean implements Serializable {

        private String title;//Title String  游戏标题
        private String img;//Img String  游戏图标
        private String coinText;//CoinText String  "500停留40秒" 奖励金币和奖励内容
        private String sellText;//SellText String  "售价298元" 商品价格和名称
        private int id;//Id Integer  游戏编号
        private int needCoin;//NeedCoin Integer  需要金币
        private int sumCoin;//SumCoin Integer   奖励金币总和

        public int getId() {
            return id;
        }

        public int getNeedCoin() {
            return needCoin;
        }

        public int getSumCoin() {
            return sumCoin;
        }

        public String getTitle() {
            return title;
        }

        public String getImg() {
            return img;
        }

        public String getCoinText() {
            return coinText;
        }

        public String getSellText() {
            return sellText;
        }
    }
}
