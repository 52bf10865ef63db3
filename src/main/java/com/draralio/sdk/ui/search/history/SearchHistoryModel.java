/*
 * Keeps the search-history list in memory and stores it as JSON in Preference under
 * PREF_HISTORY_JSON. initData reads the stored JSON once and recordHistory appends keywords.
 * saveHistoryToLocal writes the list back, and clearAllHistory empties both copies. Loads, appends
 * and clears report either the list or noData to the presenter.
 */
package com.draralio.sdk.ui.search.history;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.common.util.Item;
import com.draralio.sdk.common.util.Preference;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryModel extends YLModel<SearchHistoryPresenter> {

    private List<HistoryEntity> mDataList = new ArrayList<>();

    public void initData() {
        String historyJson = Preference.instance().getString(Item.PREF_HISTORY_JSON);
        // An empty or missing string, or JSON that parses to nothing, shows the empty state.
        if (TextUtils.isEmpty(historyJson)) {
            presenter.noData();
        } else {
            List<HistoryEntity> list = getLocalHistory(historyJson);
            if (list != null && !list.isEmpty()) {
                mDataList.addAll(list);
                presenter.onDataLoaded(mDataList);
            } else {
                presenter.noData();
            }
        }
    }

    private List<HistoryEntity> getLocalHistory(String historyJson) {
        List<HistoryEntity> list = null;
        // Malformed JSON is caught and yields null, which initData treats as no history.
        try {
            list = new Gson().fromJson(historyJson,
                    new TypeToken<List<HistoryEntity>>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void recordHistory(String keyword) {
        if (mDataList != null) {
            for (HistoryEntity e : mDataList) {
                // A keyword that is already present returns early, so nothing is added and the
                // presenter is not notified.
                if (TextUtils.equals(keyword, e.getHistory())) {
                    return;
                }
            }
            // New keywords go to the end; storage is updated only when saveHistoryToLocal runs.
            mDataList.add(new HistoryEntity(keyword));
        }
        presenter.onDataLoaded(mDataList);
    }

    public void saveHistoryToLocal() {
        if (mDataList != null) {
            String s = new Gson().toJson(mDataList);
            Preference.instance().putString(Item.PREF_HISTORY_JSON, s);
        }
    }

    public void clearAllHistory() {
        if (mDataList != null) {
            mDataList.clear();
        }
        Preference.instance().putString(Item.PREF_HISTORY_JSON, "");
        presenter.noData();
    }
}
