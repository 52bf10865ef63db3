/*
 * Overlay view that lets the user drag out and adjust a text highlight on a reader page: selection
 * geometry goes to the native `core`, and `HighLighter` does most of the drawing. ACTION_DOWN
 * hit-tests the two handles to set `touchTarget`. ACTION_MOVE moves the magnifier point and calls
 * `handleMove`, which extends the highlight and checks the turn-page areas. ACTION_UP runs
 * `handleTouchUp`, which reports the outcome to the handler with message codes. Holding a finger
 * in a turn-page area starts a 10 ms polling runnable that turns the page after `holdDuration` ms;
 * `showFlag`, `turnPageHolding` and `lastTouchTime` are shared between that runnable and the touch
 * path. Only the seven-argument constructor assigns `reader`, `handler` and `highLighter`, which
 * the touch and draw paths dereference.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.HighLighter.SelectMode;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ViewHighLight extends View {

    public Point        touchPoint;       // 触摸点 上一次触摸坐标
    public TwoPointF    selection;        // 选择区域
    public core         reader;           // 阅读jni
    public boolean      selecting;        // true：选择区域；false：未选择
    public boolean      turnPageHolding;
    public Paint        paint;
    /**
     * Starts as line, but hitTestHandle never returns line, so the line branch of handleMove only
     * runs until the first ACTION_DOWN reaches this view.
     */
    public TouchTarget  touchTarget;      // 触摸点位置；拖动图标
    public int          magnifierHeight;
    public int          magnifierWidth;
    public Bitmap       magnifierBitmap;  // 放大镜
    /**
     * Ten dip of slack; together with systemBarHeight it sets how far a line drag must travel
     * before the first highlight.
     */
    public int          handleGap;
    public Bitmap       handleTopIcon;
    public Bitmap       handleBottomIcon;
    public int          screenWidth;      // 当前View的实际宽度
    public int          systemBarHeight;
    /**
     * touchPoint.y is updated only while the finger is strictly between topLimit and bottomLimit,
     * which are one handle height from each edge.
     */
    public int          topLimit;
    public int          bottomLimit;
    public boolean      turnPageDisabled;
    public RectF        pageAreaPrev;     // 上一页面区域
    public RectF        pageAreaNext;     // 下一页面区域
    public Handler      handler;
    public int          viewHeight;       // 当前View的实际高度
    public boolean      handVisible;      // true：手柄可见
    public long         lastTouchTime;
    public boolean      active;           // true：High Layer 活动状态
    public RectF        startHandleRect;
    public RectF        endHandleRect;
    public Rect         handleBounds;
    public boolean      multiPointer;     // 多点触摸状态
    public HighLighter  highLighter;
    /**
     * Bit 1 makes the start handle hittable and bit 2 the end handle, so 3 allows both. The value
     * also picks highlightTo (1 or 2) or highlightRect (3), and turnPage rewrites it to 1 or 2.
     */
    public int          showFlag;
    /**
     * The endpoint that stays fixed while the opposite handle is dragged; set by hitTestHandle.
     */
    public PointF       handPoint;        // 拖动手柄时的固定端点
    public boolean      turnNextArea;     // true: 下一页区域; false: 上一页区域
    /**
     * Set when turnPage refuses a turn; it stops the polling runnable from reposting.
     */
    public boolean      turnPageRequested;// true: 翻页失败，停止检测
    public final int    holdDuration = 1500;
    public boolean      dictPluginInstalled; // 词典插件安装了
    public boolean      lineStarted;
    public  float maxFlingVelocity, minFlingVelocity;
    /** 速度跟踪 */
    public VelocityTracker velocityTracker;
    /**
     * 区域状态
     *
     */
    public enum TouchTarget {
        out, line, hand_top, hand_bottom
    }

    /**
     * 初始化操作
     *
     * @param context
     */
    private void initView(Context context) {
        touchTarget = TouchTarget.line;
        touchPoint = new Point();
        handPoint = new PointF();
        magnifierBitmap = VolleyLoader.getInstance().get(getContext(),
                R.drawable.magnifier_plus);
        handleTopIcon = VolleyLoader.getInstance().get(getContext(),
                R.drawable.copy_icon_up);
        handleBottomIcon = VolleyLoader.getInstance().get(getContext(),
                R.drawable.copy_icon_down);

        // The handle size is used both as the half-extent of the handle hit boxes and as the edge
        // limits for the magnifier.
        handleBounds = new Rect(0, 0, handleTopIcon.getWidth(),
                handleTopIcon.getHeight());
        startHandleRect = new RectF();
        endHandleRect = new RectF();
        magnifierWidth = Util.dipToPixel(context, 120);
        handleGap = Util.dipToPixel(context, 10);
        // Twice the bitmap height minus half of it, i.e. 1.5 times: a 60 px bitmap gives 120 - 30
        // = 90 px.
        magnifierHeight = (magnifierBitmap.getHeight() << 1)
                - (magnifierBitmap.getHeight() >> 1);
        active = true;
        // The seven-argument constructor assigns highLighter before calling initView, so only that
        // path picks up the initial touch point and the turn-page areas.
        if (highLighter != null) {
            touchPoint.x = (int) highLighter.getTouchPointF().x;
            touchPoint.y = (int) highLighter.getTouchPointF().y;
            pageAreaNext = highLighter.getTurnPageAreaNext();
            pageAreaPrev = highLighter.getTurnPageAreaPrev();
        }
        // Both handles hittable and rectangle highlighting until setSelection or turnPage changes
        // it.
        showFlag = 3;
        LOG.E("LOG", "AreaNext:" + pageAreaNext + ",AreaPrev:" + pageAreaPrev);
        Util.closeHardwareAccelerated(this);
        paint = new Paint();
        // Low-alpha green, used for the hold-to-turn progress bar drawn over the magnifier.
        paint.setColor(0x2200FF00);
        ViewConfiguration vc = ViewConfiguration.get(context);
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // Either dictionary plugin counts; this flag later chooses between section selection and
        // point selection.
        dictPluginInstalled = PluginFactory.createPlugin("plugin_dict2").isInstall(0.0, false)
                || PluginFactory.createPlugin("plugin_dict").isInstall(0.0, false);
    }

    /**
     * 移除翻页发送信息
     */
    private void removeTurnPageMessages() {
        // Every selection-changing call goes through here first, cancelling any pending message
        // 7007 on the shared handler.
        if (handler != null) {
            handler.removeMessages(7007);
        }
    }

    /**
     * 选择
     *
     * @param pointX
     * @param pointY
     */
    private boolean selectSection(float pointX, float pointY) {
        removeTurnPageMessages();
        return reader.highlightSect(pointX, pointY);
    }

    /**
     * 点亮选择区域
     */
    private boolean highlightSelection(TwoPointF selection, boolean end) {
        removeTurnPageMessages();
        // With a one-sided layout (1 or 2) only the dragged point is sent to highlightTo; with 3
        // both corners go to highlightRect. Other values highlight nothing and return false.
        switch (showFlag) {
            case 1:
            case 2:
                return reader.highlightTo(selection.mPoint2.x,
                        selection.mPoint2.y, end);
            case 3:
                return reader.highlightRect(selection.mPoint1.x,
                        selection.mPoint1.y, selection.mPoint2.x,
                        selection.mPoint2.y, end);
            default:
                break;
        }
        return false;
    }

    /**
     * @see ViewHighLight
     */
    public ViewHighLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter,
                         core reader, boolean b, int sw, int vh) {
        super(context);
        this.reader = reader;
        this.handler = handler;
        this.highLighter = highLighter;
        initView(context);
        screenWidth = sw;

        viewHeight = vh;
        // Computed after initView, because handleBounds only exists once the handle icon has been
        // loaded.
        bottomLimit = viewHeight - handleBounds.height();
        topLimit = handleBounds.height();

        // The menu head height is added to the line-start threshold in handleMove only when the
        // system bar is shown.
        systemBarHeight = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? IMenu.MENU_HEAD_HEI : 0;
    }

    /**
     * @see ViewHighLight
     */
    public ViewHighLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * 选择
     *
     * @param pointX
     * @param pointY
     */
    private void selectAt(float pointX, float pointY) {
        // Without a dictionary plugin the whole section under the point is selected; with one,
        // only the point's sentence.
        if (!dictPluginInstalled) { // 未安装词典, 手机finger支持整段选择
            selectSection(pointX, pointY);
        } else {
            highlightPoint(pointX, pointY);
        }
    }

    /**
     * 处理区域移动操作
     *
     * @param pointX
     * @param pointY
     * @param target
     */
    private void handleMove(int pointX, int pointY, TouchTarget target) {
        TwoPointF distance = new TwoPointF();
        SelectMode sel = highLighter.getSelectMode();

        switch (target) {
            // Both handle cases are identical: the anchor from hitTestHandle plus the finger,
            // ending the highlight only in rect mode.
            case hand_top:
                selecting = true;
                distance.mPoint1 = handPoint;
                distance.mPoint2 = new PointF(pointX, pointY);
                highlightSelection(distance, sel == SelectMode.rect);
                break;
            case hand_bottom:
                selecting = true;
                distance.mPoint1 = handPoint;
                distance.mPoint2 = new PointF(pointX, pointY);
                highlightSelection(distance, sel == SelectMode.rect);
                break;
            case line:
                if (selection != null) {
                    // A line drag is measured from the original touch point stored in highLighter,
                    // not from the previous move.
                    distance.mPoint1 = highLighter.getTouchPointF();
                    distance.mPoint2 = new PointF(pointX, pointY);
                    // The first highlight waits until the drag exceeds handleGap +
                    // systemBarHeight; for example 30 px + 0 needs more than 30 px. lineStarted
                    // then keeps updates flowing.
                    if (!lineStarted && distance.getDistance() > handleGap
                            + systemBarHeight) {
                        lineStarted = true;
                        selecting = true;
                        highlightSelection(distance, false);
                    } else if (!dictPluginInstalled || (dictPluginInstalled && lineStarted)) {
                        selecting = true;
                        highlightSelection(distance, false);
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every move target, so dragging a handle into a page edge can also start a page
        // turn.
        updateTurnPageState(pointX, pointY);
    }

    private TouchTarget hitTestHandle(int x, int y) {
        if (selection == null) {
            return TouchTarget.out;
        }
        // The two field rects are reused for each hit test. Each box is twice the icon size,
        // centred on its endpoint: a 40x50 icon at (200,300) gives 160..240 by 250..350.
        RectF start = startHandleRect;
        start.left = selection.mPoint1.x - handleBounds.right;
        start.right = selection.mPoint1.x + handleBounds.right;
        start.top = selection.mPoint1.y - handleBounds.bottom;
        start.bottom = selection.mPoint1.y + handleBounds.bottom;
        RectF end = endHandleRect;
        end.left = selection.mPoint2.x - handleBounds.right;
        end.right = selection.mPoint2.x + handleBounds.right;
        end.top = selection.mPoint2.y - handleBounds.bottom;
        end.bottom = selection.mPoint2.y + handleBounds.bottom;
        boolean isStartContain = start.contains(x, y)
                && ((showFlag & 1) == 1);
        boolean isEndContain = end.contains(x, y)
                && ((showFlag & 2) == 2);

        // When the boxes overlap, the nearer endpoint is the one dragged. A tie goes to the start
        // point, returning hand_top anchored at the end point.
        if (isStartContain && isEndContain) {
            float distStart = TwoPointF.getDistanceOf(x, y,
                    selection.mPoint1.x, selection.mPoint1.y);
            float distEnd = TwoPointF.getDistanceOf(x, y,
                    selection.mPoint2.x, selection.mPoint2.y);
            if (distStart > distEnd) {
                handPoint.set(selection.mPoint1.x, selection.mPoint1.y);
                return TouchTarget.hand_bottom;
            } else {
                handPoint.set(selection.mPoint2.x, selection.mPoint2.y);
                return TouchTarget.hand_top;
            }
        } else if (isStartContain) {
            // A start-handle drag keeps the end point fixed; the end-handle branch below keeps the
            // start point fixed.
            handPoint.set(selection.mPoint2.x, selection.mPoint2.y);
            return TouchTarget.hand_top;
        } else if (isEndContain) {
            handPoint.set(selection.mPoint1.x, selection.mPoint1.y);
            return TouchTarget.hand_bottom;
        } else {
            return TouchTarget.out;
        }
    }

    /**
     * 绘制手柄
     *
     * @param canvas
     */
    private void drawHand(Canvas canvas) {
        if (!handVisible) {
            return;
        }
        highLighter.drawHand(canvas);
    }


    /**
     * 画图像
     *
     * @param canvas
     */
    private void drawPicture(Canvas canvas) {
        highLighter.drawPicture(canvas);
    }




    /**
     * 绘制放大镜
     *
     * @param canvas
     */
    private void drawMagnifier(Canvas canvas) {
        // ACTION_UP zeroes touchPoint, so a zero coordinate means no touch and hides the lens; a
        // finger exactly on x = 0 or y = 0 hides it too.
        if (touchPoint.x == 0 || touchPoint.y == 0
                || touchTarget == TouchTarget.out)
            return;
        int alight = touchPoint.x;
        // The lens sits two lens heights above the finger, or just below it when that would leave
        // the top. Either way it shows page rows from y + hb - mh to y + hb: for y = 500, mh = 90,
        // hb = 50 the window 320..410 shifted by -140 shows rows 460..550.
        int aTop = touchPoint.y - (magnifierHeight << 1);
        int shift = -(handleBounds.bottom + magnifierHeight);
        if (aTop < 0) {
            aTop = touchPoint.y + handleBounds.bottom;
            shift = magnifierHeight;
        }
        // Centres the lens on the finger, then clamps it inside screenWidth.
        alight -= (magnifierWidth >> 1);
        if (alight < 0) {
            alight = 0;
        } else if (alight + magnifierWidth > screenWidth) {
            alight = screenWidth - magnifierWidth;
        }
        canvas.save();
        canvas.clipRect(new Rect(alight, aTop, alight + magnifierWidth,
                aTop + magnifierHeight));
        canvas.translate(0, shift);
        drawBackground(canvas);
        canvas.restore();
        canvas.save();
        // The frame is placed with the same centring and clamping, so it lines up with the clipped
        // content.
        alight = touchPoint.x - (magnifierWidth >> 1);
        if (alight + magnifierWidth > screenWidth) {
            alight = screenWidth - magnifierWidth;
        } else if (alight < 0) {
            alight = 0;
        }
        canvas.translate(alight, aTop);
        Rect dst = new Rect(0, 0, magnifierWidth, magnifierHeight);
        // The nine-patch frame is stretched over the lens rectangle.
        NinePatch patch = new NinePatch(magnifierBitmap,
                magnifierBitmap.getNinePatchChunk(), null);
        patch.draw(canvas, dst);

        // The bar fills with the fraction of holdDuration elapsed since the hold began: 750 ms of
        // 1500 fills half the width, and the fraction is capped at 1.
        if (!turnPageDisabled && turnPageHolding) {
            float dx = (System.currentTimeMillis() - lastTouchTime) / (float) holdDuration;
            if (dx > 1) {
                dx = 1;
            }
            RectF progressRect = new RectF(0, 0, magnifierWidth * dx, magnifierHeight);
            canvas.drawRoundRect(progressRect, 3, 3, paint);
        }
        canvas.restore();
    }

    /**
     * 绘制翻页区域
     *
     * @param canvas
     */
    private void drawTurnPageArea(Canvas canvas) {
        if (!selecting) {
            return;
        }
        highLighter.drawTurnPageArea(canvas);
    }

    /**
     * 绘制背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {

            // Background and font layers, then the highlighter picture, all drawn at the origin so
            // that the caller's clip and translate position them inside the lens.
            Bitmap bmp = reader.getBgBitmap();
            Bitmap fontBitmap = reader.getFontBitmap();
            if (bmp != null && !bmp.isRecycled())
                canvas.drawBitmap(bmp, 0, 0, null);
            if (fontBitmap != null && !fontBitmap.isRecycled())
                canvas.drawBitmap(fontBitmap, 0, 0, null);
            highLighter.getPicture().draw(canvas);


    }

    @Override
    public void onDraw(Canvas canvas) {
        SelectMode selectMode = highLighter.getSelectMode();
        super.onDraw(canvas);
        // Both modes draw the same layers in the same order, with the turn-page area last on top;
        // any other mode draws nothing.
        switch (selectMode) {
            case line:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawTurnPageArea(canvas);
                break;
            case rect:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawTurnPageArea(canvas);
                break;
            default:
                break;
        }
    }

    /**
     * 发送点亮消息
     */
    private void sendSelectionMessage() {
        // Message 2000 carries the current selection, or highlighter's points when setSelection
        // was never called.
        Message message = handler.obtainMessage();
        message.what = 2000;
        if (selection != null) {
            message.obj = selection;
        } else if (highLighter != null) {
            message.obj = highLighter.getTwoPointF();
        }
        handler.sendMessage(message);
    }

    /**
     * 手指最后离开屏幕时
     */
    private void handleTouchUp() {
        if (highLighter == null) {
            return;
        }
        SelectMode sel = highLighter.getSelectMode();
        // A gesture that began outside both handles sends 2001 with the select mode ordinal
        // instead of a selection.
        if (touchTarget == TouchTarget.out) {
            Message message = handler.obtainMessage();
            message.what = 2001;
            message.arg1 = sel.ordinal();
            handler.sendMessage(message);
        } else {
            // A line-mode gesture that never passed the drag threshold is treated as a tap: the
            // mode switches to rect and the text at the original touch point is selected.
            if (!lineStarted && sel == SelectMode.line) {
                PointF p = highLighter.getTouchPointF();
                highLighter.setSelectMode(SelectMode.rect);
                selectAt(p.x, p.y);
                sendSelectionMessage();
            } else if (sel == SelectMode.rect) {
                sendSelectionMessage();
                BEvent.event("ps_adjust_line");
            } else if (sel == SelectMode.line && !handVisible
                    ) { // 第一次划线
                BEvent.event("ps_slide");
            }
            // Handles become visible after any gesture that started on a handle or as a line drag.
            handVisible = true;
        }
        // Clearing these flags stops the polling runnable at its next tick.
        turnPageHolding = false;
        turnPageRequested = false;

    }

    /**
     * 判断是否是翻页区域，然后设置状态
     *
     * @param x
     * @param y
     */
    private void updateTurnPageState(float x, float y) {
        // The previous-page area is tested first, so a point inside both areas counts as previous.
        if (pageAreaPrev != null && pageAreaPrev.contains(x, y)
                && !turnPageDisabled) {
            // Only entry into an area starts the timer and the polling; later moves inside it keep
            // the original lastTouchTime. Leaving the area clears both flags.
            if (!turnPageHolding) {
                lastTouchTime = System.currentTimeMillis();
                postTurnPageCheck(x, y);
            }
            turnPageHolding = true;
            turnNextArea = false;
        } else if (pageAreaNext != null && pageAreaNext.contains(x, y)
                && !turnPageDisabled) {
            if (!turnPageHolding) {
                lastTouchTime = System.currentTimeMillis();
                postTurnPageCheck(x, y);
            }
            turnPageHolding = true;
            turnNextArea = true;
        } else {
            turnPageHolding = false;
            turnPageRequested = false;
        }
    }

    /**
     * 翻页操作
     *
     * @param next 是否是下一页
     * @param x
     * @param y
     * @return
     */
    private boolean turnPage(boolean next, float x, float y) {
        removeTurnPageMessages();
        SelectMode selectMode = highLighter.getSelectMode();
        boolean bEndPage = false;
        boolean bBegPage = false;
        if (next) {
            // A next-page turn is refused on the chapter's last page or when showFlag is already
            // 2, so a second consecutive next turn is blocked. A previous-page turn is refused at
            // the chapter start or when showFlag is 1.
            bEndPage = reader.hasNextPageThisChap();
            bEndPage = !bEndPage;
            bBegPage = (showFlag == 2);
            if (!bEndPage && !bBegPage) {
                showFlag = 2;
                // After the native reader moves the highlight to the new page, it is extended to
                // the finger point captured when the hold began.
                if (reader.onHighlightNextPage()) {
                    reader.highlightTo(x, y,
                            selectMode == SelectMode.rect);
                }
            }
        } else {
            bBegPage = reader.hasPrevPageThisChap();
            bBegPage = !bBegPage;
            bEndPage = (showFlag == 1);
            if (!bEndPage && !bBegPage) {
                showFlag = 1;
                if (reader.onHighlightPrevPage()) {
                    reader.highlightTo(x, y,
                            selectMode == SelectMode.rect);
                }
            }
        }
        // A refused turn shows a toast and returns false, and the polling runnable then sets
        // turnPageRequested.
        if (bEndPage || bBegPage) { // 禁止翻[前|后]页
            APP.showToast("选择内容达到限制");
            return false;
        }
        return true;
    }

    /**
     * 点亮语句
     *
     * @param pointX
     * @param pointY
     * @return
     */
    private boolean highlightPoint(float pointX, float pointY) {
        removeTurnPageMessages();
        return reader.highlightPoint(pointX, pointY);
    }

    /**
     * 设置选择区域及手柄显示标记
     */
    public void setSelection(TwoPointF selection, int layout) {
        // A new holder is created, but the PointF objects inside it remain the caller's.
        this.selection = new TwoPointF();
        this.selection.mPoint1 = selection.mPoint1;
        this.selection.mPoint2 = selection.mPoint2;
        this.showFlag = layout;
        LOG.E("LOG", "showFlag:" + layout);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        int pointX = (int) evt.getX();
        int pointY = (int) evt.getY();
        TouchTarget target;
        if (velocityTracker == null) {
            // The tracker is obtained lazily and given every event.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(evt);
        // The action is masked, so pointer-down and pointer-up events fall through to the default
        // branch.
        int action = evt.getAction() & MotionEvent.ACTION_MASK;
        int count = evt.getPointerCount();
        int index = evt.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                handler.sendEmptyMessage(2003);
                target = hitTestHandle(pointX, pointY);
                touchTarget = target;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                touchPoint.x = pointX;
                if (pointY < bottomLimit && pointY > topLimit) {
                    // Dragging the top handle puts the lens point half a handle below the finger;
                    // any other drag puts it half a handle above.
                    touchPoint.y = TouchTarget.hand_top == touchTarget ? pointY
                            + (handleBounds.bottom >> 1)
                            : pointY - (handleBounds.bottom >> 1);
                }
                target = touchTarget;
                handleMove(pointX, pointY, target);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LOG.E("LOG", "ACTION_UP:" + index);
                // Zeroing touchPoint is what hides the magnifier on the following redraw.
                touchPoint.x = 0;
                touchPoint.y = 0;
                // active stays false after the first release; only initView sets it true.
                active = false;
                handleTouchUp();
                invalidate();
                // getPointerCount still includes the pointer being lifted.
                if (count <= 1) {
                    multiPointer = false;
                    LOG.E("LOG", "not multiPointer");
                }
                selecting = false;
                turnPageHolding = false;
                break;
            default:
                break;
        }
        super.onTouchEvent(evt);
        // Returning true keeps MOVE and UP events coming to this view.
        return true;
    }

    /**
     * 翻页 信息发送
     *
     * @param x
     * @param y
     */
    private void postTurnPageCheck(final float x, final float y) {
        // Reposts itself every 10 ms while the finger holds. Each tick invalidates the view so the
        // progress bar grows, and after holdDuration it turns the page.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (turnPageHolding
                        && System.currentTimeMillis() - lastTouchTime > holdDuration) {
                    boolean bOk = turnPage(turnNextArea, x, y);
                    if (bOk) {
                        // On success the polling stops until a later move re-enters an area. On
                        // failure turnPageRequested ends the polling until the finger leaves the
                        // area.
                        turnPageHolding = false;
                        lastTouchTime = System.currentTimeMillis();
                    } else {
                        turnPageRequested = true;
                    }
                }
                if (turnPageHolding && !turnPageRequested) {
                    postTurnPageCheck(x, y);
                }
            }
        }, 10);
    }
}
