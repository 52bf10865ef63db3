/*
 * A seek bar settings row that maps a value range minValue..maxValue onto a seek bar running from
 * 0 to maxValue minus minValue, keeping the current position in progress. Listeners get values
 * with minValue added back, through onSeekEvent for bind, touch start, each progress change and
 * touch stop, and through onTouchChanged for raw down and up events. During a drag progress is
 * left alone and synced once the touch stops; touch changes outside a drag are applied at once. A
 * non-persistent preference saves progress and max in its instance state.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * These codes are the event argument of onSeekEvent, telling bind, drag start, progress change
     * and drag stop apart.
     */
    public static final int EVENT_BIND = 0;

    public static final int EVENT_START_TOUCH = 1;

    public static final int EVENT_PROGRESS = 2;

    public static final int EVENT_STOP_TOUCH = 3;

    public Context context;
    public SeekListener listener = null;
    public SeekBar seekBar;
    public TextView titleView;
    public TextView valueView;
    public String titleText;
    public String valueText;
    /**
     * Position relative to minValue, kept by setProgressInternal within 0..maxValue minus
     * minValue.
     */
    public int progress;
    public int maxValue = 0;
    public int minValue = 0;
    /**
     * The last max given to the seek bar, never below 0.
     */
    public int range = 0;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, and it holds back progress
     * updates while set.
     */
    public boolean tracking;

    public PreferenceSeekBar(Context context) {
        this(context, null);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_seekbar);
        this.context = context;
    }

    public void setTitleText(String text) {
        if (text != null && !TextUtils.isEmpty(text)) {
            titleText = text;
            if (titleView != null) {
                titleView.setText(text);
            }
        }
    }

    public void setValueText(String text) {
        if (text != null && !TextUtils.isEmpty(text)) {
            valueText = text;
            if (valueView != null) {
                valueView.setText(text);
            }
        }
    }

    public void setMinValue(int min) {
        // Negative minimums are raised to 0, so the lowest reported value is never below 0.
        if (min < 0)
            min = 0;
        if (min != minValue) {
            minValue = min;
            // Without a bound seek bar only minValue is stored; onBindView computes the range
            // later. For example max 10 and min 3 give a range of 7.
            if (seekBar != null) {
                int range = maxValue - min;
                // A minimum above the maximum gives a range of 0, leaving a bar with a single
                // position.
                if (range < 0) {
                    range = 0;
                }
                this.range = range;
                seekBar.setMax(range);
            }
        }
    }


    public void setMaxValue(int max) {
        // The maximum is not clamped, and the stored progress is not re-clamped to the new range
        // here.
        if (max != maxValue) {
            maxValue = max;
            if (seekBar != null) {
                int range = max - minValue;
                if (range < 0) {
                    range = 0;
                }
                this.range = range;
                seekBar.setMax(range);
            }
        }
    }

    /**
     * Converts an absolute value to a position, for example min 5 and value 12 give 7, while value
     * 3 gives minus 2, which is raised to 0.
     */
    public void setProgressOffset(int value) {
        setProgressInternal(value - minValue, true);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        titleView = view.findViewById(R.id.seekbarpreference_title);
        valueView = view.findViewById(R.id.seekbarpreference_value);
        seekBar = view.findViewById(R.id.seekbarpreference_seek);
        // The value view is tagged onto the seek bar so onProgressChanged can reach it from the
        // SeekBar argument alone.
        seekBar.setTag(valueView);

        // Show the title and value
        if (titleText != null && !TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (valueText != null && !TextUtils.isEmpty(valueText)) {
            valueView.setText(valueText);
        }

        // The range is recomputed on every bind because the min and max setters skip it while no
        // seek bar exists.
        int range = maxValue - minValue;
        if (range < 0) {
            range = 0;
        }
        this.range = range;
        seekBar.setMax(range);
        // Max and progress are applied before this object is registered as the change listener
        // below.
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);

        // Horizontal padding is 3 dp above API 19 and 9 dp at 19 or below.
        if(Build.VERSION.SDK_INT > 19){
            seekBar.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        }else{
            seekBar.setPadding(Util.dipToPixel(context, 9), 0, Util.dipToPixel(context, 9), 0);
        }

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null){
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        listener.onTouchChanged(true);
                    }else if (event.getAction() == MotionEvent.ACTION_UP){
                        listener.onTouchChanged(false);
                    }
                }
                // Returning false leaves the touch to the seek bar, so dragging still works while
                // the listener is told about down and up.
                return false;
            }
        });


        if (listener != null) {
            // The bind event reports the absolute value, for example progress 4 with min 2 reports
            // 6.
            listener.onSeekEvent(this, EVENT_BIND, progress + minValue, false);
        }
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        if (listener != null) {
            listener.onSeekEvent(this, EVENT_PROGRESS, value + minValue, fromTouch);
        }
        
        Object tag = seek.getTag();
        if (tag != null) {
            TextView text = (TextView) tag;
            // The value view shows whatever valueText holds at this moment, not the new position,
            // so any text the listener set through setValueText above is what appears.
            text.setText(valueText);
        }

        // Outside a drag, touch changes go straight to progress without pushing back to the bar or
        // calling notifyChanged.
        if (fromTouch && !tracking) {
            setProgressInternal(seek.getProgress(), false);
        }
    }

    public void onStartTrackingTouch(SeekBar seek) {

        if (listener != null) {
            listener.onSeekEvent(this, EVENT_START_TOUCH, progress + minValue, false);
        }
        tracking = true;
    }

    public void onStopTrackingTouch(SeekBar seek) {

        if (listener != null) {
            // The stop event is sent before progress is synced, so it carries the value from
            // before the drag; the new value arrived through the progress events.
            listener.onSeekEvent(this, EVENT_STOP_TOUCH, progress + minValue, false);
        }

        tracking = false;

        if (seek.getProgress() != progress) {
            // Only the field is updated; the seek bar already shows this position.
            setProgressInternal(seek.getProgress(), false);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When persistent, only the base state is returned, and progress and max are not saved.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.progress = progress;
        myState.max = maxValue;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState class is unpacked; any other state goes to the base class
        // unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        progress = myState.progress;
        maxValue = myState.max;
        // notifyChanged lets the row be bound again, and onBindView then pushes the restored
        // progress and max to the views.
        notifyChanged();
    }

    private void setProgressInternal(int progress, boolean notifyChanged) {
        // Values above the range are cut to the range, and negative values become 0.
        if (progress > maxValue - minValue) {
            progress = maxValue - minValue;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress != this.progress) {
            this.progress = progress;
        }

        // With notifyChanged false only the field changes; the bar and a base notify follow only
        // when the flag is set and a seek bar is bound.
        if (!notifyChanged) {
            return;
        }
        if (seekBar != null) {
            seekBar.setProgress(this.progress);
            notifyChanged();
        }
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same order, progress then max, or
     * restored values swap.
     */
    public static class SavedState extends BaseSavedState {
        public int progress;
        public int max;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
            max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
        }
    }

    public interface SeekListener {

        /**
         * value is the seek bar position plus minValue.
         */
        void onSeekEvent(Preference seekbar, int event, int value, boolean fromTouch);

        /**
         * Only ACTION_DOWN, reported as true, and ACTION_UP, reported as false, reach this method.
         */
        void onTouchChanged(boolean isTouching);

    }
}
