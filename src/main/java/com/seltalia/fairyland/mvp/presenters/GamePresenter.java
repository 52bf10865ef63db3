/*
 * Fetches today's game task totals and passes them to the page as three ints. Also posts game
 * events to a url the caller supplies, and hands each result back tagged with the caller's
 * eventType so that a single view callback can tell which event was confirmed.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.google.gson.JsonObject;
import com.seltalia.fairyland.mvp.views.GameView;

import java.util.Map;

/**
 * 小游戏：今日游戏任务进度，点击/时长/广告事件上报
 */
public class GamePresenter extends BasePresenter<GameView> {

    public void getGameInfo() {
        toSubscribe(loanService.getGameInfo(), new Callback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                if (data == null) {
                    return;
                }
                view.gameInfo(intOf(data, "sumTime"), intOf(data, "sumCoin"), intOf(data, "gameTime"));
            }
        });
    }

    /**
     * 按 url 上报游戏事件，结果连同 eventType 回给页面
     */
    public void gameAdd(String url, final String eventType, Map<String, Object> vo) {
        toSubscribe(loanService.gameAdd(url, vo), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                view.gameAddSuc(eventType, data);
            }
        });
    }

    private static int intOf(JsonObject json, String key) {
        // A missing or JSON-null key yields 0, so a partial reply still reaches gameInfo; for
        // example {"sumTime":5} gives 5, 0, 0.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }
}
