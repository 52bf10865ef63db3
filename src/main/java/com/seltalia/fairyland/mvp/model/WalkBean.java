package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * Every field is read-only and defaults to 0, false or null when absent.
 */
public class WalkBean implements Serializable {

    // Status                bool   C 是否能显示
    private boolean status;
    // Walk                  int    C 通过步数
    private int walk;
    // MaxWalk               int    C 最大步数
    private int maxWalk;
    // WalkText              string C 步数的文字表示
    private String walkText;
    // BubbleCoin            int C 气泡的金币
    private int bubbleCoin;
    // BubbleCount           int C 气泡的次数
    private int bubbleCount;

    public int getBubbleCoin() {
        return bubbleCoin;
    }

    public int getBubbleCount() {
        return bubbleCount;
    }

    public int getWalk() {
        return walk;
    }

    public int getMaxWalk() {
        return maxWalk;
    }

    /**
     * Returns status, meaning whether to show the view, not the step count in walk.
     */
    public boolean isWalk() {
        return status;
    }

    public String getWalkText() {
        return walkText;
    }
}
