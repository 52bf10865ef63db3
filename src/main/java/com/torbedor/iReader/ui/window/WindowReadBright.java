/*
 * Provides a brightness panel with a stepped seek bar and two toggles for following the system
 * brightness, and reports changes to a ListenerBright. It can run as its own bottom window through
 * build, or be embedded into another menu's layout through buildView. init must run before
 * buildView, because the seek bar's range, starting value and step size are read from the fields
 * at that point. mEnableSysBright is the shared toggle state: both click handlers flip it, notify
 * the listener and repaint their own view. setEnableSysBright lets callers change it from outside.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.tools.Util;

public class WindowReadBright extends WindowBase {
    public int mMaxValue;
    /**
     * Amount each step button moves the bar; it stays 1 if init is never called.
     */
    public int mStep = 1;
    /**
     * Holds -1 until init supplies a starting value; afterwards it follows the last value reported
     * by the seek bar.
     */
    public int mCurProgress = -1;
    public int mMinValue;
    public TextView sysSwitchTv;
    public boolean mEnableSysBright;

    public WindowReadBright(Context context) {
        super(context);
    }

    public WindowReadBright(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadBright(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Line_SeekBar seekBar;
    public ImageView readStyleLightIv;
    public TextView readStyleLightTv;
    public ListenerBright listenerBright;
    public LinearLayout readStyleLightLl;
    public View nightEyesLl;

    @Override
    public void build(int layer) {
        super.build(layer);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright, null);
        buildView(view);
        addButtom(view);
        Util.setContentDesc(seekBar.getLeftButton(), "reduce_lightness_button");
        Util.setContentDesc(seekBar.getRightButton(), "enhance_lightness_button");
    }

    public void buildView(ViewGroup bright) {
        nightEyesLl = bright.findViewById(R.id.night_eyes_ll);
        seekBar = bright.findViewById(R.id.read_bright_adjust_group_id);
        readStyleLightLl = bright.findViewById(R.id.read_style_light_ll);
        readStyleLightTv = readStyleLightLl.findViewById(R.id.read_style_light_tv);
        readStyleLightIv = readStyleLightLl.findViewById(R.id.read_style_light_iv);

        Aliquot aliquotLeft = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
        Aliquot aliquotRight = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
        // The small-icon button steps down and the large-icon button steps up by mStep. For
        // example, mStep 5 gives -5 and +5.
        aliquotLeft.mAliquotValue = -mStep;
        aliquotRight.mAliquotValue = mStep;
        // The bar is built from the values init stored, so calling init again later does not
        // change a bar that is already built.
        seekBar.build(mMaxValue, mMinValue, mCurProgress, aliquotLeft, aliquotRight, false);
        seekBar.setListenerSeek(seekListener);

        sysSwitchTv = bright.findViewById(R.id.system_tv);
        // Paints the light-style toggle from the stored state before any click, so it matches the
        // value given to init.
        onChangeSysSwitch(mEnableSysBright);

        readStyleLightLl.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // setListenerBright must have been called before this view is tapped, because the
                // listener is invoked directly.
                mEnableSysBright = !mEnableSysBright;
                listenerBright.onSwitchSys(mEnableSysBright);
                onChangeSysSwitch(mEnableSysBright);
            }
        });

        // Paints the system text toggle from the same stored state, so both toggles start out
        // showing the same value.
        onChangeSysSwitchPDF(mEnableSysBright);
        sysSwitchTv.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                mEnableSysBright = !mEnableSysBright;
                // Sends the new state to BEvent under the key tg, as "1" or "0", before notifying
                // the listener.
                ArrayMap<String, String> arr = new ArrayMap<String, String>();
                arr.put("tg", mEnableSysBright ? "1" : "0");
                BEvent.event("bkmu0703", arr);
                listenerBright.onSwitchSys(mEnableSysBright);
                onChangeSysSwitchPDF(mEnableSysBright);
            }
        });
    }

    /**
     * Only stores values and redraws nothing, so it belongs before build or buildView.
     */
    public void init(int maxValue, int minValue, int currProgress, int step,
                        boolean enableSysBright) {
        mMaxValue = maxValue;
        mCurProgress = currProgress;
        mStep = step;
        mMinValue = minValue;
        mEnableSysBright = enableSysBright;
    }

    public void setListenerBright(ListenerBright listener) {
        listenerBright = listener;
    }

    /**
     * Needs buildView to have run; it swaps the light-style icon and text color for the given
     * state.
     */
    public void onChangeSysSwitch(boolean enable) {
        if (enable) {
            readStyleLightIv.setImageResource(R.drawable.menu_light_icon2);
            readStyleLightTv.setTextColor(Color.parseColor("#e8554d"));
        } else {
            readStyleLightIv.setImageResource(R.drawable.menu_light_icon1);
            readStyleLightTv.setTextColor(Color.parseColor("#666666"));
        }
    }

    /**
     * Sets the system text toggle's selected state, text color and on/off content description
     * together.
     */
    public void onChangeSysSwitchPDF(boolean enable) {
        if (enable) {
            sysSwitchTv.setSelected(true);
            sysSwitchTv.setTextColor(Color.parseColor("#e8554d"));
            Util.setContentDesc(sysSwitchTv, "sys_lightness/on");
        } else {
            sysSwitchTv.setSelected(false);
            sysSwitchTv.setTextColor(Color.parseColor("#999999"));
            Util.setContentDesc(sysSwitchTv, "sys_lightness/off");
        }
    }

    /**
     * Does nothing before buildView, while seekBar is still null.
     */
    public void setSeekProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * Updates the stored state and repaints only the system text toggle; the light-style toggle
     * keeps its old look.
     */
    public void setEnableSysBright(boolean enableSysBright) {
        this.mEnableSysBright = enableSysBright;
        onChangeSysSwitchPDF(mEnableSysBright);
    }

    /**
     * adjust records curScale as the current progress and forwards it to listenerBright when one
     * is set. onSeek is empty, so only adjust callbacks change the brightness.
     */
    public ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void adjust(View view, int curScale, int totalScale) {
            mCurProgress = curScale;
            if (listenerBright != null) {
                listenerBright.onChangeBright(mCurProgress);
            }
        }

        @Override
        public void onSeek(View view, int curScale, int totalScale) {
        }
    };

    public void goneNight() {
        if (nightEyesLl == null) {
            return;
        }
        nightEyesLl.setVisibility(GONE);
    }

    public void showPDFSystemLight() {
        if (sysSwitchTv != null) {
            sysSwitchTv.setVisibility(VISIBLE);
        }
    }
}
