/*
 * Builds BaseDialog inside an Activity set up by Robolectric. It checks what setCustomView does to
 * an earlier view, and what the four-argument constructor does with its theme and its cancel
 * listener.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 底部对话框: 内容可换多次; 四参构造用所给主题, 取消时调所给的取消监听 */
@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    @Test
    public void aSecondCustomViewReplacesTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseDialog dialog = new BaseDialog(activity, R.style.DialogYesDimEnabled);
        TextView first = new TextView(activity);
        dialog.setCustomView(first);
        TextView second = new TextView(activity);
        dialog.setCustomView(second);
        // The second view hangs under contentLayout while the first has no parent, so
        // setCustomView removes earlier content instead of stacking it.
        assertSame(dialog.contentLayout, second.getParent());
        assertEquals(null, first.getParent());
    }

    @Test
    public void fourArgumentDialogUsesItsThemeAndCancelListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DialogInterface> cancelled = new ArrayList<>();
        // The arguments are the context, cancelable true, the cancel listener and the theme;
        // cancelled::add records each DialogInterface handed to onCancel.
        BaseDialog dialog = new BaseDialog(activity, true, cancelled::add, R.style.DialogYesDimEnabled);
        // DialogYesDimEnabled gives the window a transparent background
        TypedValue background = new TypedValue();
        // Resolving windowBackground from the dialog's own context checks that the theme argument
        // reached the dialog.
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(android.R.color.transparent, background.resourceId);
        dialog.show();
        dialog.cancel();
        // Dialog.cancel delivers the cancel through a message, so the listener runs only once the
        // main looper is idled; exactly one call is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());
    }
}
