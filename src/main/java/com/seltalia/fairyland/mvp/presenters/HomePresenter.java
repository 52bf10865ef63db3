/*
 * Each method builds a request map, sends it through the base toSubscribe, and turns the reply
 * into a HomeView call. getAconfigList reports failure to the view both on an error and on a reply
 * without a list, so the page handles the two cases the same way. userLogin chains a visitor login
 * into getHallBaseMsg. comSaveTerminalInfo writes its preference flag only after the device report
 * succeeds.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.google.gson.JsonObject;
import com.seltalia.fairyland.mvp.model.GameBean;
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean;
import com.seltalia.fairyland.mvp.views.HomeView;

import net.grandcentrix.tray.AppPreferences;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 首页：游戏福利列表、领取状态、用户规则和设备信息上报
 */
public class HomePresenter extends BasePresenter<HomeView> {

    public static final int PAGE_SIZE = 15;

    public void getAconfigList(int type, int page) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("type", type);
        vo.put("page", page);
        // pageSize is fixed at PAGE_SIZE, which is 15, for every page requested.
        vo.put("pageSize", PAGE_SIZE);
        toSubscribe(loanService.getAconfigList(vo), new Callback<GameBean>() {
            @Override
            public void onSuccess(GameBean data) {
                if (data == null || data.getList() == null) {
                    view.getAconfigListFail();
                } else {
                    view.getAconfigListSuc(data);
                }
            }

            @Override
            public void onFail(String message) {
                // super.onFail shows the message first, and getAconfigListFail then treats the
                // error exactly like an empty reply.
                super.onFail(message);
                view.getAconfigListFail();
            }
        });
    }

    public void getAconfigStatus(int id) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("id", id);
        toSubscribe(loanService.getAconfigStatus(vo), new Callback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                if (data == null) {
                    return;
                }
                // A missing status or coin becomes 0, so an empty object reads as status 0, which
                // HomeView documents as the daily-limit case.
                int status = data.has("status") ? data.get("status").getAsInt() : 0;
                int coin = data.has("coin") ? data.get("coin").getAsInt() : 0;
                // A missing or null url becomes an empty string, so the view is never passed null.
                String url = data.has("url") && !data.get("url").isJsonNull() ? data.get("url").getAsString() : "";
                view.getAconfigStatusSuc(status, coin, url);
            }
        });
    }

    public void getHallBaseMsg() {
        toSubscribe(loanService.getHallBaseMsg(), new Callback<UserTaskMsgBean>() {
            @Override
            public void onSuccess(UserTaskMsgBean data) {
                if (data != null && data.getVedioRules() != null) {
                    view.getHallBaseMsgSuc(data);
                }
            }
        });
    }

    /**
     * 游客登录成功后拉取用户规则
     */
    public void userLogin() {
        // getHallBaseMsg runs only after the visitor login request has succeeded.
        visitorLogin(this::getHallBaseMsg);
    }

    /**
     * 上报一次设备信息，成功后记下 first_device_flag
     */
    public void comSaveTerminalInfo(final AppPreferences ps) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("brand", Build.BRAND);
        vo.put("model", Build.MODEL);
        vo.put("osVersion", Build.VERSION.RELEASE);
        vo.put("sdkInt", Build.VERSION.SDK_INT);
        toSubscribe(loanService.comSaveTerminalInfo(vo), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                ps.put("first_device_flag", true);
            }

            @Override
            public void onFail(String message) {
                // 不提示，下次进入首页再上报
                Log.w("HomePresenter", "comSaveTerminalInfo: " + message);
            }
        });
    }
}
