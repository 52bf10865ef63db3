/*
 * Passes search requests to the model and results to the fragment. When a suggestion is chosen, it
 * hands the title to the host search activity, which runs the search and records it in history.
 */
package com.draralio.sdk.ui.search.keyword;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.ui.search.YlSearchActivity;

import java.util.List;

public class KeywordPresenter extends YLPresenter<KeywordFragment, KeywordModel> {

    public void searchByKeyword(String keyword) {
        model.searchByKeyword(keyword);
    }

    public void onSearchResultAvailable(List<SearchEntity> entities) {
        KeywordFragment fragment = ui.get();
        if (fragment != null) {
            fragment.notifyDataChanged(entities);
        }
    }

    public void doSearch(SearchEntity data) {
        if (data == null || ui.get() == null)
            return;

        // Only a YlSearchActivity host is acted on; with any other host the choice is ignored.
        if (ui.get().getActivity() instanceof YlSearchActivity) {
            YlSearchActivity activity = (YlSearchActivity) ui.get().getActivity();
            activity.onSearch(data.getTitle());
            activity.recordHistory(data.getTitle());
        }
    }

}
