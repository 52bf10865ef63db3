/*
 * Provides a newer brightness panel shown as its own bottom window: a stepped seek bar, a switch
 * for following system brightness, and optional theme coloring. init stores the range, starting
 * value, step, switch state and whether theming applies. build then inflates the layout, wires the
 * seek bar and switch from those values, and calls setTheme. Slider changes go to ListenerBright
 * and uncheck the system switch. Switch changes update enableSysBright, notify the listener and
 * report an event.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import listener.OnCheckListener;

import theme.ColorUtils;

public class WindowReadBrightNew extends WindowBase {
    public int mMaxValue;
    public int mStep = 1;
    public int mCurProgress = -1;
    public int mMinValue;
    public boolean enableSysBright;
    public Line_SeekBar seekBar;
    public Line_SwitchCompat sysLightSwitch;
    public ListenerBright listenerBright;
    public View lineFirstView;
    public ViewGroup menuView;
    public boolean themeEnabled;

    public WindowReadBrightNew(Context context) {
        super(context);
    }

    public WindowReadBrightNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadBrightNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int layer) {
        super.build(layer);
        enableAnimation();
        menuView = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright_new, null);
        buildView(menuView);
        addButtom(menuView);
        setTheme();
        Util.setContentDesc(seekBar.getLeftButton(), "reduce_lightness_button");
        Util.setContentDesc(seekBar.getRightButton(), "enhance_lightness_button");
    }

    public void buildView(ViewGroup bright) {
        seekBar = bright.findViewById(R.id.read_bright_adjust_group_id);
        lineFirstView = bright.findViewById(R.id.linefirst);
        sysLightSwitch = bright.findViewById(R.id.read_bright_syslight);
        Aliquot aliquotLeft = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
        Aliquot aliquotRight = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
        // The small-icon button steps down and the large-icon button steps up by the same amount.
        // For example, step 2 gives -2 and +2.
        aliquotLeft.mAliquotValue = -mStep;
        aliquotRight.mAliquotValue = mStep;
        seekBar.build(mMaxValue, mMinValue, mCurProgress, aliquotLeft, aliquotRight, false);
        seekBar.setListenerSeek(seekListener);

        //设置系统开关
        sysLightSwitch.setTitleText(APP.getString(R.string.setting_read_bright));
        // The switch starts from the state passed to init.
        sysLightSwitch.setChecked2(enableSysBright);
        sysLightSwitch.setListener(sysSwitchListener);
    }

    /**
     * Only stores values. build reads them, so this must be called first; a later call changes
     * neither the bar nor the theme already applied.
     */
    public void init(int maxValue, int minValue, int currProgress, int step,
                        boolean enableSysBright, boolean themeEnabled) {
        mMaxValue = maxValue;
        mCurProgress = currProgress;
        mStep = step;
        mMinValue = minValue;
        this.enableSysBright = enableSysBright;
        this.themeEnabled = themeEnabled;
    }

    public void setListenerBright(ListenerBright listener) {
        listenerBright = listener;
    }

    public OnCheckListener sysSwitchListener = new OnCheckListener() {
        @Override
        public void onCheck(View v, boolean enable) {
            // Only the switch built in buildView is handled. listenerBright must be set before the
            // user toggles it, because it is called directly.
            if (v == sysLightSwitch) {
                enableSysBright = enable;
                listenerBright.onSwitchSys(enableSysBright);
                // Sends the new state to BEvent under the key tg, as "1" or "0".
                ArrayMap<String, String> arr = new ArrayMap<String, String>();
                arr.put("tg", enableSysBright ? "1" : "0");
                BEvent.event("bkmu0703", arr);
            }
        }
    };

    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void adjust(View view, int curScale, int totalScale) {
            // Repeated reports of the same value are ignored. For example, progress 40 reported
            // twice notifies the listener once.
            if (mCurProgress != curScale) {
                mCurProgress = curScale;
                if (listenerBright != null) {
                    listenerBright.onChangeBright(mCurProgress);
                }
                // A real slider change unchecks the system switch whenever it is checked.
                if (sysLightSwitch.isChecked2()) {
                    sysLightSwitch.setChecked2(false);
                }
            }
        }

        @Override
        public void onSeek(View view, int curScale, int totalScale) {
        }
    };

    /**
     * Needs the views from buildView, which is why build calls it last. Theme colors apply only
     * when ColorUtils.themeColor is non-zero and init enabled theming. Otherwise the fixed menu
     * background, the default button drawables, and fixed divider and title colors are restored.
     */
    public void setTheme() {
        if (ColorUtils.themeColor != 0 && themeEnabled) {
            ColorUtils.applyTheme(menuView);
            ColorUtils.applyThemeAlpha(lineFirstView, 0.1f);
            ColorUtils.applyThemeDrawable(seekBar.getLeftButton().getBackground());
            ColorUtils.applyThemeDrawable(seekBar.getRightButton().getBackground());
            sysLightSwitch.setTitleTextColor(ColorUtils.themeColor);
        } else {
            menuView.setBackgroundColor(getResources().getColor(R.color.read_menu_bg));
            seekBar.getLeftButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_small));
            seekBar.getRightButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_large));
            lineFirstView.setBackgroundColor(0x26FFFFFF);
            sysLightSwitch.setTitleTextColor(getResources().getColor(R.color.color_b2ffffff));
        }
    }
}
