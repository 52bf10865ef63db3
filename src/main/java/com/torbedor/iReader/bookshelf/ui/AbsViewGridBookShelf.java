/*
 * Maps touches on a bookshelf grid to adapter positions and drives two gestures on top of the
 * normal GridView handling: dragging a book through a separate drag view, and selecting books by
 * sweeping a finger sideways in edit mode. dispatchTouchEvent runs first and can consume a
 * horizontal sweep, toggling each newly crossed cell through the BookshelfSelector adapter.
 * onTouchEvent then either forwards events to the drag view while it is shown or records the
 * pressed slot via findPosition. animateShift and animateRestore slide the cells between two
 * positions during a reorder and set canReorder back to true when they finish. Subclasses supply
 * the row top offset and the number of children to scan.
 */
package com.torbedor.iReader.bookshelf.ui;

import app.animation.ViewAnimations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import book.BookInfo;

import app.bookshelf2.BookshelfManager;
import app.bookshelf2.BookshelfSelector;
import shelfui.ViewActionListener;

import shelfedit.BookItemClickListener;
import reader.callback.ProgressListener;

import eventcache.ClickStatHelper;

import java.util.LinkedList;

/**
 * Abstract base: subclasses supply getTopOffset and getItemCount, and any adapter passed to
 * setAdapter must be a BookshelfSelector, or drag selection stays off and touches go straight to
 * GridView.
 */
public abstract class AbsViewGridBookShelf extends GridView
{

    /**
     * Writes msg under the class tag through LOG.I; the extra arguments are not merged into the
     * text.
     */
    private void logDebug(String msg, Object... objects)
    {
        LOG.I("AbsViewGridBookShelf", msg);
    }

    /**
     * When true, the next requestLayout call is dropped; requestLayout clears the flag on every
     * call, so at most one call is skipped.
     */
    public boolean suppressRequestLayout = false;
    public FrameLayout dragLayout;
    /**
     * downX and downY are the start of the current gesture for the slop and direction tests in
     * dispatchTouchEvent; onTouchEvent also updates downX on ACTION_DOWN.
     */
    public float         downX;
    public float         downY;
    /**
     * Raw Y of the last ACTION_DOWN, shifted to window coordinates in the bottom multi-window
     * pane.
     */
    public float         downRawY;

    /**
     * Adapter position under the finger at the last ACTION_DOWN, or -1 when it fell outside every
     * cover.
     */
    public int           touchedPosition;
    public static final int modeSelectNormal   = 1;
    public static final int modeSelectEdit = 2;
    /**
     * While this is non-null and shown, onTouchEvent hands every gesture to it; drag selection in
     * dispatchTouchEvent also requires it to be null.
     */
    public                     BookDragView        dragView;       // 拖动View
    /**
     * Reused buffer that receives the decor view's screen position in adjustForWindow.
     */
    public                     int[]               windowLocation = new int[2];
    public                     BookItemClickListener viewActionListener;
    public                     ProgressListener    shelfAdapter;
    public                     BookInfo            dragBookInfo;

    /**
     * Pixel height from the top of the screen in which findPosition reports no position while
     * select mode is on.
     */
    public                     int                 editBarHeight;

    /**
     * Last local X, local Y and raw Y seen while the drag view is shown; rawTouchY feeds getDragY.
     */
    public                     float               touchY;
    public                     float               touchX;
    public                     float               rawTouchY;
    /**
     * Local Y and event time of the last event forwarded to the drag view.
     */
    public                     float               initialMotionY     = 0;
    public long                                    initialMotionTime  = 0;

    public                     BookShelfFragment   bookShelfFragment;

    public AbsViewGridBookShelf(Context context)
    {
        super(context);
        initViews(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Builds dragLayout, a transparent full-size FrameLayout that blocks focus for its children
     * and holds a full-size BookDragView; the new view lives only inside dragLayout, as the
     * dragView field is not set here.
     */
    private void initViews(Context context)
    {

        // Scaled system touch slop in pixels; dispatchTouchEvent treats a gesture as moved once it
        // travels this far.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        dragLayout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        dragLayout.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        dragLayout.setLayoutParams(params);
        dragLayout.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);

        ImageView dragView = new BookDragView(context);
        dragView.setId(R.id.bookshelf_book_image);
        dragView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        dragLayout.addView(dragView, params);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        // When the current activity is an ActivityBase drawing under a transparent status bar, the
        // status bar height is added, so the rawY cutoff in findPosition also covers that bar.
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase && ((ActivityBase) APP.getCurrActivity()).isTransparentStatusBarAble())
        {
            editBarHeight += Util.getStatusBarHeight();
        }
    }

    /**
     * Extra pixels added below each row's top before a Y counts as inside that row in the hit
     * tests.
     */
    public abstract int getTopOffset();

    public static final int invalidIndex = -1;
    public static final int invalidPosition = -1;
    public static final float scaleUp = 1.1f;
    public static final float scaleDown   = 0.95f;
    public static final float scaleNormal = 1.0f;
    /**
     * Set back to true when a shift or restore animation ends.
     */
    public boolean canReorder = true;

    public int lastIndex = -1;
    /**
     * Both paddings are computed once when the class loads, from the application context;
     * columnPaddingPx narrows each cell's right edge in findPositionInRow.
     */
    public static final int edgePaddingPx   = Util.dipToPixel2(APP.getAppContext(), 15);
    public static final int columnPaddingPx = Util.dipToPixel(
            IreaderApplication.getInstance(), 25);

    public int touchSlop;

    public boolean dragAllowed          = true;

    /**
     * Column count refreshed from getNumColumns at the start of each animation; updateFirstChild
     * reads whatever value it last held.
     */
    public int     numColumnsCache   = -1;

    public int     scrollOffsetStart;
    public int     scrollOffsetEnd;
    public int     scrollOffsetMax;
    public static int     dragThresholdR    = 150;
    public static int     dragThresholdS    = 150;

    public long    hoverStartTime    = 0;
    public boolean dragEnabled;
    /**
     * Position picked at ACTION_DOWN, set together with touchedPosition.
     */
    public int     dragPosition      = -1;

    public PopupWindow       dragPopup;

    /**
     * Number of attached children scanned by the row searches; findPositionAtY and
     * findPositionAtBottom call getChildAt(count - 1), so it has to match the children on screen.
     */
    public abstract int getItemCount();

    /**
     * Offsets animateShift applies when the child at a position is not attached; updateFirstChild
     * sets it to the jump from a row end to the next row start.
     */
    public Rect          dragBounds = new Rect();
    /**
     * Last position whose selection changed in the current sweep, so staying on one cell over many
     * moves applies the state only once.
     */
    public int           lastDraggedIndex = -1;
    /**
     * True once the current gesture has travelled at least touchSlop from its start.
     */
    public boolean dragMoved;
    public ViewActionListener        selectionCallback;
    // 表当前行的第一个child
    public View firstChildView;
    /**
     * True once a sweep has changed a cell; onTouchEvent then consumes MOVE and refuses UP and
     * CANCEL.
     */
    public boolean enterSelectMode;
    public BookshelfSelector dragSelectAdapter;
    public static final int animDurationLong   = 300;
    public static final int animDurationMid    = 250;

    public static final int animDurationShort = 200;
    /**
     * Gate for the drag-selection branch of dispatchTouchEvent, set by startDragSelection or
     * startDragSelectionAt.
     */
    public boolean      dragSelectActive;
    public int          minReachedIndex;
    public int          maxReachedIndex;
    /**
     * Position where the current sweep began, -1 until a selectable cell is crossed.
     */
    public int          dragStartIndex;
    /**
     * State applied to every crossed cell: the opposite of the start cell's state, so a sweep that
     * starts on a selected book deselects.
     */
    public boolean      toBeSelected;
    public boolean inEditMode;
    /**
     * 0 while undecided, 2 for a horizontal gesture, 1 for a vertical one; fixed at the first move
     * past slop and reset on DOWN and UP.
     */
    public int              dragDirection;

    /**
     * Because requestLayout clears the flag, only the first layout request made during the focus
     * change is dropped, and the flag is cleared again afterwards.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect)
    {
        suppressRequestLayout = true;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        suppressRequestLayout = false;
    }

    /**
     * Extra vertical pixels added to the row-wrap offset in animateRestore; 0 unless a subclass
     * overrides it.
     */
    public int getExtraHeight(){
        return 0;
    }

    /**
     * Needs at least one attached child. Example with 3 columns and a 200 by 300 child: dragBounds
     * gets left -400 and top 300.
     */
    private void updateFirstChild()
    {
        View view = getChildAt(0);
        int h = view.getHeight();
        int w = view.getWidth();
        dragBounds = new Rect(-w * (numColumnsCache - 1), h, 0, 0);
        firstChildView = view;

    }

    /**
     * Finds the row whose span from top plus both offsets down to bottom holds Y, then splits it
     * into column bands whose edges sit at each cell's right minus rightPadding and
     * columnPaddingPx. Column 0 takes X up to its edge, a middle column takes X above the previous
     * edge up to its own, and the last column takes X from the second-to-last edge on, so the
     * bands meet without gaps.
     */
    private int findPositionInRow(int X, int Y)
    {
        int i = 0;
        int yIndex = -1;
        int count = getItemCount();
        for (i = 0; i < count; i += getNumColumns())
        {
            View firstChild = getChildAt(i);
            if (firstChild != null
                    && Y <= firstChild.getBottom()
                    && Y >= firstChild.getTop() + getTopOffset()
                    + BookImageView.topOffset)
            {
                yIndex = i / getNumColumns();
                break;
            }
        }

        if (yIndex == -1)
        {
            return -1;
        }

        int numOfColumns = getNumColumns();

        // A short last row has count % columns cells. Example: 7 children in 3 columns, Y in row
        // 2: 7 - 6 = 1 < 3, so the row has 1 cell and X is ignored.
        int lastrowCount = count - getNumColumns() * (yIndex);
        if (lastrowCount < getNumColumns())
        {
            numOfColumns = count % getNumColumns();
        }

        // 该行只有一个时直接取第一列
        int xIndex = 0;
        if (numOfColumns != 1)
        {
            xIndex = -1;
            for (int col = 0; col < numOfColumns; col++)
            {
                int childIndex = (yIndex * getNumColumns()) + col;

                View view = getChildAt(childIndex);
                if (view != null)
                {
                    if (col == numOfColumns - 1)
                    {
                        int sndRight = getChildAt(yIndex * getNumColumns()
                                + numOfColumns - 2)
                                .getRight()
                                - BookImageView.rightPadding
                                - columnPaddingPx;
                        if (X >= sndRight)
                        {
                            xIndex = col;
                            break;
                        }
                    }
                    else if (col == 0)
                    {
                        int right = view.getRight() - BookImageView.rightPadding
                                - columnPaddingPx;
                        if (X <= right)
                        {
                            xIndex = col;
                            break;
                        }
                    }
                    else
                    {
                        int right = view.getRight() - BookImageView.rightPadding
                                - columnPaddingPx;
                        if (X <= right
                                && X > getChildAt(yIndex * getNumColumns()
                                        + col - 1)
                                        .getRight()
                                        - BookImageView.rightPadding
                                        - columnPaddingPx)
                        {
                            xIndex = col;
                            break;
                        }
                    }
                }
            }
        }

        if (yIndex != -1 && xIndex != -1)
        {
            // Child indices are offsets from the first visible position, so the result is an
            // adapter position.
            return getFirstVisiblePosition() + yIndex * getNumColumns() + xIndex;
        }
        return -1;
    }

    /**
     * Example: 5 children starting at adapter position 10 and Y below the last child's bottom
     * returns 14, snapping to the end instead of failing.
     */
    public int findPositionAtY(final int X, final int Y)
    {
        int lastIndex = getItemCount();
        if (lastIndex > 0)
        {
            int last = getChildAt(lastIndex - 1).getBottom();
            if (Y > last)
            {
                return getFirstVisiblePosition() + (lastIndex - 1);
            }
        }

        return findPositionInRow(X, Y);
    }

    /**
     * Same as findPositionAtY, except that a Y below the last child returns -1.
     */
    public int findPositionAtBottom(final int X, final int Y)
    {
        int lastIndex = getItemCount();
        if (lastIndex > 0)
        {
            int last = getChildAt(lastIndex - 1).getBottom();
            if (Y > last)
            {
                return -1;
            }
        }

        return findPositionInRow(X, Y);
    }

    /**
     * Turns a raw screen Y into a window-relative one by subtracting the decor view's screen top;
     * the context has to be an Activity.
     */
    public float adjustForWindow(float y)
    {
        ((Activity) getContext()).getWindow().getDecorView()
                .getLocationOnScreen(windowLocation);
        return (y - windowLocation[1]);
    }

    /**
     * rawTouchY less the value from IMenu.getDetaStatusBar().
     */
    public float getDragY()
    {
        return rawTouchY - IMenu.getDetaStatusBar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While the drag view is shown every event is consumed; DOWN is only recorded, and the
        // other actions are moved to local X and getDragY before being handed on.
        if (dragView != null && dragView.isShown())
        {
            touchX = ev.getX();
            touchY = ev.getY();
            rawTouchY = ev.getRawY();

            // In the bottom multi-window pane raw Y is moved to window coordinates before it is
            // used.
            if (APP.isInMultiWindowBottom)
                rawTouchY = adjustForWindow(rawTouchY);

            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:

                    break;

                case MotionEvent.ACTION_MOVE:
                    ev.setLocation(touchX, getDragY());
                    dragView.handleDragEvent(ev);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    ev.setLocation(touchX, getDragY());
                    dragView.handleDragEvent(ev);
                    break;

                case MotionEvent.ACTION_UP:
                    ev.setLocation(touchX, getDragY());
                    dragView.handleDragEvent(ev);
                    break;
            }
            initialMotionY = touchY;
            initialMotionTime = ev.getEventTime();

            return true;
        }
        // Outside a drag, the pressed slot is recorded on DOWN and the event falls through to
        // GridView.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = (int) ev.getX();
            downRawY = (int) ev.getRawY();
            if (APP.isInMultiWindowBottom)
                downRawY = adjustForWindow(downRawY);
            // The pressed slot is also the one a click or a long press (drag) acts on.
            dragPosition = touchedPosition = findPosition(
                    (int) ev.getX(),
                    (int) ev.getY(),
                    (int) ev.getRawY());
        }
        // 拖选过程中拦截滑动
        if (enterSelectMode) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    return false;

                // Returning without calling super on UP keeps GridView from treating the end of a
                // sweep as a click.
                case MotionEvent.ACTION_UP:
                    return false;

                case MotionEvent.ACTION_MOVE:
                    return true;

            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Hit test over the attached children, stricter than findPositionInRow: a row spans its top
     * plus both offsets down to bottom minus bottomPadding, and X must lie inside the cover.
     * Returns -1 above the top padding, below the bottom edge, in a gap or, for ViewGridBookShelf
     * in select mode, inside the edit bar.
     */
    public int findPosition(final int x, final int y, final int rawY)
    {
        // 选择模式下触点位于编辑栏区域时不返回位置
        if (this instanceof ViewGridBookShelf)
        {
            if (this.enterSelectMode)
            {
                if (rawY <= this.editBarHeight)
                {
                    return -1;
                }
            }
        }

        int firstIndex = -1;
        int lastRow = -1;
        int lastIndex = -1;
        int scoll = 0;
        if (getParent() != null)
        {
            View parentView = (View) getParent();
            scoll = parentView.getScrollY();
        }
        // The parent's scroll is added to the lower limit, so touches in a scrolled container are
        // not cut off at the unscrolled bottom.
        if (y < getPaddingTop()
                || y > (getBottom() - getPaddingBottom() + scoll))
        {
            return -1;
        }
        int count = getChildCount();

        for (int i = 0; i < count; i += getNumColumns())
        {
            View firstChild = getChildAt(i);
            // An IAdView as first child is replaced by the second child for the first row's bounds
            // when more than one child exists.
            if (i == 0 && (firstChild instanceof IAdView) && count > 1)
                firstChild = getChildAt(i + 1);

            if (y <= firstChild.getBottom() - BookImageView.bottomPadding
                    && y >= firstChild.getTop() + getTopOffset()
                    + BookImageView.topOffset)
            {
                lastRow = i / getNumColumns();
                break;
            }
        }
        if (lastRow == -1)
        {
            return -1;
        }

        int numOfColumns = getNumColumns();

        int lastrowCount = count - getNumColumns() * (lastRow);
        if (lastrowCount < getNumColumns())
        {
            numOfColumns = count % getNumColumns();
        }

        for (int col = 0; col < numOfColumns; col++)
        {
            int childIndex = (lastRow * getNumColumns()) + col;
            View view = getChildAt(childIndex);
            // Example with left 0, right 200 and paddings of 10: x from 11 to 190 hits, and
            // anything else in the row gives -1.
            if (x <= view.getRight() - BookImageView.rightPadding
                    && x > (view.getLeft() + BookImageView.leftPadding))
            {
                lastIndex = col;
                break;
            }
        }
        if (lastRow != -1 && lastIndex != -1)
        {

            firstIndex = getFirstVisiblePosition();

            return firstIndex + lastRow * getNumColumns() + lastIndex;
        }
        return -1;
    }

    /**
     * Slides every cell between the two positions by one slot while a dragged book moves from
     * positionPrev to positionNow. The Rect is only a holder for four numbers, passed in the order
     * left, right, top, bottom. All animations run together for animDurationLong and set
     * canReorder at the end. Example with 3 columns from 1 to 4: cells 1 and 3 get X offset w, and
     * cell 2, a row end, gets the wrap offset.
     */
    public void animateShift(int positionPrev, int positionNow)
    {
        numColumnsCache = getNumColumns();
        boolean forward = positionNow > positionPrev;
        Rect drag = new Rect();

        AnimatorListenerAdapter startAnimListener = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                canReorder = true;

                super.onAnimationEnd(animation);
            }
        };

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animSet.addListener(startAnimListener);

        LinkedList<Animator> all = new LinkedList<>();

        if (forward)
        {
            for (int i = positionPrev; i < positionNow; i++)
            {
                // Get the child.
                int ci = i - getFirstVisiblePosition();
                View v = getChildAt(ci);

                if (v == null)
                {
                    // A detached cell borrows dragBounds and is animated on firstChildView.
                    drag.set(dragBounds);
                }
                else if ((i + 1) % numColumnsCache == 0)
                {
                    // 行尾的子项移到下一行行首
                    drag.set(-v.getWidth() * (numColumnsCache - 1),
                            v.getHeight(), 0, 0);
                }
                else
                {
                    drag.set(v.getWidth(), 0, 0, 0);
                }
                if (v == null)
                {
                    v = firstChildView;
                }

                all.add(ViewAnimations.animateTranslationXY(v, drag.left, drag.right,
                        drag.top,
                        drag.bottom, false));
            }
        }
        else
        {
            for (int i = positionPrev; i > positionNow; i--)
            {
                // Get the child.
                int ci = i - getFirstVisiblePosition();
                View v = getChildAt(ci);

                if (v != null)
                {
                    // (i + cols) % cols equals i % cols here, so this picks row-start cells, which
                    // get X offset (cols - 1) times w and Y offset -h.
                    if ((i + numColumnsCache) % numColumnsCache == 0)
                    {
                        // 行首的子项移到上一行行尾
                        drag.set(v.getWidth() * (numColumnsCache - 1),
                                -v.getHeight(), 0, 0);
                    }
                    else
                    {
                        drag.set(-v.getWidth(), 0, 0, 0);
                    }

                    all.add(ViewAnimations.animateTranslationXY(v, drag.left, drag.right,
                            drag.top,
                            drag.bottom, false));
                }
            }
        }

        animSet.playTogether(all);

        animSet.setDuration(animDurationLong);
        animSet.start();
    }

    /**
     * The flag is cleared whether or not the request went through, so each suppression lasts for
     * one call.
     */
    @Override
    public void requestLayout()
    {
        if (!suppressRequestLayout)
        {
            super.requestLayout();
        } suppressRequestLayout = false;
    }

    /**
     * Animates every cell from currentPosition down to position, inclusive, for animDurationMid
     * with fill on. A row-end cell, where (i + 1) % cols is 0, gets right (-w - Util.distance)
     * times (cols - 1) and bottom h plus getExtraHeight(); others get right w plus Util.distance.
     * Example with 4 columns from 7 to 5: cell 7 wraps, cells 6 and 5 do not.
     */
    public void animateRestore(int currentPosition, int position)
    {
        numColumnsCache = getNumColumns();
        Rect drag = new Rect();

        Animation.AnimationListener endAnimListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                canReorder = true;
            }
        };

        int increDragLeft = (Util.distance);
        int newDistScope = getExtraHeight();
        for (int i = currentPosition; i >= position; i--)
        {
            // Get the child.
            int ci = i - getFirstVisiblePosition();
            View v = getChildAt(ci);

            if (v != null)
            {
                if ((i + 1 + numColumnsCache) % numColumnsCache == 0)
                {
                    drag.set(0, 0, (-v.getWidth() - Util.distance)
                            * (numColumnsCache - 1), v.getHeight()
                            + newDistScope);
                }
                else
                {
                    drag.set(0, 0, v.getWidth() + increDragLeft, 0);
                }

                // 只有最后两个子项的动画带结束监听
                if (i > position + 1)
                {
                    ViewAnimations.animateTranslateWithFill(v, drag.left,
                            drag.right, drag.top, drag.bottom,
                            animDurationMid, true, null);

                }
                else
                {
                    ViewAnimations.animateTranslateWithFill(v, drag.left,
                            drag.right, drag.top, drag.bottom,
                            animDurationMid, true,
                            endAnimListener);

                }

            }
        }
    }

    public void setBookShelfFragment(BookShelfFragment b)
    {
        bookShelfFragment = b;
    }

    public BookShelfFragment getBookShelfFragment()
    {
        return bookShelfFragment;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getNumColumns() {
        return super.getNumColumns();
    }

    /**
     * Keeps a typed reference for drag selection; any other adapter type throws
     * IllegalArgumentException before GridView sees it.
     */
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof BookshelfSelector)) {
            throw new IllegalArgumentException("Adapter must be implement IDragSelectAdapter.");
        }
        dragSelectAdapter = (BookshelfSelector) adapter;
        super.setAdapter(adapter);
    }

    /**
     * Only sets the gate flag and always returns true; start and reached indices are left as they
     * were.
     */
    public boolean startDragSelection(boolean addMinus) {
        dragSelectActive = addMinus;
        logDebug("Drag selection initialized, starting at index %d.", dragStartIndex);
        return true;
    }

    /**
     * Refuses a second start while active, clears the tracking indices, and fails with the gate
     * closed if the cell can't be selected. Otherwise it selects the cell at once and opens the
     * gate only when selectRemove is true.
     */
    public boolean startDragSelectionAt(boolean selectRemove, int itemIndex) {
        if (selectRemove && dragSelectActive) {
            logDebug("Drag selection is already active.");
            return false;
        }
        lastDraggedIndex = -1;
        minReachedIndex = -1;
        maxReachedIndex = -1;
        if (!dragSelectAdapter.canSelectItem(itemIndex)) {
            dragSelectActive = false;
            dragStartIndex = -1;
            lastDraggedIndex = -1;
            logDebug("Index %d is not selectable.", itemIndex);
            return false;
        }
        dragSelectAdapter.setItemSelected(itemIndex, true);
        dragSelectActive = selectRemove;
        dragStartIndex = itemIndex;
        lastDraggedIndex = itemIndex;
        logDebug("Drag selection initialized, starting at index %d.", itemIndex);
        return true;
    }

    /**
     * Runs before children and onTouchEvent. With no adapter or no items it falls straight through
     * to GridView.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent can) {
        if (dragSelectAdapter == null) {
            logDebug("No IDragSelectAdapter has been set.");
            return super.dispatchTouchEvent(can);
        }
        if (dragSelectAdapter.getItemCount() == 0) {
            logDebug("Adapter reported 0 item count.");
            return super.dispatchTouchEvent(can);
        }

        if (dragSelectActive) {
            int currentX = (int) can.getX();
            int currentY = (int) can.getY();
            int rawY = (int) can.getRawY();
            switch (can.getAction()) {
                // DOWN starts a fresh gesture: the sweep start, direction and last index are
                // cleared so a new start cell is chosen on the first move.
                case MotionEvent.ACTION_DOWN:
                    dragMoved = false;
                    enterSelectMode = false;

                    downX = (int) can.getX();
                    downY = (int) can.getY();

                    minReachedIndex = -1;
                    maxReachedIndex = -1;
                    lastDraggedIndex = -1;
                    dragStartIndex = -1;
                    dragDirection = 0;
                    break;
                case MotionEvent.ACTION_MOVE:

                    int itemPosition = -1;
                    boolean move = false;

                    float transYDiff = currentY - downY;
                    float transXDiff = currentX - downX;

                    // Squared distance avoids a square root. Example with slop 8: dx 6, dy 6 gives
                    // 72 >= 64, so the gesture has moved.
                    move = transXDiff * transXDiff + transYDiff * transYDiff >= touchSlop * touchSlop;

                    if (dragDirection == 0 && move) {
                        // Ties count as vertical, so a pure diagonal leaves the sweep off for the
                        // rest of the gesture.
                        dragDirection = (Math.abs(currentX - downX) > Math.abs(currentY - downY)) ? 2 : 1;
                    }
                    if (move) {
                        dragMoved = true;
                    }

                    logDebug("before lastDraggedIndex:" + lastDraggedIndex + " mEnterSelectMode:" + enterSelectMode + " mToBeSelected:" + toBeSelected + " mBookDragView:" + dragView + " minReached:" + minReachedIndex + " maxReached:" + maxReachedIndex + " getShelfMode:" + BookshelfManager.getInstance().getViewMode());

                    // Sweeping needs a horizontal gesture past slop, no drag view, and edit mode
                    // from inEditMode or the shelf's Edit_Normal view mode.
                    if (dragDirection == 2 && dragMoved && dragView == null && ( inEditMode || BookshelfManager.getInstance().getViewMode() == BookShelfFragment.ShelfMode.Edit_Normal) ) {
                        itemPosition = findPosition(currentX, currentY, rawY);

                        // 记录拖选起点及其要设置的选中状态
                        if (dragStartIndex == -1 && itemPosition != -1) {
                            if (dragSelectAdapter.canSelectItem(itemPosition)) {
                                dragStartIndex = itemPosition;
                                toBeSelected = !dragSelectAdapter.isItemSelected(itemPosition);

                            }
                        }

                        // Skips moves that stay on the last changed cell, so one cell is not
                        // toggled repeatedly.
                        if (itemPosition != -1 && lastDraggedIndex != itemPosition) {
                            // 已进入拖选或横向拖动时才选择
                            if (enterSelectMode || Math.abs(currentX - downX) > Math.abs(currentY - downY)) {
                                lastDraggedIndex = itemPosition;

                                dragSelectAdapter.setItemSelected(itemPosition, toBeSelected);

                                enterSelectMode = true;
                                // Consuming the MOVE keeps GridView from scrolling or pressing
                                // while the sweep changes cells.
                                return true;
                            }
                        }
                        logDebug("after lastDraggedIndex:" + lastDraggedIndex + " itemPosition:" + itemPosition + " minReached:" + minReachedIndex + " maxReached:" + maxReachedIndex);
                        logDebug("Drag selection is active");
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    dragDirection = 0;
                    // A finished sweep in Edit_Normal is reported once and its UP consumed, so it
                    // does not become a click.
                    if (dragMoved && BookshelfManager.getInstance().getViewMode() == BookShelfFragment.ShelfMode.Edit_Normal && enterSelectMode) {
                        ClickStatHelper.reportEvent("fast_book", "", "", "", "", "edit");
                        return true;
                    }
                    break;
            }
        } else {
            // With the gate closed, both flags are cleared so onTouchEvent does not intercept the
            // gesture.
            enterSelectMode = false;
            dragMoved = false;
            logDebug("Drag selection is not active.");
        }


        return super.dispatchTouchEvent(can);
    }

    /**
     * Selects the range between rangeStart and rangeEnd and clears the cells reached earlier that
     * now lie outside it. Example: start 5, end 8, min 3, max 10 selects 5 to 8 and clears 9, 10,
     * 3 and 4.
     */
    private void selectRange(int rangeStart, int rangeEnd, int minReached, int maxReached)
    {
        LOG.I("", "selectRange from:" + rangeStart + " to:" + rangeEnd + " min:" + minReached + " max:" + maxReached);
        if (rangeStart == rangeEnd) {
            // drag select started, but haven't moved yet
            for (int i = minReached; i <= maxReached; i++) {
                if (i != rangeStart)
                    dragSelectAdapter.setItemSelected(i, false);
            }
            return;
        }

        if (rangeEnd < rangeStart) {
            // dragging upwards
            for (int i = rangeEnd; i <= rangeStart; i++)
                dragSelectAdapter.setItemSelected(i, true);
            // deselect items before the new range
            if (minReached > -1 && minReached < rangeEnd) {
                for (int i = minReached; i < rangeEnd; i++) {
                    if (i != rangeStart)
                        dragSelectAdapter.setItemSelected(i, false);
                }
            }
            // Upward: cells below the start reached earlier, up to maxReached, are cleared.
            if (maxReached > -1) {
                for (int i = rangeStart + 1; i <= maxReached; i++)
                    dragSelectAdapter.setItemSelected(i, false);
            }
        } else {
            for (int i = rangeStart; i <= rangeEnd; i++)
                dragSelectAdapter.setItemSelected(i, true);
            if (maxReached > -1 && maxReached > rangeEnd) {
                for (int i = rangeEnd + 1; i <= maxReached; i++) {
                    if (i != rangeStart)
                        dragSelectAdapter.setItemSelected(i, false);
                }
            }
            // Downward: cells above the start reached earlier, from minReached, are cleared.
            if (minReached > -1) {
                for (int i = minReached; i < rangeStart; i++)
                    dragSelectAdapter.setItemSelected(i, false);
            }
        }
    }

}
