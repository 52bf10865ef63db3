/*
 * Wraps one past search keyword, set once in the constructor and only read back afterwards.
 */
package com.draralio.sdk.ui.search.history;

/**
 * 一条搜索历史
 */
public class HistoryEntity {
    private String history;

    public HistoryEntity(String history) {
        this.history = history;
    }

    public String getHistory() {
        return history;
    }
}
