package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * Description: 用户对象
 */
public class UserBean implements Serializable {

    /**
     * May be null. UserManager then keeps the previously saved token.
     */
    private String token;
    private ConsumerBean consumer;

    public String getToken() {
        return token;
    }

    public ConsumerBean getConsumer() {
        return consumer;
    }

    /**
     * surplus is saved as two-decimal text, and pk_id is saved as its decimal string. real_name
     * and gameInfo are not copied by UserManager.saveUserInfo.
     */
    public class ConsumerBean implements Serializable {//Consumer类     O 用户信息

        private String head;//Head String  O 头像
        private String nickname;//Nickname String  O 昵称
        private long pk_id;//Pk_Id Int64 C 用户编号
        private String openid;//Openid String C 微信编号
        private String alipay_account;//alipay_account    String  C 支付宝
        private String real_name;//real_name    String  C 真实姓名
        private String mobile;//Mobile String C 手机
        private boolean firstSignInApp;//FirstSignInApp Boolean C 是否第一次登陆APP
        private int coin;//coin int C 用户积分
        private double surplus;//surplus float64C 用户余额
        private String idcode;//idcode string C 用户推荐码
        private String gameInfo;//gameInfo  string  游戏信息

        public String getHead() {
            return head;
        }

        public String getOpenid() {
            return openid;
        }

        /**
         * The getter is named getNickName, while the field is nickname.
         */
        public String getNickName() {
            return nickname;
        }

        public String getMobile() {
            return mobile;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getAlipay_account() {
            return alipay_account;
        }

        public String getIdcode() {
            return idcode;
        }

        public double getSurplus() {
            return surplus;
        }

        public int getCoin() {
            return coin;
        }

        public long getPk_id() {
            return pk_id;
        }

        public boolean isFirstSignInApp() {
            return firstSignInApp;
        }

        public String getGameInfo() {
            return gameInfo;
        }
    }
}
