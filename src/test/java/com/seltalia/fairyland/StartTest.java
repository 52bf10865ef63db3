package com.seltalia.fairyland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInServer;

import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README "Start"): the stand-in server, then MintsApplication and the launcher
 * MainActivity as a person meets them. First launch: the home screen and the permission dialog,
 * while the app logs in as a guest; the person agrees, leaves, and opens the app again: the home
 * list now comes from the server. Prints the visible texts of each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheHomeListFromTheServer() throws Exception {
        // The returned base address is printed for reading the output.
        String base = StandInServer.start();
        System.out.println("stand-in server: " + base);
        // 这台(模拟的)设备的 ANDROID_ID，游客登录用它认人
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2c9a61d3e0b7a4");

        // Reset to 0 so the wait below only passes once this launch writes the value.
        AppConfig.csjVedioAdCount = 0; // 由首页拿到的视频规则写入
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // A positive value shows the home response has been applied, so the guest login and home
        // data can be read.
        waitUntil(() -> AppConfig.csjVedioAdCount > 0);
        String userId = UserManager.getInstance().getUserID();
        assertFalse("guest login saved a user", TextUtils.isEmpty(userId));
        List<String> firstTexts = visibleTexts(first.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog texts are read only while the latest dialog is showing; otherwise an empty list
        // is printed.
        List<String> dialogTexts = dialog != null && dialog.isShowing() ? visibleTexts(dialog.getWindow().getDecorView()) : new ArrayList<>();
        // Output is printed before the assertions, so it is available even when one fails.
        print("first launch (guest user " + userId + ")", firstTexts);
        print("dialog", dialogTexts);
        assertTrue(firstTexts.contains("王者荣耀"));
        assertTrue("the permission dialog asks first", dialog != null && dialog.isShowing());

        // 同意授权，退到后台，再次打开
        dialog.findViewById(R.id.btn_dialogper_next).performClick();
        // Pausing and stopping the first activity models the person leaving the app.
        first.pause().stop();
        // A condition that is already true runs just one 50 ms idle step, flushing work posted by
        // the tap and the stop.
        waitUntil(() -> true);

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait is for an item from the server's list, since the first screen need not show it.
        waitUntil(() -> visibleTexts(second.get()).contains("王者荣耀福利1"));
        List<String> texts = visibleTexts(second.get());
        print("second launch", texts);
        // The same id shows the second launch reused the saved guest instead of logging in again.
        assertEquals(userId, UserManager.getInstance().getUserID());
        assertTrue(texts.contains("售价98元"));
        // The latest dialog is no longer showing, so the permission question is not asked again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void print(String title, List<String> texts) {
        System.out.println("== " + title + ": " + texts.size() + " texts");
        for (String t : texts) {
            System.out.println("   " + t);
        }
    }

    /** Runs the main looper (and the frames it schedules) until the condition holds, at most 20 s */
    private static void waitUntil(BooleanSupplier condition) {
        // The 20 s limit is real time, while each round advances the main looper clock by 50 ms
        // and then sleeps 20 ms.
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
        throw new AssertionError("timed out waiting for the screen");
    }

    private static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** Texts of the shown TextViews that lie at least partly on screen, in view-tree order */
    private static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // getGlobalVisibleRect returns false for a view entirely off screen, so rows outside the
        // window are left out.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (!TextUtils.isEmpty(text)) {
                out.add(text.toString().trim());
            }
        }
        // Children are visited only for views that passed the check above, so hidden subtrees are
        // skipped whole.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
