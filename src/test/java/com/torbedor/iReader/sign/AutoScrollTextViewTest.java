/*
 * Checks AutoScrollTextView by measuring it and toggling its visibility directly, without a layout
 * pass. One test compares getDisplayText() at a narrow and a wide exact width; the other hides and
 * shows a view marked as mid-slide and looks for a pending MSG_SCROLL message on its handler.
 * NATIVE graphics mode gives real text measurement, which the truncation depends on.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** 签到提示的滚动文字: 按控件宽度截断, 定时滚到下一条 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoScrollTextViewTest {

    /**
     * An exact width and an unspecified height, so only the width limits the text.
     */
    private static void measure(View view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void widerWidthShowsTheFullTextAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollTextView view = new AutoScrollTextView(activity);
        String text = "连续签到七天可以领取额外的金币奖励";
        view.setTexts(Arrays.asList(text));

        measure(view, 120);
        // At 120 pixels the sentence does not fit, so the shown text differs from it.
        assertNotEquals(text, view.getDisplayText());
        // 例如转屏后变宽
        measure(view, 2000);
        assertEquals(text, view.getDisplayText());
    }

    @Test
    public void hiddenMidSlideKeepsScrollingWhenShownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollTextView view = new AutoScrollTextView(activity);
        activity.setContentView(view);
        view.setTexts(Arrays.asList("第一条", "第二条"));
        // Sets the flag directly to reproduce the state where a slide is under way.
        view.animating = true; // 正在滑动时被隐藏

        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        // A pending MSG_SCROLL shows the scroll schedule is running again after the view became
        // visible.
        assertTrue(view.handler.hasMessages(AutoScrollTextView.MSG_SCROLL));
    }
}
