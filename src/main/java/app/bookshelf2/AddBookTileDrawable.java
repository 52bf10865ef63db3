/*
 * Draws a tile with a half-transparent background, a text label from a string resource centred
 * over it, and a small triangle under the background's right edge. setCompact stores the corner
 * size and bottom inset and measures the label at the chosen size. onBoundsChange uses those
 * values to rebuild the triangle path and work out the text origin, and draw reads the results.
 * Layout is worked out only when the bounds change, so setCompact has to run before the bounds are
 * set, or the bounds must change again afterwards.
 */
package app.bookshelf2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import theme.ColorUtils;

public class AddBookTileDrawable extends BitmapDrawable {
	public String text;
	public int cornerSize;
	public int textX, textY;
	public int bottomInset;
	public Rect textBounds;

	public Paint bgPaint;
	public TextPaint textPaint;
	public Path cornerPath;

	public static final int TILE_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 20);
	public static final int CONTENT_WIDTH = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int CONTENT_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 3);

	public AddBookTileDrawable() {
		super();
		initPaints();
	}

	public void initPaints() {
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(ColorUtils.applyAlpha(APP.getAppContext().getResources().getColor(R.color.colorContent),0.5f));

		cornerPath = new Path();

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));

		textBounds = new Rect();
		text = APP.getAppContext().getResources().getString(R.string.bookshelf_add_local_book);
	}

	@Override
	public void draw(Canvas canvas) {
		// draw background
		canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom - bottomInset, bgPaint);

		// draw text
		canvas.drawText(text, textX, textY - textPaint.ascent(), textPaint);

		canvas.drawPath(cornerPath, bgPaint);
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		cornerPath.reset();
		// The triangle has its right angle at the right edge, level with the background's bottom,
		// and reaches cornerSize down and cornerSize left. Its y values come from height(), so
		// they match the background only when bounds.top is 0.
		cornerPath.moveTo(getBounds().right, getBounds().height() - bottomInset + cornerSize);
		cornerPath.lineTo(getBounds().right, getBounds().height() - bottomInset);
		cornerPath.lineTo(getBounds().right - cornerSize, getBounds().height() - bottomInset);
		cornerPath.close();

		int width = getBounds().width();
		// Horizontal centring uses the measured label width, e.g. width 100 and textBounds from 0
		// to 40 give textX = 30.
		width = width - textBounds.right + textBounds.left;
		textX = width / 2;

		int height = getBounds().height();
		// The text box (descent minus ascent) is centred in the area above the inset, e.g. height
		// 60, inset 10 and box 14 give textY = 18.
		int tempHeight = (int) (textPaint.descent() - textPaint.ascent());
		height = height - bottomInset - tempHeight;
		textY = height / 2;
	}


	/**
	 * textBounds is filled only here, so until this runs the label is centred as if it had zero
	 * width. Compact mode uses 5sp text, otherwise 9sp.
	 */
	public void setCompact(boolean isCompact, int cornerSize, int bottomInset) {

		this.cornerSize = cornerSize;
		this.bottomInset = bottomInset;
		if (isCompact) {
			textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 5));
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
		} else {
			textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 9));
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
		}
	}
}
