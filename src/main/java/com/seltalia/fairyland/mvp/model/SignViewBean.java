/*
 * Keeps seven per-day sign-in flags in one array: each setter writes one fixed slot, and getStatus
 * maps days 1 to 7 onto slots 0 to 6.
 */
package com.seltalia.fairyland.mvp.model;

/**
 * 七日签到每天的状态（0 未签 1 已签）
 */
public class SignViewBean {

    private final int[] status = new int[7];

    public void setFirstStatus(int s) { status[0] = s; }
    public void setTwoStatus(int s) { status[1] = s; }
    public void setThreeStatus(int s) { status[2] = s; }
    public void setFourStatus(int s) { status[3] = s; }
    public void setFiveStatus(int s) { status[4] = s; }
    public void setSixStatus(int s) { status[5] = s; }
    public void setSevenStatus(int s) { status[6] = s; }

    /** day 从 1 开始 */
    public int getStatus(int day) {
        // Day 0 or day 8 falls outside the array and throws.
        return status[day - 1];
    }
}
