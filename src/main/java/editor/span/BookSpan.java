/*
 * Renders an inserted book as a fixed-size card in the editor: a shadow background, a cover on the
 * left, and a bold title above an author line to its right. The constructor does all layout and
 * paint setup once, including shortening the title to fit. It also starts a cover fetch when the
 * cover is not already cached. drawContent only paints from the stored fields. When a cover
 * arrives later, the span stores it and asks its listener to redraw; until then a filled rectangle
 * stands in the cover's place.
 */
package editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;

import app.util2.StringUtil;

import screen.ScreenUtil;

public class BookSpan extends EditorSpan {
    public static final int COVER_WIDTH = Util.dipToPixel2(33);
    public static final int COVER_HEIGHT = Util.dipToPixel2(44);
    public static final int LEFT_MARGIN = Util.dipToPixel2(12);
    public static final int GAP = Util.dipToPixel2(10);
    public static final int PADDING = Util.dipToPixel2(10);
    public static final int SPACING = Util.dipToPixel2(6);
    public static final int TITLE_BASELINE = Util.dipToPixel2(16);
    public static final int AUTHOR_BASELINE = Util.dipToPixel2(38);

    public BookInsertInfo insertInfo;
    public String title;
    public int height;
    public RectF coverRect;
    public Paint backgroundPaint;
    public Paint titlePaint;
    public Paint authorPaint;
    public Drawable shadowDrawable;
    public Bitmap coverBitmap;
    public int coverLeft;
    public int textLeft;

    public BookSpan(BookInsertInfo insertInfo) {
        this.insertInfo = insertInfo;
        coverRect = new RectF();
        // Card height is the cover plus padding and spacing above and below: 44 + 2·10 + 2·6 = 76
        // dp.
        height = COVER_HEIGHT + PADDING * 2 + SPACING * 2;
        shadowDrawable = APP.getResources().getDrawable(R.drawable.zyeditor_span_book_shadow);
        // Must follow the height assignment, because getHeight returns that field; the shadow
        // covers the whole card from its own origin.
        shadowDrawable.setBounds(0, 0, getWidth(), getHeight());

        if (insertInfo != null && !StringUtil.isEmpty(insertInfo.pic)) {
            final String cacheKey = PluginRely.getDownloadFullIconPathHashCode(insertInfo.pic);
            // A synchronous cache lookup comes first, keyed by the hash of the cover URL and sized
            // to the cover box; only a miss or a recycled bitmap starts a network load.
            coverBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), cacheKey, COVER_WIDTH, COVER_HEIGHT);
            if (coverBitmap == null || coverBitmap.isRecycled()) {
                VolleyLoader.getInstance().get(insertInfo.pic, cacheKey, new ImageListener() {
                    // On error the cover stays unset and drawContent keeps painting the
                    // placeholder rectangle.
                    @Override public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.mBitmap == null || response.mBitmap.isRecycled()) {
                            return;
                        }

                        // Only a result under this span's own key is accepted; the listener is
                        // then notified with a null argument so the card is redrawn with its
                        // cover.
                        if (response.mCacheKey.equalsIgnoreCase(cacheKey)) {
                            coverBitmap = response.mBitmap;
                            if (listener != null) {
                                listener.onSpanChanged(null);
                            }
                        }
                    }
                }, COVER_WIDTH, COVER_HEIGHT);
            }
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
        backgroundPaint.setAntiAlias(true);

        titlePaint = new Paint();
        titlePaint.setColor(APP.getResources().getColor(R.color.color_222222));
        titlePaint.setTextSize(Util.dipToPixel2(14));
        titlePaint.setFakeBoldText(true);
        titlePaint.setAntiAlias(true);

        authorPaint = new Paint();
        authorPaint.setColor(APP.getResources().getColor(R.color.color_59222222));
        authorPaint.setTextSize(Util.dipToPixel2(10));
        authorPaint.setAntiAlias(true);

        // Cover starts 12 + 6 = 18 dp from the card's left edge, and the text column starts at 18
        // + 33 + 10 = 61 dp.
        coverLeft = LEFT_MARGIN + SPACING;
        textLeft = coverLeft + COVER_WIDTH + GAP;

        //设置标题
        if (insertInfo != null && insertInfo.bookName != null) {
            title = insertInfo.bookName;
            int w = (int) titlePaint.measureText(title);
            // Room is the card width minus the text column start and three times the end padding.
            // The cut counts characters, using one CJK glyph's width per character: with 200 px of
            // room and a 25 px glyph, maxCount is 8, so a 12-character name becomes its first 8
            // characters plus an ellipsis, while a name of 8 or fewer characters stays whole.
            int maxW = getWidth() - textLeft - getPaddingEnd() * 3;
            if (w > maxW) {
                int maxCount = maxW / (int) titlePaint.measureText("阅");
                if (insertInfo.bookName.length() > maxCount) {
                    title = insertInfo.bookName.substring(0, maxCount) + "...";
                }
            }
        }
    }

    @Override public int getPaddingStart() {
        return EditorSpan.MARGIN + SPACING;
    }

    @Override public int getPaddingEnd() {
        return EditorSpan.MARGIN + SPACING;
    }

    @Override public int getHeight() {
        return height;
    }

    /**
     * Width follows the screen width less side margin and padding on both sides, so the card size
     * does not depend on its text.
     */
    @Override public int getWidth() {
        return ScreenUtil.getScreenWidth() - (SIDE_MARGIN + SIDE_PADDING) * 2;
    }

    @Override
    public void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Cover top sits 10 + 6 = 16 dp down; the title baseline is 16 dp below that and the
        // author baseline 38 dp below it.
        int coverTop = PADDING + SPACING;
        // Shadow is drawn first so the cover and text land on top of it.
        shadowDrawable.draw(canvas);
        coverRect.set(coverLeft, coverTop, coverLeft + COVER_WIDTH, coverTop + COVER_HEIGHT);
        // A missing or recycled cover falls back to a filled rectangle of the same size.
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            canvas.drawRect(coverLeft, coverTop, coverLeft + COVER_WIDTH, coverTop + COVER_HEIGHT, backgroundPaint);
        } else {
            canvas.drawBitmap(coverBitmap, null, coverRect, paint);
        }

        //设置标题
        if (insertInfo != null) {
            if (title != null) {
                canvas.drawText(title, textLeft, coverTop + TITLE_BASELINE, titlePaint);
            }
            //如果作者存在
            if (insertInfo.author != null) {
                canvas.drawText(insertInfo.author, textLeft, coverTop + AUTHOR_BASELINE, authorPaint);
            }
        }
    }

    public BookInsertInfo getInsertInfo() {
        return insertInfo;
    }
}
