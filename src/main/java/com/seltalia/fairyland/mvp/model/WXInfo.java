/*
 * A plain mutable profile bean in which each of the eight fields has one matching getter and
 * setter, with no validation or conversion. Because it is Serializable, a whole profile can be
 * written to a Bundle or stream as one object.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * 微信授权返回的用户资料
 */
public class WXInfo implements Serializable {

    private String unionid;
    private String openid;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private String nickname;
    /**
     * sex is a primitive int, so an unset profile reads 0 here rather than null as the String
     * fields do.
     */
    private int sex;

    public String getUnionid() { return unionid; }
    public void setUnionid(String unionid) { this.unionid = unionid; }
    public String getOpenid() { return openid; }
    public void setOpenid(String openid) { this.openid = openid; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getHeadimgurl() { return headimgurl; }
    public void setHeadimgurl(String headimgurl) { this.headimgurl = headimgurl; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
}
