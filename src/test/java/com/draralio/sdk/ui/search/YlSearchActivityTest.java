/*
 * Robolectric test for YlSearchActivity. Typing a keyword fills rv_keyword with suggestions.
 * Tapping search fills rv_result from the server and saves the keyword in the PREF_HISTORY_JSON
 * preference. With empty input, the search tap leaves the history list showing. A second activity
 * built later reads that same preference and shows the saved keyword in rv_history. texts lays a
 * list out and reads one TextView from each row; idle and waitUntil pump the main looper.
 */
package com.draralio.sdk.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;

import com.draralio.sdk.common.util.Item;
import com.draralio.sdk.common.util.Preference;
import com.draralio.sdk.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 搜索: 输入时给联想词, 点搜索从服务器取小视频结果并记入历史; 再次打开时历史还在 */
@RunWith(RobolectricTestRunner.class)
public class YlSearchActivityTest {

    @Test
    public void searchShowsServerResultsAndKeepsTheHistory() throws Exception {
        StandInServer.start();
        // Clears saved history first, so the final check sees only this test's keyword.
        Preference.instance().putString(Item.PREF_HISTORY_JSON, "");
        YlSearchActivity activity = Robolectric.buildActivity(YlSearchActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.et_search);

        input.setText("猫咪");
        // Suggestions load after the text changes, so the looper is idled before the list is read.
        idle();
        List<String> suggestions = texts(activity.findViewById(R.id.rv_keyword), R.id.text_title);
        // Exactly five suggestions come back, each starting with the typed keyword.
        assertEquals(5, suggestions.size());
        for (String s : suggestions) {
            assertTrue(s, s.startsWith("猫咪"));
        }

        activity.findViewById(R.id.tv_search).performClick();
        RecyclerView results = activity.findViewById(R.id.rv_result);
        // Results come from the server in the background; the test waits for at least three rows.
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 3);
        // 小视频里标题含"猫咪"的, 新的在前
        assertEquals(Arrays.asList("猫咪睡觉", "雪地猫咪", "猫咪跳舞"), texts(results, R.id.title));
        // The history is stored as one JSON string, so a substring check is enough to find the
        // keyword.
        assertTrue(Preference.instance().getString(Item.PREF_HISTORY_JSON).contains("猫咪"));

        // 空输入不搜索
        input.setText("");
        idle();
        activity.findViewById(R.id.tv_search).performClick();
        idle();
        // A search tap with empty input leaves the history list visible.
        assertTrue(activity.findViewById(R.id.rv_history).isShown());

        // A new activity instance reads its history only from Preference, so this shows that the
        // keyword was saved.
        ActivityController<YlSearchActivity> again = Robolectric.buildActivity(YlSearchActivity.class).setup();
        idle();
        assertEquals(Arrays.asList("猫咪"), texts(again.get().findViewById(R.id.rv_history), R.id.text_history));
    }

    /**
     * Lays the list out at an exact 1080×4000 and collects the text of textId from each row. Rows
     * that have no holder or no such view are skipped, so the result can be shorter than the item
     * count.
     */
    private static List<String> texts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            TextView t = h == null ? null : h.itemView.findViewById(textId);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /**
     * Ten passes of idling and 20 ms sleeps, about 200 ms, so work posted to the main looper can
     * finish.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls every 20 ms and idles the main looper on each pass; it throws AssertionError after 10
     * s.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
