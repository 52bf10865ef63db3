/*
 * Serializable publisher data. Only the follow flag has a setter, so it can be flipped locally
 * after a follow or unfollow without reloading the publisher.
 */
package com.draralio.sdk.data.entity;

import java.io.Serializable;

/**
 * 视频发布者(CP)。type 1 为 PGC(横版), 其余为 UGC(小视频)。
 */
public class Provider implements Serializable {
    private String id;
    private String name;
    private String avatar;
    private String aword;
    private int type;
    private boolean followd;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    /** 签名 */
    public String getAword() {
        return aword;
    }

    public int getType() {
        return type;
    }

    public boolean isFollowd() {
        return followd;
    }

    public void setFollowd(boolean followd) {
        this.followd = followd;
    }
}
