/*
 * Holds text styling and applies it to an android Paint, starting from a base Paint. applyTo
 * scales the base size, inherits color when unset, sets bold, skew, underline and strike-through,
 * and picks a typeface through FontManager. merge folds another style into this one, while reset
 * and copyFrom cover the main attributes but not typefaceName or baseTextSize.
 */
package reader.layout;

import android.graphics.Paint;

import app.core.FontManager;

public class TextStyle {

    public float sizeScale; // % of base text size
 	public int color;
 	public boolean bold;
 	public boolean italic;
 	public boolean underline;
 	public boolean strikeThrough;
	/**
	 * Static, so every applyTo call on any instance overwrites the same metrics object with the
	 * last target Paint's values.
	 */
	public static final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
 	public float baseTextSize;

 	public String typefaceName;

    public int spacing; // 段落间距


 	public final int getSpacing() {
 		return spacing;
 	}

 	public final Paint applyTo(Paint target, Paint base) {
 		// text size
 		baseTextSize = base.getTextSize();
 		// sizeScale is added as a multiple of the base: base 40 with scale 0.5 gives 60, scale 0
 		// keeps 40, and the int constructors make it a whole multiple.
 		final float textSize = baseTextSize + sizeScale * baseTextSize;
 		// 0 means inherit; the base color is written back into this style, so later calls keep it
 		// even if the base changes.
 		if (color == 0) {
 			color = base.getColor();
 		}
 		// apply
 		target.setTextSize(textSize);
 		target.setColor(color);
 		target.setFakeBoldText(bold);
 		// Italic is faked with a horizontal skew of -0.25.
 		target.setTextSkewX(italic ? -0.25f : 0f);
 		// Strike-through is also kept when the base Paint has it, while underline comes only from
 		// this style.
 		target.setStrikeThruText(base.isStrikeThruText() || strikeThrough);
 		target.setUnderlineText(underline);

         // The base typeface is set first and replaced only when a name is set.
         target.setTypeface(base.getTypeface());
		if(typefaceName != null){
			target.setTypeface(FontManager.getInstance().getTypeface(typefaceName));
		}
 		target.getFontMetricsInt(fontMetrics);
 		return target;
 	}

    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final void setItalic(boolean italic) {
        this.italic = italic;
    }

    public final void setBaseTextSize(float baseSize) {
 		this.baseTextSize = baseSize;	
 	}

	public final void setTypefaceName(String typefaceName) {
		this.typefaceName = typefaceName;
	}

 	public final void reset() {
 		// Restores the constructor defaults; typefaceName and baseTextSize are kept as they are.
 		sizeScale = 0.0f;
 		color = 0;
 		spacing = 0;
 		bold = false;
 		italic = false;
 		underline = false;
 		strikeThrough = false;
 	}
 	
 	public final void merge(TextStyle style) {
 		// 字体大小不进行合并
 		// 颜色
 		color = style.color;
 		// Color and spacing are replaced outright, while the flags below are ORed, so a flag set
 		// on either style stays set.
 		spacing = style.spacing;
 		// 加粗
 		bold |= style.bold;
 		// 斜体
 		italic |= style.italic;
 		// 下划线
 		underline |= style.underline;
 		// 删除线
 		strikeThrough |= style.strikeThrough;
 	}
 	
 	public final int getColor() {
 		return color;
 	}
 	
 	public final void setColor(int color_) {
 		color = color_;
 	}
 	
 	public final void setSizeScale(float sizeScale_) {
 		sizeScale = sizeScale_;
 	}
 	
 	public final void setColorAndSpacing(int color_, int spacing_) {
 		color = color_;
 		spacing = spacing_;
 	}



    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public final void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public final void setStrikeThrough(boolean strikethrough) {
        this.strikeThrough = strikethrough;
    }

 	public final void setStyle(int size, int col, int paragraphspacing, boolean isbold,
                               boolean isitalic, boolean isunderline, boolean isstrikethrough) {
 		sizeScale = size;
 		color = col;
 		spacing = paragraphspacing;
 		bold = isbold;
 		italic = isitalic;
 		underline = isunderline;
 		strikeThrough = isstrikethrough;
 	}

 	public final void copyFrom(TextStyle another) {
 		// typefaceName and baseTextSize are not copied.
 		sizeScale = another.sizeScale;
 		color = another.color;
 		spacing = another.spacing;
 		bold = another.bold;
 		italic = another.italic;
 		underline = another.underline;
 		strikeThrough = another.strikeThrough;
 	}
 	
 	public TextStyle() {
 		sizeScale = 0.0f;
 		color = 0;
 		spacing = 0;
 	}

 	public TextStyle(int size, int col, int paragraphspacing, boolean isbold, boolean isitalic, boolean isunderline, boolean isstrikethrough) {
 		sizeScale = size;
 		color = col;
 		spacing = paragraphspacing;
 		bold = isbold;
 		italic = isitalic;
 		underline = isunderline;
 		strikeThrough = isstrikethrough;
 	}
}
