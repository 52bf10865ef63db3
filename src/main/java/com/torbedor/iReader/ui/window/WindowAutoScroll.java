/*
 * Shows the auto-scroll control panel, with decrease and increase speed buttons, a run-state
 * control and a page-type text. The current speed lives in scrollSpeed, and onAjust keeps it
 * between minSpeed and maxSpeed and refreshes the label. A tap moves the speed by one and
 * schedules a change notice unless the value hit a bound. A long press repeats the step every
 * 100ms while pressed, then sends one notice. Notices go through speedHandler to
 * ListenerAutoScroll.changeSpeed. init and setAutoScrollListener must run before build, which
 * shows scrollSpeed and attaches autoScrollListener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;

/**
 * 自动滚屏。
 */
public class WindowAutoScroll extends WindowBase {
    public static final int SCROLL_MAX_SPPEED = 100;
    public static final int SCROLL_MIN_SPPEED = 1;
    public View.OnClickListener autoScrollListener; // 自动滚动 翻页类型监听
    public TextView pageTypeText; // 滚动翻页
    public TextView scrollSizeText; // 滚屏速度显示控件
    public View decelerateView; // 减速控件
    public View accelerateView; // 加速控件
    public View runScrollStateView; // 滚屏状态转换控件
    public ListenerAutoScroll listenerAutoScroll; // 滚屏监听

    public int maxSpeed; // 滚屏最大速度
    public int minSpeed; // 滚屏最小速度
    public int scrollSpeed; // 当前滚屏速度

    /**
     * The message code that speedHandler turns into a changeSpeed call.
     */
    public static final int MSG_CHANGE_SPEED = 2;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == runScrollStateView) {
                if (listenerAutoScroll != null)
                    listenerAutoScroll.changeScrollStatus(true);
            } else if (v == decelerateView) { // 减速
                // onAjust returns true when the speed was clamped, and then nothing is posted. For
                // example, at max 100 an increase gives 101, which is clamped back to 100 with no
                // notice.
                boolean isMaxOrMin = onAjust(-1);
                if (!isMaxOrMin) postScrollSpeed(false);
            } else if (v == accelerateView) { // 加速
                boolean isMaxOrMin = onAjust(1);
                if (!isMaxOrMin) postScrollSpeed(true);
            }
        }
    };

    public WindowAutoScroll(Context context) {
        super(context);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 初始化 调节 滚屏的速度
     *
     * @param scrollMaxSpeed 滚屏最大速度
     * @param scrollMinSpeed 滚屏最小速度
     * @param scrollSpeed    当前滚屏速度
     */
    public void init(int scrollMaxSpeed, int scrollMinSpeed, int scrollSpeed) {
        maxSpeed = scrollMaxSpeed;
        minSpeed = scrollMinSpeed;
        this.scrollSpeed = scrollSpeed;
    }

    @Override
    public void build(int lastPersition) {
        super.build(lastPersition);
        enableAnimation();

        ViewGroup vGroup = (ViewGroup) mInflater.inflate(
                R.layout.pop_auto_scroll, null);
        // Takes the left and right padding from entries 0 and 2 of the screen padding array,
        // leaving top and bottom at zero.
        vGroup.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
        decelerateView = vGroup.findViewById(R.id.tv_decelerate);
        accelerateView = vGroup.findViewById(R.id.tv_accelerate);
        decelerateView.setOnClickListener(clickListener);
        accelerateView.setOnClickListener(clickListener);
        decelerateView.setOnLongClickListener(longClickListener);
        accelerateView.setOnLongClickListener(longClickListener);

        runScrollStateView = vGroup.findViewById(R.id.run_scroll_state);
        runScrollStateView.setOnClickListener(clickListener);
        scrollSizeText = vGroup.findViewById(R.id.run_scroll_size);
        scrollSizeText.setText(APP.getString(R.string.tip_scroll_speed) + " " + scrollSpeed);
        pageTypeText = vGroup.findViewById(R.id.menu_auto_scroll_page_type_id);
        pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
        // autoScrollListener is read here, so a later setAutoScrollListener call does not reach
        // this text.
        pageTypeText.setOnClickListener(autoScrollListener);
        addButtom(vGroup);
    }

    /**
     * Adds the step, then clamps to the range and reports whether it did. With min 1 and speed 1,
     * a step of -1 gives 0, which is raised to 1, and the method returns true.
     */
    public boolean onAjust(int speed) {
        boolean endAjust = false;
        scrollSpeed = scrollSpeed + speed;
        if (scrollSpeed > maxSpeed) {
            endAjust = true;
            scrollSpeed = maxSpeed;
        } else if (scrollSpeed < minSpeed) {
            endAjust = true;
            scrollSpeed = minSpeed;
        }
        scrollSizeText.setText(APP.getString(R.string.tip_scroll_speed) + " " + scrollSpeed);
        return endAjust;
    }

    /**
     * Type 1 selects page_type1 text and 0 selects page_type2. Other values leave the text
     * unchanged.
     */
    public void setAotoScrollText(int type) {
        if (type == 1) {
            pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
        } else if (type == 0) {
            pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type2)));
        }
    }

    public void setAutoScrollListener(View.OnClickListener autoScrollListener) {
        this.autoScrollListener = autoScrollListener;
    }


    public void setListenerAutoScroll(ListenerAutoScroll listenerAutoScroll) {
        this.listenerAutoScroll = listenerAutoScroll;
    }

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == decelerateView) {
                handleSpeedPress(v, -1);
            } else if (v == accelerateView) {
                handleSpeedPress(v, 1);
            }
            // Returning true consumes the long press, so the click listener does not also fire on
            // release.
            return true;
        }
    };

    public Handler speedHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // arg1 carries the direction, 1 for faster and -1 for slower, beside the current
            // speed.
            switch (msg.what) {
                case MSG_CHANGE_SPEED:
                    if (listenerAutoScroll != null) {
                        listenerAutoScroll.changeSpeed(scrollSpeed, msg.arg1);
                    }
                    break;
            }
        }
    };

    // 按住时每100ms调节一次，松开后通知速度变化
    private void handleSpeedPress(final View t, final int u) {
        onAjust(u);

        if (t.isPressed()) {
            speedHandler.postDelayed(new Runnable() {
                public void run() {
                    handleSpeedPress(t, u);
                }
            }, 100);
        } else {
            postScrollSpeed(u > 0);
        }
    }

    /**
     * Sends the notice 100ms later, and the handler reads scrollSpeed only when the message
     * arrives.
     */
    private void postScrollSpeed(boolean accelerate) {
        Message msg = speedHandler.obtainMessage();
        msg.what = MSG_CHANGE_SPEED;
        msg.arg1 = accelerate ? 1 : -1;
        speedHandler.sendMessageDelayed(msg, 100);
    }
}
