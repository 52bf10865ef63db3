/*
 * Draws a tinted icon with a short bold white string centred on it. setText stores the string and,
 * when autoSize is on, resizes the bounds to a square that fits the text plus 8dp on each side.
 * draw stretches the icon to the bounds and then draws the text centred over it. Nothing is drawn
 * while the text is empty.
 */
package app.bookshelf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 带文字的角标
 */
public class BadgeDrawable extends Drawable {

	public String text = "";

	public final Drawable icon;
	public final boolean autoSize;
	public final int offsetY;
	public final Paint textPaint;
	public final Context context;

	public BadgeDrawable(Context context, boolean autoSize) {
		// Uses the bookshelf_edit_num icon and a 10dp text size by default.
		this(context, autoSize, R.drawable.bookshelf_edit_num, Util.dipToPixel(context, 10));
	}

	public BadgeDrawable(Context context, boolean autoSize, int iconResId, int textSize) {
		super();

		this.context = context;
		this.autoSize = autoSize;

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(textSize);

		icon = APP.getResources().getDrawable(iconResId);
		// SRC_ATOP paints the theme colour only over the icon's opaque pixels, so the icon keeps
		// its shape.
		icon.setColorFilter(APP.getResources().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
		offsetY = Util.dipToPixel2(context, 1);

	}

	public void setText(final String text) {
		this.text = text;
		if (autoSize) {
			Rect rect = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), rect);
			// The side of the square is the larger of text width and height plus 16dp, e.g. 12x9
			// px text with 8dp = 16px gives a 44x44 square.
			int maxSize = Math.max(rect.width(), rect.height());

			setBounds(new Rect(0, 0, maxSize + Util.dipToPixel(APP.getAppContext(), 8) * 2, maxSize
					+ Util.dipToPixel(APP.getAppContext(), 8) * 2));
		}
	}

	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
		if (icon == null || TextUtils.isEmpty(text)) {
			return;
		}
		// 绘制背景图标
		Rect bounds = getBounds();
		icon.setBounds(bounds);
		icon.draw(canvas);

		// draw text
		UiUtil.drawTextLine(canvas, text, new RectF(bounds), Gravity.CENTER, textPaint, -offsetY);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
