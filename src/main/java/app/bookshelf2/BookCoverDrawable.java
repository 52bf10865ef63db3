/*
 * Draws one bookshelf cover tile onto a Canvas in layers: the cover image (or a fallback bitmap
 * with a wrapped title and a format label), an add-book tile, a download progress overlay, corner
 * badges, a voice icon with an optional animated effect, and edge shadows in compact mode. Callers
 * set flags through the setters, call setCompact before layout and before the first draw, and then
 * call layout so the bounds, center and voice rectangle exist when draw runs. Paints, badge
 * bitmaps and sizes are created lazily on first use and then kept, so the value of compact at that
 * moment stays fixed afterwards. renderToBitmap replays most of the same passes into a new bitmap.
 */
package app.bookshelf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.util2.BitmapUtil;
import book.BookProgress;
import effect.BannerHelper;

/**
 * Draw book cover
 */
public class BookCoverDrawable extends BitmapDrawable {

    /**
     * Bitmap
     */
    public Bitmap            coverBitmap;
    /**
     * Title
     */
    public String            title;
    /**
     * Show serial state
     */
    public boolean           serial;
    /**
     * Show recommend state
     */
    public boolean           showRecommend;
    /**
     * Show FreeLimit
     */
    public boolean           showFreeBadge;

    /**
     * When false, drawBadge returns at once, so the add-book tile never shows whatever style is
     * set.
     */
    public boolean supportsStyle;
    /**
     * Cache string
     */
    public String            cachedTitle;
    /**
     * Read by drawProgress: null, status 0 or status 4 draws no overlay, and a progress above 1 is
     * clamped to 1 in this shared object itself.
     */
    public BookProgress      downloadState;
    /**
     * Recommend
     */
    public Bitmap            recommendBadge;
    /**
     * Limit free badge.
     */
    public Bitmap            limitFreeBadge;
    /**
     * Serial
     */
    public Bitmap            serialBadge;
    /**
     * Voice
     */
    public Bitmap            voiceBadge;
    /**
     * A value of 1 hides the serial badge even when serial is true.
     */
    public int               serialNum;
    public int               extraFlag;
    public String            newText;
    public int               coverFlag;

    /**
     * Paint for draw progress
     */
    public Paint             iconPaint;
    public Paint             backgroundPaint;
    public Paint             outlinePaint;
    /**
     * Paint for draw bitmap
     */
    public Paint             bitmapPaint;

    /**
     * Non-null only after setCoverBitmap received a valid bitmap; while it is set, drawText skips
     * the wrapped title and drawCover paints this over the fallback.
     */
    public BitmapDrawable    coverDrawable;

    public int               titleTextSize;
    public TextPaint         titlePaint;

    public TextPaint         typePaint;

    public TextPaint         authorPaint;

    /**
     * Edge shadow bitmaps, fetched lazily by loadShaders and drawn only in compact mode; a null
     * one is fetched again on the next draw.
     */
    public Bitmap            shaderLeft, shaderRight, shaderTop, shaderBottom;

    public Paint             arcPaint;
    /**
     * Loaded once from resources and reused; its bounds are reset to the ring square on every
     * drawProgress call.
     */
    public GradientDrawable  progressRing;
    /**
     * Book type
     */
    public int               bookType;
    /**
     * Pixel sizes are computed once when the class loads, from the application instance, so that
     * instance must exist before this class is first used.
     */
    public static final int  THIN_STROKE         = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);
    public static final int  TITLE_GAP           = Util.dipToPixel(IreaderApplication.getInstance(), 2);
    public static final int  BOTTOM_MARGIN_COMPACT = Util.dipToPixel(IreaderApplication.getInstance(), 6);
    public static final int  BOTTOM_MARGIN         = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int  TEXT_INDENT          = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
    public static final int  TEXT_TOP_OFFSET      = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int  TITLE_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 13);
    public static final int  TYPE_TEXT_SIZE  = Util.sp2px(IreaderApplication.getInstance(),11);
    public static final int  STROKE_WIDTH_SMALL   = Util.dipToPixel2(IreaderApplication.getInstance(),1);
    public static final int  STROKE_WIDTH         = Util.dipToPixel2(IreaderApplication.getInstance(),2);
    public static final int  PROGRESS_RADIUS      = Util.dipToPixel2(IreaderApplication.getInstance(),17);
    public static final int  SPARE_DP_ONE            = Util.dipToPixel2(IreaderApplication.getInstance(),1);
    public static final int  CORNER_MARGIN            = Util.dipToPixel2(IreaderApplication.getInstance(),5);
    public static final int  CORNER_PADDING            = Util.dipToPixel2(IreaderApplication.getInstance(),12);

    public static final int   TOP_PADDING          = Util.dipToPixel2(IreaderApplication.getInstance(),10);
    public static final int   BOTTOM_PADDING       = Util.dipToPixel2(IreaderApplication.getInstance(),6);
    public static final int COVER_BADGE_OFFSET               = Util.dipToPixel2(IreaderApplication.getInstance(),5);
    public static final int SMALL_PADDING             = Util.dipToPixel2(IreaderApplication.getInstance(),4);

    public static final int VOICE_RECT_HEIGHT = Util.dipToPixel2(IreaderApplication.getInstance(), 20);
    public static final int VOICE_RECT_OFFSET = Util.dipToPixel2(IreaderApplication.getInstance(), 3);

    public static final int TITLE_LINE_GAP = Util.dipToPixel2(IreaderApplication.getInstance(), 4);


    /** Context */
    public Context           appContext;
    public int               defaultWidth        = 90;
    public int               defaultHeight       = 120;
    /**
     * centerX and centerY come from layout, and ringRadius comes from initIconPaint, scaled by 0.4
     * in compact mode.
     */
    public int               ringRadius, centerX, centerY;
    public int               arrowOffset;
    public int               arrowLength;
    public int               offsetX             = 0;
    public int               offsetY             = 0;
    /** 文字的横坐标 */
    public int               textX;
    /** 文字的纵坐标 */
    public int               textTopOffset;
    /** 文字的最大宽度 */
    public int               textMaxWidth;
    /**
     * Set by initIconPaint and copied into arcPaint when that paint is first created.
     */
    public int               strokeWidth;

    /**
     * Reused on every draw so no rectangles are allocated per frame; progressRect first holds the
     * veil area and then the ring square.
     */
    public Rect               progressRect = new Rect();
    public RectF               progressArc = new RectF();

    /** 蒙版的大小. */
    public Rect               shadowRect = new Rect();

    /** loading flag */
    public boolean           loading;

    /**
     * Selects the halved or scaled-down sizes used by the lazy init methods, the badges and
     * drawShelfShader.
     */
    public boolean           compact;

    /**
     * Multiplies the voice icon size and offset in layout and is passed to the effect helper; it
     * is 0.6 when compact and 1 otherwise.
     */
    public float              scale               = 1f;

    /** Voice icon rect. */
    public Rect               voiceRect;
    /**
     * Float copy of voiceRect; both stay null for book types other than 26 and 27.
     */
    public RectF              voiceRectF;
    /**
     * When true and overlayEffect exists, drawVoice draws the effect instead of the static voice
     * badge.
     */
    public boolean            effectEnabled;
    /** Voice icon effect */
    public BannerHelper overlayEffect;
    /** Voice drawable paint */
    public Paint              voicePaint;
    public Rect               mOutRect;
    public Rect               mInRect;
    public Rect               mTextRect;
    public Path               mPath;

    /** Bounds of the last layout. */
    public Rect               boundsRect;
    public int                scaledOffset;
    public static final int   SHADOW_WIDTH        = Util.dipToPixel2(APP.getAppContext(), 2);
    public static final int   SHADOW_INSET        = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int PROGRESS_TICK_SMALL = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int PROGRESS_TICK_LENGTH = Util.dipToPixel2(IreaderApplication.getInstance(), 11);

    /**
     * Any value other than Normal makes drawBadge draw the add-book tile, provided supportsStyle
     * is true.
     */
    public BookImageView.ViewState style              = BookImageView.ViewState.Normal;
    public AddBookTileDrawable     addBookTile;

    /** 颜色矩阵 */
    public ColorFilter colorFilter;

    /**
     * Delegates with serialNum and the extra flag set to 0, so the serial badge depends on the
     * serial flag alone.
     */
    public BookCoverDrawable(Context context, String title, String author, Bitmap coverBitmap, BookProgress progress, boolean newFlag, boolean serial, byte coverFlag, int bookType, boolean supportsStyle) {
        this(context, title, author, coverBitmap, progress, newFlag, serial, coverFlag, bookType, 0, 0, "", supportsStyle);
    }

    /**
     * The author argument is stored as subtitle, which drawTitle later turns into the format
     * label. The bitmap given here also sets the intrinsic and minimum sizes. initPaints must run
     * here because setColorFilter and drawCover use bitmapPaint.
     */
    public BookCoverDrawable(Context context, String title, String author, Bitmap coverBitmap, BookProgress progress, boolean newFlag, boolean serial, byte coverFlag, int bookType, int serialNum, int newFlag2, String newText, boolean supportsStyle) {
        appContext = context;
        this.downloadState = progress;
        this.serial = serial;
        this.title = title;
        this.subtitle = author;
        this.coverFlag = coverFlag;
        this.bookType = bookType;
        this.coverBitmap = coverBitmap;
        this.serialNum = serialNum;
        this.extraFlag = newFlag2;
        this.newText = newText;
        this.supportsStyle = supportsStyle;
        initPaints(context);
    }

    public void setStyle(BookImageView.ViewState state) {
        this.style = state;
    }

    public void setLoading(boolean show) {
        loading = show;
    }

    /**
     * Replaces only the loaded cover; coverBitmap and the sizes it reports stay the same. An
     * invalid bitmap leaves coverDrawable null, which brings back the fallback bitmap, the format
     * label and the wrapped title.
     */
    public void setCoverBitmap(Bitmap book) {
        coverDrawable = null;
        if (!BitmapUtil.isBitmapInvalid(book)) {
            coverDrawable = new BitmapDrawable(book);
        }
    }

    public void setShowFreeBadge(boolean show) {
        this.showFreeBadge = show;
    }

    public void setSerial (boolean show){
        this.serial = show;
    }

    public void setRecommend(boolean show) {
        this.showRecommend = show;
    }

    /**
     * Call this before layout and before the first draw, because layout reads scale and the lazy
     * paint setup reads compact only once.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        this.scale = compact ? 0.6f : 1.0f;
    }

    public int getBoundsHeight() {
        return getBounds().height();
    }

    public int getBoundsWidth() {
        return getBounds().width();
    }

    public void setAuthor(String author) {

    }
    public String subtitle;
    public int               textLength;


    /**
     * Sizes come from the bitmap given at construction, or 0 when there is none, and not from the
     * bounds.
     */
    @Override
    public int getIntrinsicHeight() {
        return (coverBitmap == null) ? 0 : coverBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return (coverBitmap == null) ? 0 : coverBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return (coverBitmap == null) ? 0 : coverBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return (coverBitmap == null) ? 0 : coverBitmap.getWidth();
    }

    /**
     * The filter goes to bitmapPaint for the fallback bitmap and is applied to coverDrawable again
     * on each drawCover.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        bitmapPaint.setColorFilter(colorFilter);
    }
    @Override
    public void setAlpha(int alpha) {
    }
    /**
     * The vignette fades from the inner color, which is fully transparent, to black at alpha 0x1E
     * at the rim; its gradient is built once and then kept in vignettePaint.
     */
    public Paint             vignettePaint;
    public int               vignetteColorInner  = 0;
    public int               vignetteColorOuter  = 0x1E000000;
    public float             vignetteCenterX;
    public float             vignetteCenterY;
    public float             vignetteRadius;
    public RadialGradient    vignetteGradient;
    /**
     * Opacity of the loaded cover, from 0 to 1. Below 1 the fallback cover and label show through
     * beneath it, and above 1 drawCover clamps it.
     */
    public float             alpha;

    private void initPaints(Context context) {
        // Paint for draw bitmap
        bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        vignettePaint = new Paint();
        alpha = 1.0f;
    }

    /**
     * Draw bitmap cover
     */
    private void drawCover(Canvas canvas) {
        Bitmap drawBitmap = coverDrawable == null ? null : coverDrawable.getBitmap();
        // Before loger cover show, show old cover first
        if (BitmapUtil.isBitmapInvalid(drawBitmap) || alpha < 1.0f) {
            if (coverBitmap != null && bitmapPaint != null) {
                canvas.drawBitmap(coverBitmap, null, getBounds(), bitmapPaint);
            }
            drawTitle(canvas);
        }
        if (!BitmapUtil.isBitmapInvalid(drawBitmap) && coverDrawable != null) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());
            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            // alpha is mapped to 0..255, so an alpha of 0.5 gives 127.
            coverDrawable.setAlpha((int) (alpha * 255));
            // Any Throwable raised while drawing the loaded bitmap or the vignette is swallowed,
            // so the remaining passes of draw still run.
            try{
                coverDrawable.draw(canvas);
                drawVignette(canvas);
            }catch(Throwable e){
                
            }
        }
    }

    /**
     * Darkens the loaded cover with a radial gradient centered at 0.3 of the width across and
     * 0.275 of the width down, with a radius that reaches the bottom-right corner. For bounds of
     * 200 by 300 the center is (60, 55) and the radius is sqrt(140² + 245²), about 282. The
     * gradient is built only on the first call, so a later size change keeps the first center and
     * radius.
     */
    private void drawVignette(Canvas canvas) {
        // Prepare a vignette
        int viewWidth = getBounds().width();
        int viewHeight = getBounds().height();
        float xScale = 0.3f;
        float yScale = 0.275f;
        vignetteCenterX = viewWidth * xScale;
        vignetteCenterY = viewWidth * yScale;
        vignetteRadius = (float) Math.sqrt((viewWidth - vignetteCenterX) * (viewWidth - vignetteCenterX) + (viewHeight - vignetteCenterY) * (viewHeight - vignetteCenterY));
        // RadialGradient rejects a radius of 0. Bounds of 0 by 0 give center (0, 0) and radius 0,
        // so the vignette is skipped.
        if (vignetteRadius > 0) {
            if (vignetteGradient == null) {
                vignetteGradient = new RadialGradient(vignetteCenterX, vignetteCenterY, vignetteRadius, vignetteColorInner, vignetteColorOuter, Shader.TileMode.CLAMP);
                vignettePaint.setShader(vignetteGradient);
            }
            canvas.drawRect(getBounds(), vignettePaint);
        }
    }

    /**
     * Draw icon and progress
     */
    private void drawProgress(Canvas canvas) {
        int x1, y1;
        // Statuses 1, 2 and 3 each add their own icon; any other status that passes this check
        // draws only the veil and the ring track.
        if (downloadState == null || downloadState.status == 0 || 4 == downloadState.status) return;
        // initIconPaint must run before initArcPaint, because it sets the strokeWidth and
        // ringRadius that the arc paint and the ring square use.
        initIconPaint();
        initBackgroundPaint();
        initArcPaint();
        // The veil is a rectangle the size of the bounds at the canvas origin, filled white at
        // alpha 0xB2.
        progressRect.set(0, 0, getBounds().width(), getBounds().height());
        backgroundPaint.setColor(0xB2FFFFFF);
        canvas.drawRect(progressRect, backgroundPaint);
        // Reset on every call because the status cases share this paint; the stroke width and
        // color are set again below.
        iconPaint.reset();
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        // Clamped so the sweep never goes past 360 degrees.
        if (downloadState.progress > 1.0f) {
            downloadState.progress = 1.0f;
        }
        if (progressRing == null) {
            progressRing = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);
        }
        // Ring square around the layout center; center (135, 180) with radius 51 gives (84, 129,
        // 186, 231).
        progressRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
        progressRing.setBounds(progressRect);
        progressRing.draw(canvas);
        int colorWhite = appContext.getResources().getColor(R.color.search_harf_transparent_bg);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(colorWhite);
        // progressArc grows by half the stroke on each side. The full 360-degree arc drawn here is
        // the track that lies under the colored progress sweep.
        progressArc.set(centerX - ringRadius - strokeWidth / 2, centerY - ringRadius - strokeWidth / 2, centerX + ringRadius + strokeWidth / 2, centerY + ringRadius + strokeWidth / 2);
        canvas.drawArc(progressArc, -90, 360, false, arcPaint);
        iconPaint.setShader(null);
        iconPaint.setMaskFilter(null);
        iconPaint.setStrokeWidth(strokeWidth);
        iconPaint.setColor(APP.getResources().getColor(R.color.theme_book_cover_download_color));
        switch (downloadState.status) {
        case 1:
            // Progress arc with two vertical bars
            arcPaint.setColor(APP.getResources().getColor(R.color.theme_book_cover_download_color));
            // The sweep starts at -90 degrees, the top, and runs clockwise; progress 0.25 gives 90
            // degrees, ending at the right.
            canvas.drawArc(progressArc, -90, downloadState.progress * 360, false, arcPaint);
            // With ringRadius 51 and integer division, the bars sit 12 px left and right of center
            // and run from 20 px above it to 20 px below it.
            x1 = centerX - ringRadius / 4;
            y1 = centerY + ringRadius * 2 / 5;
            canvas.drawLine(x1, y1, x1, centerY - ringRadius * 2 / 5, iconPaint);
            x1 = centerX + ringRadius / 4;
            y1 = centerY + ringRadius * 2 / 5;
            canvas.drawLine(x1, y1, x1, centerY - ringRadius * 2 / 5, iconPaint);
            break;
        case 2:
            // Progress arc with a triangle
            arcPaint.setColor(APP.getResources().getColor(R.color.theme_book_cover_download_color));
            canvas.drawArc(progressArc, -90, downloadState.progress * 360, false, arcPaint);
            // Three strokes form a triangle pointing right. Its left side is at centerX -
            // arrowOffset and spans two fifths of the radius above and below center; its tip is
            // arrowLength further right, on the center line.
            canvas.drawLine(centerX - arrowOffset, centerY - ringRadius * 2 / 5, centerX - arrowOffset + arrowLength, centerY, iconPaint);
            canvas.drawLine(centerX - arrowOffset + arrowLength, centerY, centerX - arrowOffset, centerY + ringRadius * 2 / 5, iconPaint);
            canvas.drawLine(centerX - arrowOffset, centerY + ringRadius * 2 / 5, centerX - arrowOffset, centerY - ringRadius * 2 / 5, iconPaint);
            break;
        case 3:
            // Two clock hands
            x1 = centerX;
            canvas.drawLine(x1, centerY, x1, centerY - ringRadius * 2 / 3, iconPaint);
            canvas.drawLine(x1, centerY, x1 + ringRadius / 2, centerY + ringRadius / 3, iconPaint);
            break;
        }
    }

    /**
     * Runs only once, and textMaxWidth comes from bounds.right at that time, so layout must come
     * first. For example, if TEXT_INDENT is 45 px and right is 270, then textMaxWidth is 270 -
     * 45*5/3 = 195.
     */
    private void initTitlePaint() {
        if (titlePaint != null) return;
        if (compact) {
            titleTextSize = TITLE_TEXT_SIZE >> 1;
            textX = TEXT_INDENT >> 1;
            textTopOffset = TEXT_TOP_OFFSET >> 1;
            textMaxWidth = getBounds().right - textX*5/3;
        } else {
            titleTextSize = TITLE_TEXT_SIZE;
            textX = TEXT_INDENT;
            textTopOffset = TEXT_TOP_OFFSET;
            textMaxWidth = getBounds().right - textX*5/3;
        }
        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setColor(appContext.getResources().getColor(R.color.color_book_name_color));
    }

    /**
     * Draw title
     *
     * @param canvas
     *         Canvas
     */
    private void drawTitle(Canvas canvas) {
        // Computed once from bookType and subtitle and then kept; a null result is computed again
        // on each draw, and an empty one draws nothing.
        if(cachedTitle==null){
            cachedTitle = BitmapUtil.getBookFormatName(bookType,subtitle);
        }
        if (TextUtils.isEmpty(cachedTitle)) return;

        initTypePaint();
        int centerX = getBounds().width() / 2;
        // The baseline is raised by the descent plus the bottom margin, so descenders end that
        // margin above the bottom edge.
        int bottomY = getBounds().bottom - (int)typePaint.descent();
        int bottomOffset = compact ? BOTTOM_MARGIN_COMPACT : BOTTOM_MARGIN;
        bottomY = bottomY - bottomOffset;
        canvas.drawText(cachedTitle, centerX, bottomY, typePaint);
        Rect rect = new Rect();
        typePaint.getTextBounds(cachedTitle, 0, cachedTitle.length(), rect);
        int textWidth = rect.width();
        int textHeight = (int)(typePaint.descent() + Math.abs(typePaint.ascent()));
        int xSpan = compact ? TITLE_LINE_GAP>>1 : TITLE_LINE_GAP;
        // bottomSize is the left edge of the centered label. For a width of 270 and a label 90
        // wide it is 90; with ySpan 6 and xSpan 12 the dashes run from 72 to 84 and from 186 to
        // 198.
        int bottomSize = (getBounds().width() - textWidth) / 2;
        int ySpan = compact ? TITLE_GAP >> 1 : TITLE_GAP;
        // ascent is negative, so baseline + ascent is the top of the text, and adding half the
        // text height gives its vertical middle, where both dashes are drawn with the paint's
        // stroke width.
        float bottomXY = bottomY + typePaint.ascent() + textHeight / 2;
        canvas.drawLine(bottomSize - ySpan - xSpan, bottomXY, bottomSize - ySpan, bottomXY, typePaint);
        canvas.drawLine(bottomSize + ySpan + textWidth , bottomXY, bottomSize + ySpan + textWidth + xSpan, bottomXY, typePaint);
    }

    /**
     * Runs once; the value of compact at that moment fixes strokeWidth, the ring radius and the
     * arrow sizes, with compact values of 0.4 to 0.45 of the normal ones.
     */
    private void initIconPaint() {
        if (iconPaint != null) return;
        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        if (compact) {
            strokeWidth = STROKE_WIDTH_SMALL;
            arrowOffset = (int) (PROGRESS_TICK_SMALL * 0.45f);
            arrowLength = (int) (PROGRESS_TICK_LENGTH * 0.4f);
            ringRadius = (int) (PROGRESS_RADIUS * 0.4f);
        } else {
            strokeWidth = STROKE_WIDTH;
            arrowOffset = PROGRESS_TICK_SMALL;
            arrowLength = PROGRESS_TICK_LENGTH;
            ringRadius = PROGRESS_RADIUS;
        }
    }

    /**
     * Takes strokeWidth from initIconPaint, which drawProgress calls first; drawProgress also sets
     * the width again on every call.
     */
    private void initArcPaint() {
        if (arcPaint != null) return;
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Each edge bitmap is requested from the loader only while it is still null, so a failed
     * request is repeated on the next call.
     */
    private void loadShaders() {
        if (shaderLeft == null) {
            shaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_inner_shader_left);
        }
        if (shaderRight == null) {
            shaderRight = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_inner_shader_right);
        }
        if (shaderTop == null) {
            shaderTop = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_inner_shader_top);
        }
        if (shaderBottom == null) {
            shaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    /**
     * Draw each component
     */
    @Override
    public void draw(Canvas canvas) {
        // Later passes paint over earlier ones: the progress veil covers the cover, title and
        // add-book tile, while the badges, voice icon and shadows stay on top. The serial and
        // recommend badges share the top-left spot, and recommend is drawn last, so it covers
        // serial.
        drawCover(canvas);
        drawText(canvas);
        drawBadge(canvas);
        drawProgress(canvas);
        drawSerial(canvas);
        drawVoice(canvas);
        drawRecommend(canvas);
        drawLimitFree(canvas);
        drawShelfShader(canvas);
    }

    private void initBackgroundPaint() {
        if (backgroundPaint != null) return;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Runs once; compact halves the text size and the dash stroke width. Center alignment makes
     * the x passed to drawText the midpoint of the label.
     */
    private void initTypePaint() {
        if (typePaint != null) return;
        typePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (compact) {
            typePaint.setTextSize(TYPE_TEXT_SIZE >> 1);
            typePaint.setStrokeWidth(THIN_STROKE >> 1);
        } else {
            typePaint.setTextSize(TYPE_TEXT_SIZE);
            typePaint.setStrokeWidth(THIN_STROKE);
        }
        typePaint.setTextAlign(Paint.Align.CENTER);
        typePaint.setColor(appContext.getResources().getColor(R.color.color_book_type_color));
    }

    /**
     * Stores the bounds, a new boundsRect and the center that the progress ring uses. For book
     * types 26 and 27 it also builds the voice icon square, scaled by scale. With scale 1, a
     * height of 60 px and an offset of 9 px in bounds (0, 0, 270, 360), the square (0, 300, 60,
     * 360) moves to (9, 291, 69, 351).
     */
    public void layout(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
        centerX = getBounds().centerX();
        centerY = getBounds().centerY();
        boundsRect = new Rect(left, top, right, bottom);
        // Book types 26 and 27 show the voice icon
        if (bookType == 26 || bookType == 27) {
            voiceRect = new Rect(left, (int)(bottom - VOICE_RECT_HEIGHT * scale), (int)(left + VOICE_RECT_HEIGHT * scale), bottom);
            voiceRect.offset((int)(VOICE_RECT_OFFSET * scale), (int)(-VOICE_RECT_OFFSET * scale));
            voiceRectF = new RectF(voiceRect);
            scaledOffset = (int)(Util.dipToPixel2(IreaderApplication.getInstance(),2) * scale);
            voicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            voicePaint.setColor(Color.BLACK);
            voicePaint.setDither(true);
        }
    }

    /**
     * Compact mode only. Frames the bounds with four strips drawn just outside them: the left and
     * right strips are SHADOW_WIDTH wide and reach SHADOW_INSET above and below, and the top and
     * bottom strips are SHADOW_WIDTH tall and span the width.
     */
    private void drawShelfShader(Canvas canvas) {
        if (compact) {
            loadShaders();
            shadowRect.set(getBounds().left - SHADOW_WIDTH, getBounds().top - SHADOW_INSET, getBounds().left, getBounds().bottom + SHADOW_INSET);
            if (shaderLeft != null) canvas.drawBitmap(shaderLeft, null, shadowRect, null);
            shadowRect.set(getBounds().right, getBounds().top - SHADOW_INSET, getBounds().right + SHADOW_WIDTH, getBounds().bottom + SHADOW_INSET);
            if (shaderRight != null) canvas.drawBitmap(shaderRight, null, shadowRect, null);
            shadowRect.set(getBounds().left, getBounds().top - SHADOW_WIDTH, getBounds().right, getBounds().top);
            if (shaderTop != null) canvas.drawBitmap(shaderTop, null, shadowRect, null);
            shadowRect.set(getBounds().left, getBounds().bottom, getBounds().right, getBounds().bottom + SHADOW_WIDTH);
            if (shaderBottom != null) canvas.drawBitmap(shaderBottom, null, shadowRect, null);
        }
    }

    /**
     * Resumes the existing effect; none exists until setEffectEnabled(true) has been called.
     */
    public void startEffect() {
        if (overlayEffect != null) {
            overlayEffect.start();
        }
    }

    /**
     * Each call with true makes a new helper bound to voiceRect, so layout must already have run
     * for a voice book type. Passing false only clears the flag: drawVoice falls back to the
     * static icon, and an earlier helper is kept until clearEffect.
     */
    public void setEffectEnabled(boolean effectEnabled, View view) {
        this.effectEnabled = effectEnabled;
        if (effectEnabled) {
            overlayEffect = new BannerHelper(view, scale);
            overlayEffect.setBounds(voiceRect);
            overlayEffect.start();

        }
    }

    /**
     * Stops the helper and drops it; startEffect then does nothing until setEffectEnabled(true) is
     * called again.
     */
    public void clearEffect() {
        if (overlayEffect != null) {
            effectEnabled = false;
            overlayEffect.stop();
            overlayEffect = null;
        }

    }

    /**
     * Pauses the effect without dropping it, so startEffect can resume it.
     */
    public void stopEffect() {
        if (overlayEffect != null) {
            overlayEffect.stop();
        }
    }

    /**
     * 绘制声音图标.
     *
     * @param canvas
     *            Canvas
     */
    private void drawVoice(Canvas canvas) {
        // Uses the same types as layout, so voiceRect is set whenever drawing goes on, provided
        // layout has run.
        if (bookType != 26 && bookType != 27) return;

        if (effectEnabled && overlayEffect != null) {
            canvas.save();
            // The effect draws in coordinates local to the icon, so the canvas origin moves to the
            // icon's top-left corner and is restored afterwards.
            canvas.translate(voiceRect.left, voiceRect.top);
            overlayEffect.draw(canvas);
            canvas.restore();
        } else {
            // Loaded lazily; if the loader returns null the icon is skipped and requested again on
            // the next draw.
            if (voiceBadge == null) {
                voiceBadge = VolleyLoader.getInstance().get(appContext, R.drawable.cover_voice);
            }
            if (voiceBadge != null) {
                canvas.drawBitmap(voiceBadge, null, voiceRect, null);
            }
        }
    }

    private void drawRecommend(Canvas canvas) {
        if (!showRecommend) {
            return;
        }

        if (recommendBadge == null) {
            recommendBadge = VolleyLoader.getInstance().get(appContext,R.drawable.cover_recommend);
        }
        if (recommendBadge == null) return;

        Rect dstRect = null;
        // Badge at the top-left corner, pushed down by COVER_BADGE_OFFSET. A 90 by 45 badge with
        // an offset of 15 fills (left, top+15, left+90, top+60); in compact mode both size and
        // offset shrink to 0.4, giving (left, top+6, left+36, top+24).
        if (!compact) {
            dstRect = new Rect(getBounds().left, getBounds().top + COVER_BADGE_OFFSET, getBounds().left + recommendBadge.getWidth(), getBounds().top + COVER_BADGE_OFFSET + recommendBadge.getHeight());
        } else {
            dstRect = new Rect(getBounds().left, getBounds().top + (int)(0.4f * COVER_BADGE_OFFSET), getBounds().left + (int) (0.4f * recommendBadge.getWidth()), getBounds().top + (int)(0.4f * COVER_BADGE_OFFSET) + (int)(0.4f * recommendBadge.getHeight()));
        }
        canvas.drawBitmap(recommendBadge, null, dstRect, null);
    }

    private void drawLimitFree(Canvas canvas) {
        if (showRecommend || serial || !showFreeBadge) {//推荐和连载都没显示时，才能显示限免图标
            return;
        }
        // A serial flag of true hides this badge even when serialNum is 1 and the serial badge
        // itself stays hidden.
        if (limitFreeBadge == null) {
            limitFreeBadge = VolleyLoader.getInstance().get(appContext,R.drawable.cover_limit_free);
        }
        if (limitFreeBadge == null) return;

        Rect dstRect = null;
        if (!compact) {
            dstRect = new Rect(getBounds().left, getBounds().top + COVER_BADGE_OFFSET, getBounds().left + limitFreeBadge.getWidth(), getBounds().top + COVER_BADGE_OFFSET + limitFreeBadge.getHeight());
        } else {
            dstRect = new Rect(getBounds().left, getBounds().top + (int)(0.4f * COVER_BADGE_OFFSET), getBounds().left + (int) (0.4f * limitFreeBadge.getWidth()), getBounds().top + (int)(0.4f * COVER_BADGE_OFFSET) + (int)(0.4f * limitFreeBadge.getHeight()));
        }
        canvas.drawBitmap(limitFreeBadge, null, dstRect, null);
    }

    private void drawSerial(Canvas canvas) {
        if (serialNum == 1) return;
        if (!serial) return;

        if (serialBadge == null) {
            serialBadge = VolleyLoader.getInstance().get(appContext,R.drawable.cover_serial);
        }
        if (serialBadge == null) return;
        Rect dstRect = null;
        if (!compact) {
            dstRect = new Rect(getBounds().left, getBounds().top + COVER_BADGE_OFFSET, getBounds().left + serialBadge.getWidth(), getBounds().top + COVER_BADGE_OFFSET + serialBadge.getHeight());
        } else {
            // Compact serial badges use half size and 0.6 of the top offset, unlike the 0.4 that
            // the other two badges use.
            dstRect = new Rect(getBounds().left, getBounds().top + (int)(0.6f * COVER_BADGE_OFFSET), getBounds().left + (int) (0.5f * serialBadge.getWidth()), getBounds().top + (int)(0.6f * COVER_BADGE_OFFSET) + (int)(0.5f * serialBadge.getHeight()));
        }
        canvas.drawBitmap(serialBadge, null, dstRect, null);
    }

    /**
     * 添加书籍的绘制逻辑.
     *
     * @param canvas
     *            Canvas
     */
    private void drawBadge(Canvas canvas) {
        if (!supportsStyle) {
            return;
        }
        if (style == BookImageView.ViewState.Normal) {
            return;
        }
        if (addBookTile == null) {
            addBookTile = new AddBookTileDrawable();
        }
        // save and restore keep the translation below from shifting the passes that follow.
        canvas.save();
        if (compact) {
            // In every branch the tile is right- and bottom-aligned within the bounds width and
            // height. For a width of 270 in the first branch, the tile is 240 wide and shifted
            // right by 30, so it ends at 270.
            addBookTile.setCompact(compact, AddBookTileDrawable.CONTENT_WIDTH * 3 / 4, AddBookTileDrawable.CONTENT_HEIGHT * 3 / 4);
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                addBookTile.setBounds(0, 0, getBounds().width() * 8 / 9, AddBookTileDrawable.TILE_HEIGHT * 3 / 4);
                canvas.translate(getBounds().width() / 9, getBounds().height() - AddBookTileDrawable.TILE_HEIGHT * 3 / 4);
            }else{
                addBookTile.setBounds(0, 0, getBounds().width() * 2 / 3, AddBookTileDrawable.TILE_HEIGHT * 3 / 4);
                canvas.translate(getBounds().width() / 3, getBounds().height() - AddBookTileDrawable.TILE_HEIGHT * 3 / 4);
            }
        } else {
            addBookTile.setCompact(compact, AddBookTileDrawable.CONTENT_WIDTH, AddBookTileDrawable.CONTENT_HEIGHT);
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                addBookTile.setBounds(0, 0, getBounds().width() * 3 / 5, AddBookTileDrawable.TILE_HEIGHT);
                canvas.translate(getBounds().width() * 2 / 5, getBounds().height() - AddBookTileDrawable.TILE_HEIGHT);
            } else {
                addBookTile.setBounds(0, 0, getBounds().width() / 2, AddBookTileDrawable.TILE_HEIGHT);
                canvas.translate(getBounds().width() / 2, getBounds().height() - AddBookTileDrawable.TILE_HEIGHT);
            }
        }

        addBookTile.draw(canvas);
        canvas.restore();
    }

    /** 绘制文字 */
    private void drawText(Canvas canvas) {
        // Drawn only while there is no loaded cover, so the wrapped title sits over the fallback
        // bitmap.
        if (coverDrawable != null) return;
        if (TextUtils.isEmpty(title)) return;

        initTitlePaint();

        // Greedy line wrap: the per-character widths are summed until one line overflows, the line
        // is drawn up to a break point, and the scan restarts at the new start. For example, with
        // maxWidth 100, every width 20 and the title "ab cdef", the space sets breakPoint 3, "e"
        // overflows at 120, "ab " is drawn, and the scan restarts at "c".
        final int length = title.length();
        final StringBuilder text = new StringBuilder(title);
        final float[] widths = new float[length];
        titlePaint.getTextWidths(title, widths);
        final int maxWidth = textMaxWidth;
        final Paint.FontMetricsInt fm = titlePaint.getFontMetricsInt();
        final int textHeight = fm.bottom - fm.top;
        int start = 0;
        int count = 0;
        int breakPoint = -1;
        float width = 0.0f;
        final int x = textX;
        int y = textTopOffset + this.getBounds().top;
        // maxY keeps the same textTopOffset margin at the bottom as at the top, minus one line
        // height, and no line starts at or below it.
        final int maxY = getBounds().bottom - textTopOffset - textHeight;
        while (count < length && y < maxY) {
            char ch = text.charAt(count);
            width += widths[count];
            if (width > maxWidth) {
                // The next line would not fit, so the character at count and the one before it
                // become dots and the line ends there. The increment makes the drawn range include
                // the second dot. y then passes maxY, so the loop and the tail draw both stop.
                if (y + textHeight > maxY) {
                    if (length < count - 2) {
                        text.append("..");
                    } else {
                        if (count >= 1) {
                            text.setCharAt(count - 1, '.');
                            text.setCharAt(count, '.');
                            count++;
                        }
                    }
                    canvas.drawText(text, start, count, x, y, titlePaint);
                    start = count;
                } else {
                    // A break falls at the overflowing character when that character is a space or
                    // when the line has no break point; otherwise it falls just after the last
                    // space.
                    if (ch == ' ' || breakPoint < 0) {
                        canvas.drawText(text, start, count, x, y, titlePaint);
                        start = count;
                    } else if (breakPoint > start) {
                        canvas.drawText(text, start, breakPoint, x, y, titlePaint);
                        start = breakPoint;
                    } else {
                        ch = text.charAt(start);
                    }
                }
                y += textHeight;
                breakPoint = -1;
                // The loop's own increment brings count back to start, so the next line is
                // measured from its first character with the width reset to 0.
                count = start - 1;
                width = 0.0f;
            }
            // A space allows a break right after it; a character above 255 clears the break point,
            // so text of such characters breaks at whichever character overflows.
            if (ch == ' ') {
                breakPoint = count + 1;
            } else {
                if (ch > 255) breakPoint = -1;
            }
            count++;
        }
        // Draws the final partial line when the loop ended because the characters ran out and not
        // because of maxY.
        if (start < count && y < maxY) {
            canvas.drawText(text, start, count, x, y, titlePaint);
        }
    }

    /**
     * Renders the tile at full opacity with no color filter into a new ARGB_8888 bitmap of the
     * BookImageView inner size, which the caller then owns. layout at the origin replaces the
     * current bounds, center and voice rectangle. The add-book tile and the shelf shadows are not
     * drawn here.
     */
    public Bitmap renderToBitmap() {
        setColorFilter(null);
        alpha = 1f;
        Bitmap bmp = Bitmap.createBitmap(BookImageView.innerWidth, BookImageView.innerHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        layout(0, 0, BookImageView.innerWidth, BookImageView.innerHeight);
        drawCover(c);
        drawText(c);
        drawProgress(c);
        drawSerial(c);
        drawVoice(c);
        drawRecommend(c);
        drawLimitFree(c);
        return bmp;
    }

}
