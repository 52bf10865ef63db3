/*
 * Draws text wrapped across lines inside its bounds and padding, and replaces the last characters
 * with dots when it runs out of height. setText works out textAreaWidth from the current bounds
 * and padding, so both must be set before setText. setTextSizeDip sets lineHeight, which stays 0
 * until it is called. Lines break after a space where possible; otherwise they break at the
 * character that overflows.
 */
package app.bookshelf2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 书架文本封装
 */
public class WrappedTextDrawable extends BitmapDrawable {
	/**
	 * The first non-empty text given, which resetText puts back.
	 */
	public String initialText = "";
	public String text = "";
	public int paddingLeft, paddingRight, paddingTop, paddingBottom; // 类似于View的padding

	public TextPaint textPaint;
	public Paint bgPaint;
	
	public int lineHeight; // 一行文字的高度
	public int textAreaWidth; // 文字的可显示区域

	public WrappedTextDrawable() {
		super();
		initPaints();
	}

	public void initPaints() {
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_A6222222));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12));

		bgPaint = new Paint();
		bgPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_A6222222));
	}

	@Override
	public void draw(Canvas canvas) {
		// draw text
		drawWrappedText(canvas);
	}
	
	public void setTextColor(int color) {
		textPaint.setColor(APP.getAppContext().getResources().getColor(color));
	}

	public void setText(String text) {
		if (TextUtils.isEmpty(initialText)) {
			initialText = text;
		}
		this.text = text;
		updateTextWidth();
	}
	
	public void resetText() {
		this.setText(initialText);
	}
	
	public String getText() {
		return this.text;
	}

	public void setTextSizeDip(int textSizeDip) {
		textPaint.setTextSize(Util.dipToPixel2(textSizeDip));
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// E.g. ascent -11 and descent 3 give a line height of 14.
		lineHeight = fontMetrics.descent - fontMetrics.ascent;
	}
	
	public void setPadding(int left, int top, int right, int bottom) {
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
	}

	private void updateTextWidth() {
		// Not updated when the bounds change, e.g. width 200 with 10 padding on each side gives
		// 180.
		textAreaWidth = getBounds().width() - paddingLeft - paddingRight;
	}

	private void drawWrappedText(Canvas canvas) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		StringBuilder textBuilder = new StringBuilder(text);

		// measure supply width
		int strLength = textBuilder.length();
		float[] widthArray = new float[strLength];
		textPaint.getTextWidths(text, widthArray);

		// x comes only from the padding, while y below also adds bounds.top.
		int lineX = paddingLeft;
		// Baseline of the first line, one line height below the top padding.
		int lineY = paddingTop + getBounds().top + lineHeight;
		int bottomY = getBounds().bottom;
		float currLineWidth = 0; // 当前行的宽度
		int lineStart = 0; // 行首index
		int breakingPoint = -1; // 可以换行的位置
		int i;
		// 如果已经超出控件高度，则停止绘制文字
		for (i = 0; i < strLength && lineY < bottomY; i++) {
			char currChar = textBuilder.charAt(i);
			currLineWidth += widthArray[i];

			// 超过边界，需要换行
			if (currLineWidth > textAreaWidth) {
				// The next line would not fit, so this becomes the last line and ends in dots.
				if (lineHeight + lineY > bottomY) {
					// 尽可能略去后面的文字
					if (strLength < i - 2) {
						textBuilder.append("..");
					} else if (i >= 1) {
						// 否则替换掉此字符和前一个字符
						textBuilder.setCharAt(i, '.');
						textBuilder.setCharAt(i - 1, '.');
						// 绘制范围包含替换后的省略号
						i = i - 1 - 1 + 3;
					}
					
					canvas.drawText(textBuilder, lineStart, i, lineX, lineY, textPaint);
					lineStart = i;
				} else if (currChar != ' ' && breakingPoint >= 0) {
					if (breakingPoint > lineStart) {
						// 在可以换行的位置断行
						canvas.drawText(textBuilder, lineStart, breakingPoint, lineX, lineY, textPaint);
						lineStart = breakingPoint;
					} else {
						currChar = textBuilder.charAt(lineStart);
					}
				} else {
					// 在空格处，或者已经找不到合适的断点了
					canvas.drawText(textBuilder, lineStart, i, lineX, lineY, textPaint);
					lineStart = i;
				}
				lineY += lineHeight;
				// The loop's i++ brings i back to the new line start, so the characters after the
				// break are measured again.
				i = lineStart - 1; // 从新的行首重新计算
				currLineWidth = 0;
				breakingPoint = -1;
			}
			
			if (currChar == ' ') {
					breakingPoint = i + 1;
			} else if (currChar > 255) {
				breakingPoint = -1;
			}
		}

		// 剩下的未断行的文本
		if (lineStart < i && lineY < bottomY) {
			canvas.drawText(textBuilder, lineStart, i, lineX, lineY, textPaint);
		}
	}
}
