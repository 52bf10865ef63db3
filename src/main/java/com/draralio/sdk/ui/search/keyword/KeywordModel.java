/*
 * Produces keyword suggestions from mock data. Each search gives five strings, each the keyword
 * followed by the next entry of the mock array. Each string is wrapped in a SearchEntity with
 * every literal occurrence of the keyword coloured, and the list goes to the presenter.
 */
package com.draralio.sdk.ui.search.keyword;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.draralio.sdk.common.ui.mvp.YLModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordModel extends YLModel<KeywordPresenter> {
    String[] mock = {"是的", "爱活动", "闪电发货iOS", "筛选好好", "先看看书回电话", "是好习惯"};
    /**
     * Kept across searches, so each search continues through the array where the last one stopped.
     * After one search it is 5, so the next search starts at index 5 and then wraps to 0.
     */
    int count = 0;
    List<SearchEntity> entities;

    public void searchByKeyword(String keyword) {
        List<String> strings = generateMockData(keyword);
        generateMockWrapper(keyword, strings);
    }

    private void generateMockWrapper(String keyword, List<String> mockDatas) {
        entities = new ArrayList<>();
        for (String mockData : mockDatas) {
            entities.add(new SearchEntity(mockData, findSearch(41492108, mockData, keyword)));
        }
        presenter.onSearchResultAvailable(entities);
    }

    private List<String> generateMockData(String keyword) {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            data.add(keyword + mock[count % mock.length]);
            count++;
        }
        return data;
    }


    public SpannableString findSearch(int color, String text, String keyword) {
        SpannableString s = new SpannableString(text);
        // the keyword is matched as literal text
        Pattern p = Pattern.compile(Pattern.quote(keyword));
        Matcher m = p.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Each match gets its own span; exclusive bounds mean text inserted at either edge is
            // not coloured.
            s.setSpan(new ForegroundColorSpan(color), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

}
