/*
 * Draws a selection-state bitmap scaled to its bounds. Construction loads the selected bitmap
 * through VolleyLoader, copies its size into the static ICON_WIDTH and ICON_HEIGHT shared by every
 * instance, and sets the bounds to that size. drawState then loads the bitmap for the given
 * resource id and draws it.
 */
package app.bookshelf2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class SelectIconDrawable extends BitmapDrawable {
	public Paint circlePaint;
	public Bitmap bitmap;
	public TextPaint textPaint;
	/**
	 * Static and mutable: every constructed instance overwrites it with its bitmap's size.
	 */
	public static int ICON_WIDTH = Util.dipToPixel2(APP.getAppContext(), 28);
	public static int ICON_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 28);
	
	public static final int SELECTED_RES = R.drawable.bookshelf_edit_selected;
	public static final int UNSELECTED_RES = R.drawable.bookshelf_edit_unselected;
	/**
	 * Holds a drawable resource id, SELECTED_RES or UNSELECTED_RES, not a boolean flag.
	 */
	public int state;

	public SelectIconDrawable() {
		super();
		initBitmap();
	}

	public void initBitmap() {
		state = SELECTED_RES;
		circlePaint = new Paint();
		circlePaint.setColor(APP.getResources().getColor(R.color.bookshelf_download_cicle));
		
		bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), state);
		ICON_WIDTH = bitmap.getWidth();
		ICON_HEIGHT = bitmap.getHeight();
		setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);
		
	}

	public void drawState(Canvas canvas,int state) {
		this.state = state;
		// The resource must be a BitmapDrawable, or the cast throws ClassCastException.
		bitmap = ((BitmapDrawable) APP.getResources().getDrawable(this.state)).getBitmap();
		canvas.drawBitmap(bitmap, null, getBounds(), circlePaint);
	}
}
