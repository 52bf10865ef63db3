/*
 * Opens the wheel tab of MainActivity and checks, through Robolectric's WebView shadow, that the
 * wheel page was loaded from the server base with the CHALLENGE_TURN carrier type and the user's
 * token. It then gets a draw result from the server's draw endpoint and hands it to the page's
 * registered AndroidBridge object as a getTurnResult message, as the page would. The test expects
 * an AwardActivity to start with the drawn coins and key, and JavaScript containing
 * refreshTurnTable to be evaluated afterwards.
 */
package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The lucky wheel: its page from the server with the token, the page's result, the refresh */
@RunWith(RobolectricTestRunner.class)
public class PanFragmentTest {

    @Test
    public void turnResultOpensTheAwardAndRefreshesTheWheel() throws Exception {
        // freshDevice returns the base URL. It builds both the expected page URL and the draw
        // request.
        String base = HostTestSupport.freshDevice("pan-" + System.nanoTime());
        AppConfig.fragmentClickFlag = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_rl_pan).performClick();
        // The WebView and its loaded URL appear only after the tab click is handled, so both null
        // checks must pass before the shadow is read.
        waitUntil(() -> activity.findViewById(R.id.blTurntableWebview) != null
                && shadowOf((WebView) activity.findViewById(R.id.blTurntableWebview)).getLastLoadedUrl() != null);
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.blTurntableWebview));
        String token = UserManager.getInstance().getTokenID();
        assertEquals(base + "/zz-api/turn/turn.html?carrierType=CHALLENGE_TURN&token=" + token, shadow.getLastLoadedUrl());

        // 页面抽一次奖，再把结果交给 App
        JsonObject drawn = new JsonParser().parse(HostTestSupport.get(base + "/zz-api/turn/draw?token=" + token)).getAsJsonObject();
        // The bridge is looked up by its JavaScript name and called by reflection, with
        // setAccessible letting the call through even when the bridge class or method is not
        // public.
        Object bridge = shadow.getJavascriptInterface("AndroidBridge");
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);
        send.setAccessible(true);
        // The payload is JSON: coin is inserted as the raw JSON element and key as a quoted
        // string, e.g. {"coin":30,"key":"k1"}. The third argument is empty.
        send.invoke(bridge, "getTurnResult", "{\"coin\":" + drawn.get("coin") + ",\"key\":\"" + drawn.get("key").getAsString() + "\"}", "");

        Intent award = nextStarted();
        assertEquals(AwardActivity.class.getName(), award.getComponent().getClassName());
        assertEquals("CHALLENGE_TURN", award.getStringExtra("main_carrier_type"));
        // The award page must carry exactly the drawn coin count and key, so a value changed on
        // the way fails here.
        assertEquals(drawn.get("coin").getAsInt(), award.getIntExtra("main_cur_coin", -1));
        assertEquals(drawn.get("key").getAsString(), award.getStringExtra("main_extra_id"));
        // The refresh must be evaluated in the page after the award opens. Polling allows it to
        // arrive later.
        waitUntil(() -> shadow.getLastEvaluatedJavascript() != null
                && shadow.getLastEvaluatedJavascript().contains("refreshTurnTable"));
    }
}
