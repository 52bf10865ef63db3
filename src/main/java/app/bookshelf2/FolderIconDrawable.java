/*
 * Fills its bounds with the folder theme colour and draws the title on one line, centred both ways
 * and cut down to the characters that fit. The title comes from setTitle. draw measures it again
 * on every call and stores the text origin in textX and textY.
 */
package app.bookshelf2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 文件夹图标
 */
public class FolderIconDrawable extends BitmapDrawable {

	public String title;

	public int textX, textY;

	public Paint bgPaint;
	public TextPaint textPaint;

	public static final int ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 20);
	public static final int PADDING = Util.dipToPixel2(APP.getAppContext(), 6);

	public FolderIconDrawable() {
		super();
		initPaints();
	}

	public void initPaints() {
		bgPaint = new Paint();
		bgPaint.setColor(APP.getResources().getColor(R.color.theme_bookshelf_floder_color));

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));
	}

	@Override
	public void draw(Canvas canvas) {
		// draw background
		canvas.drawRect(getBounds(), bgPaint);

		// draw text
		if (TextUtils.isEmpty(title)) {
			return;
		}
		int strLength = title.length();
		float[] widthArray = new float[strLength];
		textPaint.getTextWidths(title, widthArray);

		float currWidth = 0;
		// PADDING is taken off only once, not once for each side.
		float maxWidth = getBounds().width() - PADDING;
		int i;
		// 截取能放下的文字
		for (i = 0; i < strLength; i++) {
			currWidth += widthArray[i];
			if (currWidth > maxWidth) {
				break;
			}
		}
		String foldertitle = title.substring(0, i);

		Rect lineBounds = new Rect();
		textPaint.getTextBounds(foldertitle, 0, foldertitle.length(), lineBounds);

		int width = lineBounds.right - lineBounds.left;
		// Centred against a left edge of 0, e.g. width 120 and text 60 give textX = 30.
		textX = (getBounds().width() - width) / 2;

		int height = (int) (textPaint.descent() - textPaint.ascent());
		// Centres the text box vertically. draw then moves down by the ascent to reach the
		// baseline.
		textY = (getBounds().height() - height) / 2;
		canvas.drawText(foldertitle, textX, textY - textPaint.ascent(), textPaint);
	}

	public void setTitle(String string) {
		title = string;
	}
}
