/*
 * Small Toast subclass with a factory that sets a custom view.
 */
package toast;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 可换内容视图的 Toast: makeText 给出带一个 TextView 的实例, 调用方可再 setView 换成自己的布局后反复 show。
 */
public class Toast2 extends Toast {

    public Toast2(Context context) {
        super(context);
    }

    /**
     * The TextView gets no styling beyond the text, so it shows with default TextView looks rather
     * than the system toast layout.
     */
    public static Toast2 makeText(Context context, CharSequence text, int duration) {
        Toast2 toast = new Toast2(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        toast.setView(textView);
        toast.setDuration(duration);
        return toast;
    }
}
