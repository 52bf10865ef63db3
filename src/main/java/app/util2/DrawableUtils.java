/*
 * Builds Android paints, state drawables, color lists and rounded shapes from the application's
 * resources and raw values. Paints are copied from the shared BASE_PAINT and then given new flags.
 * The state builders add the pressed entry before a catch-all entry, so the pressed look applies
 * while a touch is down.
 */
package app.util2;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;

public class DrawableUtils {

	public static Drawable getDrawable(int resId) {
		return PluginRely.getAppContext().getResources().getDrawable(resId);
	}

	public static Paint createPaint(int flags) {
		// The copy takes BASE_PAINT's current settings, so a change to that public field carries
		// into every later paint; setFlags then replaces all copied flags, e.g.
		// createPaint(Paint.ANTI_ALIAS_FLAG) ends with anti-alias plus dither only.
		Paint paint = new Paint(BASE_PAINT);
		paint.setFlags(flags | Paint.DITHER_FLAG);
		return paint;
	}

	public static Paint createPaint() {
		return createPaint(0);
	}

	/**
	 * 
	 * @param normal 正常状态drawable
	 * @param pressed 按下状态drawable
	 * @return 按状态切换的drawable
	 */
	public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable bg = new StateListDrawable();
		// A state list uses the first entry that matches, and the empty set matches every state,
		// so the pressed entry must come first.
		bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
		bg.addState(new int[]{}, normal);
		return bg;
	}

	public static Drawable createPressedBackground() {
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PluginRely.getAppContext().getResources()
				.getColor(R.color.item_pressed_color)));
		bg.addState(new int[]{}, new ColorDrawable(PluginRely.getAppContext().getResources().getColor(R.color.transparent)));
		return bg;
	}

	public static ColorStateList createColorStateList(int pressed, int normal) {

		int[] colors = new int[]{pressed, normal};
		int[][] states = new int[2][];
		// The pressed color needs both pressed and enabled; a pressed but disabled view falls
		// through to the normal color.
		states[0] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
		states[1] = new int[]{};
		return new ColorStateList(states, colors);
	}

	public static Drawable createRoundedRectDrawable(int stroke, int strokeColor, float radius, int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(radius);
		shape.setColor(color);
		shape.setStroke(stroke, strokeColor);
		return shape;
	}
	
	public static Drawable createRoundedRectDrawable(int stroke,int strokeColor,float[] radius,int color){
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		// Android reads the radii as x,y pairs per corner, clockwise from the top left, so the
		// array needs eight values.
		shape.setCornerRadii(radius);
		shape.setColor(color);
		shape.setStroke(stroke, strokeColor);
		return shape;
	}
	

	public static final Paint BASE_PAINT = new Paint();
}
