package com.seltalia.fairyland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.AdsBackend;
import backend.StandInServer;

import com.google.gson.Gson;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.MainActivity;
import com.seltalia.fairyland.utils.PreferencesService;
import com.seltalia.library.utils.nodoubleclick.AntiShake;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.android.controller.ActivityController;

/** What the host-app tests share: the stand-in server, a fresh device, waiting, reading screens */
public final class HostTestSupport {

    private HostTestSupport() {
    }

    /**
     * Starts the stand-in server and makes this (simulated) device a new one: its own ANDROID_ID
     * and no saved user, so the app logs in as a new guest.
     */
    public static String freshDevice(String androidId) throws Exception {
        String base = StandInServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        UserManager.getInstance().userLogout();
        PreferencesService ps = PreferencesService.getInstance(RuntimeEnvironment.getApplication());
        ps.removeByKey("mobile");
        ps.removeByKey("wx_openid");
        // 防重复点击的记录是进程级的，测试之间时钟会回拨：清掉上一个测试的点击
        Field clicks = AntiShake.class.getDeclaredField("LAST_CLICK");
        clicks.setAccessible(true);
        ((Map<?, ?>) clicks.get(null)).clear();
        return base;
    }

    /** A person's pause between two taps (taps of one view within 1 s are dropped) */
    public static void pauseBetweenTaps() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Runs the main looper until the condition holds, at most 20 s */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the next activity the app starts and returns its intent */
    public static Intent nextStarted() {
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits for the app to start this activity, past the others it starts meanwhile (award pages, readers) */
    public static Intent nextStarted(Class<?> activity) {
        Intent found;
        do {
            found = nextStarted();
        } while (found.getComponent() == null || !activity.getName().equals(found.getComponent().getClassName()));
        return found;
    }

    /** Starts the launcher, opens the 视频 tab and waits until the channel feed lists its first page */
    public static ActivityController<MainActivity> openVideoTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_rl_channel).performClick();
        // 第一页到来之前, 位置 0 是"加载中"的底栏
        waitUntil(() -> feedRow(main.get(), 0) != null
                && feedRow(main.get(), 0).findViewById(com.draralio.sdk.ui.R.id.layout_cp_header) != null);
        return main;
    }

    /** The row at position of the shown channel feed, when it is on screen (a tall screen shows the first page) */
    public static View feedRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(com.draralio.sdk.ui.R.id.rv_video);
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Puts an own ad (YLAdEntity JSON) into the stand-in ad server for the ad slot */
    public static void ownAd(String slot, String json) {
        AdsBackend.OWN_ADS.computeIfAbsent(slot, k -> new ArrayList<>()).add(new Gson().fromJson(json, Map.class));
    }

    /** Texts of the shown TextViews that lie at least partly on screen, in view-tree order */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** 模拟器里没有短信服务: 放一个只回答用哪张卡发短信的 */
    @SuppressWarnings("unchecked")
    public static void smsService() throws Exception {
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        Binder binder = new Binder();
        IInterface service = (IInterface) Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms},
                (proxy, m, args) -> m.getName().equals("asBinder") ? binder : m.getReturnType() == int.class ? 1
                        : m.getReturnType() == boolean.class ? (Object) false : null);
        binder.attachInterface(service, iSms.getName());
        ShadowServiceManager.addBinderService("isms", (Class<IInterface>) iSms, service);
    }

    /** A GET as a web page would make it (the stand-in's H5 pages) */
    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
