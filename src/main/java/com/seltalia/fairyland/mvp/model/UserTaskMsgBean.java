/*
 * Groups a user's offline data, video rules, coin message and IP into one object; getOfflineBean
 * returns the offline field, and all four values are read-only here.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * Description:用户收集信息
 */
public class UserTaskMsgBean implements Serializable {
    private OfflineBean offline;//离线信息

    private String ip;//IP String O
    private VedioRulesBean vedioRules;//视频规则
    private UserMsgBean userMsg;



    public OfflineBean getOfflineBean() {
        return offline;
    }

    public UserMsgBean getUserMsg() {
        return userMsg;
    }

    public VedioRulesBean getVedioRules() {
        return vedioRules;
    }

    public String getIp() {
        return ip;
    }
}
