/*
 * A settings row that pairs a title text with a Switch, where a tap anywhere on the row flips the
 * switch. Every change of the switch state goes through one change listener, whether it comes from
 * a tap or from setChecked2. That listener passes the new state to the OnCheckListener set with
 * setListener, if there is one. All three constructors run initView, so the title and switch
 * fields exist before any setter can be called.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

import listener.OnCheckListener;

public class Line_SwitchCompat extends RelativeLayout {
	public TextView titleView;
	public Switch mSwitch;
	/**
	 * Receives this row and the new checked state on every switch change; it may be null, and
	 * changes are then not reported.
	 */
	public OnCheckListener listener;

	public Line_SwitchCompat(Context context) {
		super(context);
		initView(context);
	}

	public void setTitleTextColor(int color) {
		titleView.setTextColor(color);
	}

	public void setTitleResource(int resid) {
		titleView.setText(resid);
	}

	private void initView(Context context) {

		// Inflates with attachToRoot true, so the layout's views become children of this row and
		// the findViewById calls below can find them.
		APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_line, this, true);
		titleView = findViewById(R.id.subject);
		mSwitch = findViewById(R.id.switch_button);
		// The switch is wired before the row's click listener, so a toggle caused by a row click
		// is also reported.
		mSwitch.setOnCheckedChangeListener(mChangeListener);

		// A click on the row itself flips the switch, so the whole row acts as the switch's tap
		// target.
		setOnClickListener(mOnClickListener);
		setBackgroundColor(Color.TRANSPARENT);

	}

	public void setTitleIcon(int resId) {
		// A resource id of 0 is ignored and leaves any icon already set in place.
		if (resId != 0) {
			Bitmap b = VolleyLoader.getInstance().get(getContext(), resId);
			Drawable d = new BitmapDrawable(b);
			// setCompoundDrawables uses the drawable's bounds as given, so they are set to the
			// bitmap's own pixel size; without them the icon would be drawn with empty bounds.
			d.setBounds(0, 0, b.getWidth(), b.getHeight());
			titleView.setCompoundDrawables(d, null, null, null);
		}
	}

	public void setSummaryText(String value) {
		titleView.setText(value);
	}

	public void setTitleText(String value) {
		titleView.setText(value);
	}

	public void setTitleResId(int resid) {
		titleView.setText(resid);
	}

	/**
	 * Changing the state here fires mChangeListener, so the OnCheckListener is told just as for a
	 * tap; setting the state the switch already has fires nothing.
	 */
	public void setChecked2(boolean b) {
		mSwitch.setChecked(b);
	}

	public void setListener(OnCheckListener l) {
		listener = l;
	}

	public boolean isChecked2() {
		return mSwitch.isChecked();
	}

	public Line_SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mSwitch.setChecked(!mSwitch.isChecked());

		}
	};

	public CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (listener != null) {
				listener.onCheck(Line_SwitchCompat.this, isChecked);
			}
		}
	};

}
