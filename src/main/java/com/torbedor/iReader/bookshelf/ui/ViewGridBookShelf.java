/*
 * Renders a bookshelf grid over a top background and a shelf-layer drawable repeated behind its
 * rows, and runs long-press drag-and-drop of its items. A long press calls startDrag, which
 * snapshots the pressed item into a BookDragView hosted in a full-screen popup. That view reports
 * moves and releases through dragTouchListener and animation ends through dragListener. Hovering
 * either highlights an item as a merge target or, after a dwell, reorders shelf orders in
 * DBAdapter; a release merges into a folder, makes a new folder, or flies back. attachExternalDrag
 * accepts a drag begun elsewhere and inserts that book into the shelf, while fields such as
 * dragPosition, hoverPosition, dragState and animationFinished carry state between these steps.
 */
package com.torbedor.iReader.bookshelf.ui;

import listener.OnGridRefreshListener;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import book.BookInfo;

import app.bookshelf.CloudSyncManager;
import app.bookshelf.MainTabConfig;

import app.bookshelf2.BookCoverDrawable;
import app.bookshelf2.BookshelfManager;
import shelfui.ViewActionListener;
import shelfedit.BookItemClickListener;

import shelfdata.ShelfCursorData;
import reader.callback.CountListener;
import reader.callback.SecondIntListener;
import reader.callback.IndexListener;
import reader.callback.IntListener;
import reader.callback.MotionListener;
import reader.callback.ProgressListener;
import reader.callback.ReaderEventListener;
import reader.callback.TouchListener;
import reader.callback.ValueListener;

/**
 * 书架网格视图
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf {

    public static final int KIND_NONE = 0;
    public static final int KIND_ACTIVE = 1;

    /**
     * Height in pixels of one shelf strip, copied from BookImageView.cachedHeight on each custom
     * onDraw; while it is -1 no shelf layers are painted.
     */
    public int stripHeight = -1;

    /**
     * 当前滑向的位置
     */
    public int hoverPosition = -1;

    /**
     * Hover kind of the current move: -1 when over nothing or over the dragged item's own slot, 0
     * when the touch is inside the hovered item's cover rectangle (merge target), 1 when it is
     * over the hovered item but outside that rectangle (reorder target). Release handlers merge
     * only when it is 0.
     */
    public int dragState = -1;

    /**
     * Scale the floating drag view has reached; each new drag-view animation starts from it, and
     * dragListener sets it to 1.1 or 0.95 when the grow or shrink animations end.
     */
    public float dragScale = 1.0f;

    /**
     * Filled by loadBackground; onDraw paints the custom background only when both are non-null.
     */
    public Drawable centerDrawable;
    public Drawable topDrawable;


    /**
     * viewTop from the previous measuring pass; updateLayoutPosition measures the window location
     * again whenever it differs from the current viewTop.
     */
    public int lastHeaderTop = -1;

    /**
     * Receives onChanged through notifyShelfChanged after each shelf database write, so the grid
     * data can be reloaded.
     */
    public ShelfCursorData shelfChangeListener;

    /**
     * Set by attachExternalDrag; while true onExternalDragMove ignores moves and
     * onExternalDragRelease only stores a copy of the release event in pendingEvent.
     */
    public boolean externalDragging;
    /**
     * True when the dragged item is a folder: a folder is never merged into another item, and
     * reorderTo looks up and writes its order by class name instead of id.
     */
    public boolean draggingFolder;
    /**
     * When true, updateLayoutPosition and updateSecondPosition skip all measuring; resetDragState
     * clears it at the start of each long press.
     */
    public boolean layoutLocked;

    /**
     * dragPosition saved just before a reorder, so the pre-draw callback can animate the items
     * between the old and new slot.
     */
    public int lastDragPosition = -1;
    /**
     * Hover position of the previous move event; a different value on the next event restarts the
     * dwell timer.
     */
    public int lastHoverPosition = -1;
    /** 书架头部在窗口中的位置, -1 = 未知 */
    public int viewTop = -1;
    /** 顶部自动滚动的触发边界 */
    public int topScrollEdge;
    /**
     * Cleared when the drag view reports action 1 and set again on action 2; moves and reorders
     * are skipped while a drag-view animation runs.
     */
    public boolean animationFinished = true;
    /**
     * True while autoScrollTask keeps reposting itself; onDragMove returns at once while it is
     * set.
     */
    public boolean autoScrolling;
    /**
     * When true, a long press still resets drag state but never starts a drag.
     */
    public boolean longPressBlocked;
    /** 删除后的重新载入尚未画出 */
    public boolean isDeleting;

    /**
     * Every constructor calls init after the superclass constructor, which sets padding,
     * background drawables and the click and long-click handlers.
     */
    public ViewGridBookShelf(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Window positions are refreshed before the children draw, so autoScrollTask and the
        // fly-in animations read current values of viewTop, topScrollEdge, Util.position1 and
        // Util.position2.
        updateLayoutPosition();
        updateSecondPosition();
        super.dispatchDraw(canvas);
        ShelfDrawListener listener = dispatchDrawListener;
        if (listener != null) {
            // Runs after all children have been drawn, so the listener sees the finished frame.
            listener.onAfterDraw();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        BookShelfFragment fragment = bookShelfFragment;
        // While the fragment reports touches as blocked, each event is consumed here and never
        // reaches the grid or its children.
        if (fragment != null && fragment.isTouchBlocked()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas canvas) {


        // Only the first draw records a timing mark; the flag stays set for the life of the view.
        if (!firstDrawLogged) {
            firstDrawLogged = true;
            LOG.time("onDraw");
        }


        // Without both drawables or without any child, only the default drawing runs and the shelf
        // background is skipped.
        if (topDrawable != null && centerDrawable != null && getChildCount() > 0) {
            updateLayoutPosition();
        } else {
            super.onDraw(canvas);
            return;
        }

        // topDrawable fills from y 0 down to the first child's top; shelf layers then repeat every
        // stripHeight pixels until the bottom of the visible area (height plus scroll). For a 1000
        // px view, first child at 40 and strips of 300, layers start at 40, 340, 640 and 940.
        int top = getChildAt(0).getTop();
        topDrawable.setBounds(0, 0, getWidth(), top);
        topDrawable.draw(canvas);

        // The strip height follows the item height cached by BookImageView; onSizeChanged resets
        // that cache to -1, which suppresses the layers until items are measured again.
        stripHeight = BookImageView.cachedHeight;
        if (stripHeight != -1) {
            for (; top < getHeight() + getScrollY(); top += stripHeight) {
                drawShelfLayer(top, canvas);
            }
        }

        // Children and default content are drawn over the background painted above.
        super.onDraw(canvas);
    }

    /**
     * Paints centerDrawable shifted down by top; its bounds span the whole view, so each layer
     * reaches past the bottom and later layers paint over the lower part of earlier ones.
     */
    private final void drawShelfLayer(int top, Canvas canvas) {
        if (centerDrawable != null) {
            canvas.save();
            canvas.translate(0.0f, top);
            centerDrawable.setBounds(0, 0, getWidth(), getHeight());
            centerDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Clearing the cached item height makes onDraw skip shelf layers until items report a
        // height for the new size.
        BookImageView.cachedHeight = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Issues a scroll that aligns the position to the top and then the plain smooth scroll;
        // anything thrown by either is logged and swallowed.
        try {
            super.smoothScrollToPositionFromTop(position, 0);
            super.smoothScrollToPosition(position);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Handles each move of an in-grid drag. After a dwell of dragThresholdR on one item, a slow
     * touch inside its cover rectangle highlights it as a merge target and shrinks the drag view;
     * a touch beside the cover waits a further dragThresholdS and then reorders the dragged item
     * into that slot. It reads touchX and touchY but does not update them.
     */
    private void onDragMove(MotionEvent ev) {


        if (autoScrolling) {
            return;
        }

        // Every move resets the click timer and schedules autoScrollTask 10 ms later, so edge
        // scrolling can begin while the finger rests near an edge.
        Util.resetLastClickTime();
        postDelayed(autoScrollTask, 10L);
        // reorderTo clears canReorder and resetDragState sets it, so at most one reorder happens
        // per long press.
        if (!canReorder) {
            return;
        }

        if (!animationFinished) {
            return;
        }

        int hoverPosition = findPositionAtBottom((int) touchX, (int) touchY);
        final long now = ev.getEventTime();

        // Landing on no item (-1) or on the dragged item's own slot drops any merge highlight and
        // restores the drag scale.
        if (hoverPosition == dragPosition || hoverPosition == -1) {
            dragState = -1;
            restoreDragScale();
            clearHoverTarget();


        } else {

            // Moving onto a different item removes the previous highlight and restarts the dwell
            // timer for the new one.
            if (hoverPosition != lastHoverPosition) {

                restoreDragScale();
                clearHoverTarget();


                hoverStartTime = now;
            }
            if (now - hoverStartTime > dragThresholdR) {

                // Vertical speed since the initial motion in pixels per second; 60 px over 200 ms
                // gives 300. Above three touch slops per second this event is skipped, so a quick
                // pass over items neither merges nor reorders.
                if ((int) (Math.abs(touchY - initialMotionY) * 1000.0f / (now - initialMotionTime)) > touchSlop * 3) {
                    return;
                }

                // Adapter positions become child indexes by subtracting the first visible
                // position; an ad view at child 0 is never a drop target.
                int index = hoverPosition - getFirstVisiblePosition();
                if (isAdView(index)) {
                    return;
                }
                BookImageView hoverView = (BookImageView) getChildAt(index);
                if (hoverView == null) {
                    return;
                }
                // Inner cover rectangle of the hovered item: its bounds shrunk by the item's side
                // and bottom paddings and the column padding, with the top moved down by the top
                // margin and offset. Inside it means merge, outside means reorder.
                Rect rect = new Rect(hoverView.getLeft() + BookImageView.leftPadding
                        + columnPaddingPx,
                        hoverView.getTop() + BookImageView.topMargin + BookImageView.topOffset,
                        hoverView.getRight() - BookImageView.rightPadding - columnPaddingPx,
                        hoverView.getBottom() - BookImageView.bottomPadding);

                if (rect.contains((int) touchX, (int) touchY)) {
                    // Entering the merge state restarts the dwell timer once, not on every move
                    // inside it.
                    if (dragState != 0) {
                        hoverStartTime = now;
                    }
                    dragState = 0;
                    // A dragged folder cannot merge into another item, so the hover state is
                    // cancelled instead of highlighting.
                    if (draggingFolder) {
                        cancelHoverState();
                        return;
                    }
                    BEvent.event("ps0603");

                    // Only one item stays highlighted: a different earlier target is unhighlighted
                    // before the new one.
                    if (this.hoverPosition != -1 && this.hoverPosition != hoverPosition) {
                        clearHoverTarget();
                    }
                    highlight(hoverView);
                    shrinkDragScale();
                    this.hoverPosition = hoverPosition;


                } else {
                    if (dragState != 1) {
                        hoverStartTime = now;
                    }
                    dragState = 1;
                    restoreDragScale();

                    clearHoverTarget();

                    // Edge guards before reordering: moving forward with the touch in the left gap
                    // of a row's first column, or backward in the right gap of a row's last
                    // column, does nothing. Moving forward with the touch left of the hovered
                    // item's inner right edge targets the slot before it; dragging item 2 over the
                    // left part of item 6 in a 4-column grid gives 6 % 4 = 2, so the target
                    // becomes 5.
                    if (now - hoverStartTime > dragThresholdS) {
                        if (hoverPosition > dragPosition && hoverPosition % getNumColumns() == 0
                                && touchX < hoverView.getLeft() + BookImageView.leftPadding
                                + columnPaddingPx) {
                            return;
                        }
                        if (hoverPosition < dragPosition && (hoverPosition + 1) % getNumColumns() == 0
                                && touchX > hoverView.getRight() - BookImageView.rightPadding
                                - columnPaddingPx) {
                            return;
                        }
                        if (hoverPosition > dragPosition
                                && touchX < hoverView.getRight() - BookImageView.rightPadding
                                - columnPaddingPx
                                && touchY < hoverView.getBottom()) {
                            hoverPosition--;
                        }


                        // When the adjusted slot equals the dragged item's own slot, no reorder
                        // happens and the hover state is cancelled.
                        if (hoverPosition != dragPosition) {
                            reorderTo(hoverPosition);
                        } else {
                            cancelHoverState();
                        }
                    }

                }

            }
        }

        // Stores the possibly adjusted position so the next move can tell whether the hovered item
        // changed.
        lastHoverPosition = hoverPosition;
    }

    /**
     * 拖动到边缘时自动滚动
     */
    public Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {

            // Downward case: the raw touch is below the bottom edge less headerOffset and half an
            // item height, plus 20 dp, and content remains below: either the last item is not
            // visible or the last visible item ends past the visible bottom. headerOffset is
            // subtracted from that bottom only when the parent is scrolled.
            if (dragView != null && dragView.isShown()
                    && rawTouchY > getHeight() - headerOffset - BookImageView.innerHeight / 2
                    + Util.dipToPixel2(getContext(), 20)
                    && (getLastVisiblePosition() != getCount() - 1
                    || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop()
                    + BookImageView.cachedHeight > getHeight()
                    - (getParent() != null && ((View) getParent()).getScrollY() == 0 ? 0 : headerOffset))) {

                BookShelfFragment fragment = bookShelfFragment;
                // The fragment may veto scrolling; the task then ends without reposting and leaves
                // autoScrolling as it was.
                if (fragment != null && !fragment.canAutoScroll()) {
                    return;
                }

                autoScrolling = true;
                // Scrolls edgePaddingPx over 10 ms and reposts itself every 10 ms while the
                // condition holds; the merge highlight is dropped because the items under the
                // finger are moving.
                ViewGridBookShelf.this.smoothScrollBy(edgePaddingPx, 10);
                postDelayed(autoScrollTask, 10L);
                restoreDragScale();
                clearHoverTarget();
                return;
            }

            // Upward case: the raw touch is above topScrollEdge and content lies above, either
            // because the first item is scrolled off or because the first child's top is less than
            // the top padding plus edgePaddingPx.
            if (dragView != null && dragView.isShown()
                    && rawTouchY < topScrollEdge
                    && (getFirstVisiblePosition() != 0 || getChildAt(0)
                    .getTop() < getPaddingTop() + edgePaddingPx)) {


                autoScrolling = true;
                int dy = -edgePaddingPx;

                boolean killLater = false;
                // Near the very top the step is shortened to the remaining distance and the task
                // stops after it; with zero top padding, edgePaddingPx 30 and the first child at
                // -12, dy becomes -12 instead of -30 and nothing is reposted.
                if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() < 0
                        && getChildAt(0).getTop() - getPaddingTop() > dy) {
                    dy = getChildAt(0).getTop() - getPaddingTop();
                    killLater = true;
                }

                ViewGridBookShelf.this.smoothScrollBy(dy, 10);
                if (!killLater) {
                    postDelayed(autoScrollTask, 10L);
                } else {
                    autoScrolling = false;
                }
                restoreDragScale();
                clearHoverTarget();
                return;
            }
            // Neither edge applies, so auto-scrolling ends and the task is not reposted until the
            // next move schedules it.
            autoScrolling = false;
        }
    };

    /**
     * Cancels any pending run of autoScrollTask and clears the flag so moves are handled again.
     */
    public void stopAutoScroll() {
        removeCallbacks(autoScrollTask);
        autoScrolling = false;
    }

    /**
     * Recomputes the offset from the top bar offset and title bar height; unlike setHeaderOffset
     * it leaves the padding untouched.
     */
    public void refreshHeaderOffset() {
        headerOffset = computeHeaderOffset();
    }

    /**
     * Loads both background drawables and requests a redraw through postInvalidate, which works
     * from any thread; if loading throws, the exception is dropped and no redraw is requested.
     */
    public void loadBackground() {
        try {
            centerDrawable = APP.getResources().getDrawable(R.drawable.bookshelf_layer_center);
            topDrawable = APP.getResources().getDrawable(R.drawable.bookshelf_top_bg);
            postInvalidate();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True for an empty adapter or when no first child exists; otherwise only when position 0 is
     * first and its top sits exactly at the list's top padding.
     */
    public boolean isAtTop() {
        if (getCount() == 0) {
            return true;
        }
        View topView = getChildAt(0);
        if (topView != null) {
            return getFirstVisiblePosition() == 0 && topView.getTop() == getListPaddingTop();
        }

        return true;
    }


    /**
     * Copy of a release that arrived while externalDragging was true; scrollListener replays it
     * when the fragment reports 2, and resetDragState recycles it.
     */
    public MotionEvent pendingEvent;

    /**
     * 准备拖动
     */
    public void resetDragState() {
        // Called from the long-click handler before any drag starts: clears hover, scale and
        // speed-tracking state, allows one reorder again and frees a stored release event.
        layoutLocked = false;
        hoverPosition = -1;
        lastHoverPosition = -1;
        dragState = -1;
        dragScale = 1.0f;
        initialMotionY = 0f;
        initialMotionTime = 0L;
        canReorder = true;
        if (pendingEvent != null) {
            pendingEvent.recycle();
            pendingEvent = null;
        }
    }

    /**
     * 监听书架滚动状态
     */
    public void registerScrollListener() {
        // Hands scrollListener to the fragment as its folder-drop listener; bookShelfFragment must
        // already be set or this throws.
        bookShelfFragment.setFolderDropListener(scrollListener);
    }

    public IntListener scrollListener = new IntListener() {

        @Override
        public void onInt(int data) {
            // A value of 2 while a release event is stored replays that release through
            // onExternalDragRelease.
            if (data == 2 && pendingEvent != null) {
                onExternalDragRelease(pendingEvent);
            }
        }
    };

    public TouchListener touchListener = new TouchListener() {

        @Override
        public void onTouch(int action, MotionEvent ev, float initialMotionY, long initialMotionTime) {
            // For external drags action 2 goes to onExternalDragRelease and action 1 to
            // onExternalDragMove; both are ignored unless the drag view is shown.
            if (action == 2) {
                if (dragView != null && dragView.isShown()) {
                    onExternalDragRelease(ev);
                }
            } else if (action == 1) {
                if (dragView != null && dragView.isShown()) {
                    onExternalDragMove(ev, initialMotionY, initialMotionTime);
                }
            }

        }

    };

    public ReaderEventListener dragListener = new ReaderEventListener() {

        @Override
        public void onReaderEvent(int action, int value1, int value2) {
            // Action 1 marks a drag-view animation as running and action 2 as finished; on finish
            // value1 is the end code passed to animateTo and picks the follow-up below.
            if (action == 2) {
                animationFinished = true;
                switch (value1) {
                    // Code 31 comes from moveBookToShelf. value2 is stored as the shelf order,
                    // matching the targetOrder sent with it.
                    case 31: {
                        // Stores the book in the default class at that order, sets the adapter
                        // progress to -100 as the other finish cases do, then refreshes the book
                        // and releases the drag view.
                        dragView.settling = false;
                        BookInfo bookInfo = dragBookInfo;
                        long id = bookInfo.createTime;
                        bookInfo.className = DBAdapter.SHELF_CLASS_DEFAULT;

                        DBAdapter.getInstance().updateBookClass(id, DBAdapter.SHELF_CLASS_DEFAULT);
                        DBAdapter.getInstance().updateShelfItemAll(id, DBAdapter.SHELF_CLASS_DEFAULT, -1, value2, DBAdapter.SHELF_TYPE_BOOK);
                        if (shelfAdapter != null) {
                            shelfAdapter.setProgress(-100);
                        }
                        finishMoveToShelf();
                    }
                    break;
                    // Codes 13 and 14 end the animations from restoreDragScale and
                    // shrinkDragScale; recording the reached scale lets the next animation start
                    // from it.
                    case 13:
                        dragScale = 1.1f;
                        break;
                    case 14:
                        dragScale = 0.95f;
                        break;
                    // Code 12 ends the flight back onto the item's own visible slot from
                    // animateBackToOrigin: auto-scroll stops, the adapter progress is set to -100
                    // and the original item is shown again before the popup closes.
                    case 12: {
                        stopAutoScroll();
                        dragView.settling = false;
                        if (shelfAdapter != null) {
                            shelfAdapter.setProgress(-100);
                        }
                        restoreDraggedItem();
                    }
                    break;
                    // Code 15 ends a flight toward an off-screen slot; the popup is dismissed on a
                    // later pass of the message loop through post.
                    case 15: {
                        stopAutoScroll();
                        dragView.settling = false;
                        if (shelfAdapter != null) {
                            shelfAdapter.setProgress(-100);
                        }
                        ViewGridBookShelf.this.post(new Runnable() {

                            @Override
                            public void run() {
                                dismissDragPopup();
                            }
                        });
                    }
                    break;
                    // Code 10 ends the lift animation from startDrag: the drag view has reached
                    // scale 1.1 and the long-click callback fires for the dragged item.
                    case 10: {
                        dragView.pendingDrop = false;
                        dragScale = 1.1f;
                        notifyItemSelected();
                    }
                    break;
                    default:
                        break;
                }
            } else if (action == 1) {
                animationFinished = false;
            }

        }

    };
    /**
     * Routes drag-view motion to the in-grid handlers: action 1 to onDragMove and action 2 to
     * onDragRelease.
     */
    public MotionListener dragTouchListener = new MotionListener() {

        @Override
        public void onMotion(int action, MotionEvent ev) {
            if (action == 1) {
                onDragMove(ev);
            } else if (action == 2) {
                onDragRelease();
            }

        }

    };

    /**
     * Opens a slot for an externally dragged book at position, once per drag, guarded by
     * dragPosition being -1 and folderCreated being false. Orders from the target's order to the
     * last order shift by one and the book takes the target's old order; a type-13 item or no
     * usable target puts it after the last order. After the adapter reloads, the pre-draw callback
     * adopts position as dragPosition. Returns false when a slot was already opened.
     */
    private boolean insertIntoShelfAt(final int position) {
        if (dragPosition == -1 && !folderCreated) {
            int lastOrder = -1;
            int newOrder = -1;
            int targetOrder = -1;
            int index = position - getFirstVisiblePosition();
            if (!isAdView(index)) {
                BookImageView targetView = (BookImageView) getChildAt(index);
                if (targetView != null) {
                    targetView.clearBottomLabelText();
                    BookInfo bookInfo = targetView.getBookAt(0);
                    if (bookInfo != null) {
                        // A folder target is found by its class name, a book target by its id.
                        if (targetView.folderMode) {
                            newOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                                    bookInfo.className);
                            lastOrder = DBAdapter.getInstance().queryLastOrder();
                            DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(
                                    newOrder, lastOrder);
                        } else {
                            if (bookInfo.type == 13) {
                                newOrder = DBAdapter.getInstance().queryLastOrder() + 1;
                            } else {
                                targetOrder = DBAdapter.getInstance().queryShelfOrderById(
                                        bookInfo.createTime);
                                lastOrder = DBAdapter.getInstance().queryLastOrder();
                                DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(
                                        targetOrder, lastOrder);
                                newOrder = targetOrder;
                            }
                        }
                    }
                }
            }
            // Fallback when no target supplied an order; an empty shelf reporting a last order of
            // -1 gives 0, and Math.max keeps the order from going negative.
            newOrder = newOrder == -1 ? Math.max(0, DBAdapter.getInstance().queryLastOrder() + 1) : newOrder;

            long bookId = dragBookInfo.createTime;
            // 更新文件在书架中位置信息
            DBAdapter.getInstance().updateShelftype(bookId, DBAdapter.SHELF_TYPE_BOOK);
            DBAdapter.getInstance().updateShelfOrderById(bookId, newOrder);
            // The book leaves its previous class, and that folder is deleted if it is now empty.
            DBAdapter.getInstance().deleteFolderIfIsEmpty(dragBookInfo.className);

            // The adapter must implement ProgressListener or this cast throws; it receives the
            // inserted position before the shelf reload.
            shelfAdapter = (ProgressListener) getAdapter();
            shelfAdapter.setProgress(position);
            notifyShelfChanged();
            // Blocks a second insertion for the same external drag.
            folderCreated = true;
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so it runs only for the first frame after the
                    // reload, when the children reflect the new data.
                    observer.removeOnPreDrawListener(this);
                    dragPosition = position;
                    int lastPosition = getLastVisiblePosition();
                    // The shift animation runs only when the local count is above 1.
                    if (CloudSyncManager.getInstance().getLocalCount() > 1) {
                        animateShift(lastPosition, dragPosition);
                    }
                    return true;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Grows the drag view from its current scale back to 1.1 over 200 ms at the current touch
     * point, only while its enlarged flag is set; the flag is cleared first so repeated calls
     * start nothing new.
     */
    private void restoreDragScale() {
        BookDragView view = dragView;
        if (view != null && view.enlarged) {
            view.enlarged = false;
            float x = touchX;
            view.animateTo(x, x, getDragY(), getDragY(),
                    dragScale, 1.1f, 200L, 13, -1);
        }
    }

    /**
     * Shrinks the drag view to 0.95 over 200 ms to show a merge target; it and restoreDragScale
     * toggle the same flag, so each change of state starts one animation.
     */
    private void shrinkDragScale() {
        BookDragView view = dragView;
        if (view != null && !view.enlarged) {
            view.enlarged = true;
            float x = touchX;
            view.animateTo(x, x, getDragY(), getDragY(),
                    dragScale, 0.95f, 200L, 14, -1);
        }
    }


    /**
     * Removes the color filter from the dragged item's single cover and reports the item to
     * selectionCallback as a long click; an ad header or missing child makes it do nothing.
     */
    private void notifyItemSelected() {
        int index = dragPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView downloadView = (BookImageView) getChildAt(index);
        if (selectionCallback != null && downloadView != null) {
            BookCoverDrawable coverDrawable = downloadView.getSingleCover();
            if (coverDrawable != null) {
                coverDrawable.setColorFilter(null);
            }
            selectionCallback.onLongClick(downloadView, 0);
        }
    }

    /**
     * Only child index 0 is checked for an ad view; callers pass child indexes, not adapter
     * positions.
     */
    private boolean isAdView(int index) {
        return index == 0 && getChildAt(index) instanceof IAdView;
    }

    /**
     * Dismiss errors are logged, and dragPopup is cleared in every case so later calls do nothing.
     */
    private void dismissDragPopup() {
        try {
            if (dragPopup != null && dragPopup.isShowing()) {

                dragPopup.dismiss();

            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            dragPopup = null;
        }
    }

    /**
     * Header offset in pixels: the top bar offset plus the title bar height; init applies it as
     * the grid's top padding.
     */
    private int computeHeaderOffset() {
        return BookSHUtil.getTopBarOffset()
                + getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
    }


    public boolean firstDrawLogged;


    private float getCurrentTouchY() {
        return touchY;
    }

    /**
     * 在dispatchDraw中调用，计算自身在窗口中的位置
     */
    private void updateLayoutPosition() {
        // Measures only when viewTop is unknown or differs from the value of the previous pass.
        // viewTop is the window y less the status-bar delta, and becomes -1 again when the window
        // y equals the status bar height, so the next draw measures once more.
        if (!layoutLocked) {
            if (viewTop == -1 || lastHeaderTop != viewTop) {
                lastHeaderTop = viewTop;

                int[] location = new int[2];
                getLocationInWindow(location);
                viewTop = location[1] - IMenu.getDetaStatusBar();

                if (location[1] == Util.getStatusBarHeight()) {
                    viewTop = -1;
                }

                // The upward auto-scroll edge is half an item's inner height.
                topScrollEdge = BookImageView.innerHeight / 2;
            }

            // The first child's position is handed to Util only while Util.position1 is still 0,0,
            // so it is captured once.
            if (Util.position1[0] == 0 && Util.position1[1] == 0
                    && getChildCount() >= 1) {
                View view = getChildAt(0);
                if (view != null) {
                    Util.determinFirstPosition(view);
                }
            }
        }
    }

    /**
     * Captures the second child's position once, while Util.position2[0] is 0; moveBookToShelf
     * uses Util.position2 as the landing spot when an ad is the only child.
     */
    private void updateSecondPosition() {
        if (!layoutLocked && Util.position2[0] == 0) {
            View v = getChildAt(1);
            if (v != null) {
                Util.determinSecondPosition(v);
            }
        }
    }

    private void notifyShelfChanged() {
        if (shelfChangeListener != null) {
            shelfChangeListener.onChanged();
        }
    }

    /**
     * Shows the dragged item's grid view again and closes the popup: once the item reports a draw
     * count of 1 through its draw callback, and also after 250 ms; dismissDragPopup does nothing
     * on the second call.
     */
    private void restoreDraggedItem() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDragPopup();
            }
        }, 250L);

        int index = dragPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView folder = (BookImageView) getChildAt(index);
        if (folder == null) {
            return;
        }

        folder.releaseBottomLabel();

        folder.setDrawCallback(new CountListener() {

            @Override
            public void onCount(int count) {
                // On the first counted draw the callback unregisters itself from whichever child
                // now sits at dragPosition and posts the dismiss to the application handler.
                if (count == 1) {
                    int index = dragPosition - getFirstVisiblePosition();
                    if (!isAdView(index)) {
                        BookImageView view = (BookImageView) getChildAt(index);
                        if (view != null) {
                            view.setDrawCallback(null);
                        }
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            dismissDragPopup();
                        }
                    });
                }
            }

        });
        folder.setVisibility(View.VISIBLE);
        folder.invalidate();
    }


    /**
     * Ends an in-grid drag. A folder, or a drag not over a merge target, flies back to its slot;
     * otherwise the drag view flies onto the hovered item's cover, and when that item's animation
     * reports 2 the database is updated and finishMerge reloads the shelf.
     */
    private void onDragRelease() {
        BookDragView view = dragView;
        if (view == null) {
            return;
        }
        view.setState(1);

        if (draggingFolder) {
            animateBackToOrigin();
            return;
        }

        if (dragState != 0) {
            animateBackToOrigin();
            return;
        }


        // The release uses findPositionAtY, while moves use findPositionAtBottom; landing on no
        // item or on the own slot ends as a plain drop back to origin.
        int hoverPosition = findPositionAtY((int) touchX, (int) touchY);
        if (hoverPosition == dragPosition || hoverPosition == -1) {
            finishDrop();
        } else {

            int index = hoverPosition - getFirstVisiblePosition();
            if (isAdView(index)) {
                return;
            }
            final BookImageView hoverItem = (BookImageView) getChildAt(index);
            if (hoverItem == null) {
                return;
            }
            hoverItem.releaseBottomLabel();

            dragView.settling = true;
            int[] location = {0, 0};

            hoverItem.getLocationInWindow(location);

            int contentLeft = location[0];
            // The target is the item's cover point in window coordinates, corrected by the
            // status-bar delta as everywhere else in this class.
            int contentTop = location[1] - IMenu.getDetaStatusBar();

            float dropLeft = contentLeft + BookImageView.coverCenterX;
            float dropTop = contentTop + BookImageView.badgeYStatic;
            dragView.animateTo(touchX, dropLeft, getDragY(), dropTop,
                    dragScale, BookImageView.coverScaleRatio,
                    300L, 11, -1);
            // Dropping on a folder adds the book to it; dropping on a book builds a new folder
            // from both.
            if (hoverItem.folderMode) {
                // 拖动的图标放到文件夹里
                hoverItem.computeAnchors();
                hoverItem.setCoverMode(hoverItem.getBookCount());
                hoverItem.showStack = true;
                hoverItem.setAnimationCallback(new SecondIntListener() {

                    @Override
                    public void onSecondInt(int position) {
                        if (position == 2) {
                            BookInfo bookInfo = dragBookInfo;
                            if (bookInfo != null) {
                                DBAdapter.getInstance().updateBookClass(bookInfo.createTime,
                                        hoverItem.getClickPath());
                                int firstPosition = DBAdapter.getInstance()
                                        .queryFirstInFolderOrder(hoverItem.getClickPath());
                                // The value passed is one below what queryFirstInFolderOrder
                                // returns for that folder, so 5 gives 4, and the row takes the
                                // in-folder type.
                                DBAdapter.getInstance().updateShelfItemAll(bookInfo.createTime,
                                        hoverItem.getClickPath(), firstPosition - 1, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);

                            }
                            finishMerge(hoverItem);
                        }
                    }
                });
                hoverItem.layoutInverted();
                hoverItem.isHighlighted = false;
                hoverItem.showEmptyBackground = true;
                hoverItem.animateSlide(300L);
            } else {
                hoverItem.layoutFolder();
                hoverItem.showNoCover = true;
                hoverItem.showStack = true;
                hoverItem.setAnimationCallback(new SecondIntListener() {

                    @Override
                    public void onSecondInt(int position) {
                        if (position == 2) {
                            BookInfo bookInfo = dragBookInfo;
                            BookInfo folderInfo = hoverItem.getBookAt(0);
                            if (folderInfo == null) {
                                return;
                            }
                            int hoverPos = DBAdapter.getInstance().queryShelfOrderById(
                                    folderInfo.createTime);

                            if (bookInfo != null) {

                                // Picks the first free folder name, the localized folder string
                                // followed by 1, 2, 3 and so on; if every name up to the bound is
                                // taken, max stays 1.
                                int max = 1;
                                for (int i = 1; i < 100000; i++) {
                                    if (!DBAdapter
                                            .getInstance()
                                            .queryIfExisClassNameFolder(
                                                    APP.getString(R.string.bksh_folder) + i)) {
                                        max = i;
                                        break;
                                    }
                                }
                                String clickPath = APP.getString(R.string.bksh_folder)
                                        + max;


                                // Both items join the new class and a folder row takes the hovered
                                // item's shelf order, inside one transaction while holding the
                                // adapter's monitor, so other code synchronizing on it sees none
                                // or all of these writes.
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().beginTransaction();
                                    DBAdapter.getInstance().updateBookClass(bookInfo.createTime,
                                            clickPath);
                                    DBAdapter.getInstance().updateBookClass(folderInfo.createTime,
                                            clickPath);

                                    // The dragged book gets ORDER_BASE and the hovered book
                                    // 1000001 as their in-folder values.
                                    DBAdapter.getInstance().updateShelfItemAll(bookInfo.createTime,
                                            clickPath, DBAdapter.ORDER_BASE, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                                    DBAdapter.getInstance().updateShelfItemAll(folderInfo.createTime,
                                            clickPath, 1000001, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                                    DBAdapter.getInstance().insertShelfItemFolder(clickPath, hoverPos);
                                    DBAdapter.getInstance().setTransactionSuccessful();
                                    DBAdapter.getInstance().endTransaction();
                                }

                            }


                            if (folderInfo != null) {
                                // Refreshes the hovered book, now inside the folder, in
                                // BookshelfManager before the shelf reload.
                                BookshelfManager.getInstance().updateBookById(Long.valueOf(folderInfo.createTime));
                            }
                            finishMerge(hoverItem);
                            TaskMgr.getInstance().addFeatureTask(2);
                        }

                    }
                });
                hoverItem.layoutInverted();
                hoverItem.isHighlighted = false;
                hoverItem.showEmptyBackground = true;
                hoverItem.animateMove(300L);
            }
        }

    }

    /**
     * Reverses highlight: the inverted layout animates over 200 ms, and when the frame animation
     * reports 2 a non-folder item hides its empty background and drops the callback, while a
     * folder keeps the background.
     */
    private void unhighlight(final BookImageView hoverItem) {
        if (hoverItem != null && hoverItem.isHighlighted) {
            hoverItem.isHighlighted = false;
            hoverItem.showEmptyBackground = true;
            hoverItem.setExpandCallback(new IndexListener() {

                @Override
                public void onIndexChanged(int value) {
                    if (value == 2) {
                        if (!hoverItem.folderMode) {
                            hoverItem.showEmptyBackground = false;
                            hoverItem.setExpandCallback(null);
                        }
                    }
                }
            });
            hoverItem.layoutInverted();
            hoverItem.animateFrame(200L);
        }
    }

    /**
     * Refreshes the book in BookshelfManager and reloads the shelf, then releases and clears the
     * drag view after 250 ms.
     */
    private void finishMoveToShelf() {

        if (dragBookInfo != null) {
            BookshelfManager.getInstance().updateBook(dragBookInfo);
        }
        notifyShelfChanged();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BookDragView view = dragView;
                if (view != null) {
                    view.release();
                    dragView = null;
                }
            }
        }, 250L);
    }

    /**
     * Forgetting lastHoverPosition makes the next move restart the dwell timer even on the same
     * item.
     */
    private void cancelHoverState() {

        lastHoverPosition = -1;
        dragState = -1;
        restoreDragScale();
        clearHoverTarget();

    }

    /**
     * 取消目标标记
     */
    private void clearHoverTarget() {
        // Without a target nothing happens; otherwise the visible item is unhighlighted and the
        // target forgotten. A target scrolled off screen only loses its position.
        if (hoverPosition == -1) {
            return;
        }

        int index = hoverPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView hoverView = (BookImageView) getChildAt(index);
        if (hoverView != null) {
            unhighlight(hoverView);
        }
        hoverPosition = -1;
    }

    /**
     * In-grid drop with no merge: the drag view flies back, then hover state is reset.
     */
    private void finishDrop() {
        animateBackToOrigin();
        dragState = -1;
        clearHoverTarget();
    }

    /**
     * External drop with no merge: the book is placed on the shelf, then hover state is reset.
     */
    private void finishDropToShelf() {
        moveBookToShelf();
        dragState = -1;
        clearHoverTarget();
    }

    /**
     * 松手拖动回到原位
     */
    private void animateBackToOrigin() {
        // Chooses where the drag view flies: below the screen at 1.1 display heights when the slot
        // is past the last visible item, above it at -0.1 display heights when before the first,
        // both ending with code 15; otherwise onto the slot's cover center with code 12.
        // Off-screen x comes from the child at the slot's position modulo the column count, so
        // slot 9 in 4 columns uses child 1.
        BookDragView view = dragView;
        if (view == null) {
            return;
        }

        view.settling = true;
        if (dragPosition > getLastVisiblePosition()) {
            View moveToView = getChildAt(dragPosition % getNumColumns());
            if (moveToView == null) {
                return;
            }
            int[] location = {0, 0};

            moveToView.getLocationInWindow(location);
            dragView.animateTo(touchX, location[0] + BookImageView.halfWidth, getDragY(),
                    (int) (DeviceInfor.DisplayHeight() * 1.1), dragScale, 1.0f, 300L,
                    15, -1);
        } else if (dragPosition < getFirstVisiblePosition()) {
            View moveToView = getChildAt(dragPosition % getNumColumns());
            if (moveToView == null) {
                return;
            }
            int[] location = {0, 0};

            moveToView.getLocationInWindow(location);
            dragView.animateTo(touchX, location[0] + BookImageView.halfWidth, getDragY(),
                    (int) (-DeviceInfor.DisplayHeight() * 0.1), dragScale, 1.0f, 300L,
                    15, -1);
        } else {

            int index = dragPosition - getFirstVisiblePosition();
            if (isAdView(index)) {
                return;
            }
            int[] location = {0, 0};
            BookImageView moveToView = (BookImageView) getChildAt(index);

            if (moveToView == null) {
                return;
            }

            moveToView.getLocationInWindow(location);

            dragView.animateTo(touchX, location[0] + BookImageView.halfWidth, getDragY(),
                    location[1] - IMenu.getDetaStatusBar() + BookImageView.centerYStatic,
                    dragScale, 1.0f, 300L,
                    12, -1);
        }
    }

    private void moveBookToShelf() {
        BookDragView view = dragView;
        if (view == null) {
            return;
        }
        // Recomputed on each call; it decides whether the new slot is the first or second visible
        // position.
        hasAdHeader = false;
        view.settling = true;
        // A slot already opened by insertIntoShelfAt and still visible gets the fly-in; the order
        // write then happens in dragListener for code 31 with the target order.
        if (dragPosition != -1 && dragPosition <= getLastVisiblePosition() && dragPosition >= getFirstVisiblePosition()) {
            int index = dragPosition - getFirstVisiblePosition();
            if (isAdView(index)) {
                return;
            }
            int[] location = {0, 0};
            BookImageView moveToView = (BookImageView) getChildAt(index);
            if (moveToView == null) {
                return;
            }
            moveToView.getLocationInWindow(location);
            int targetOrder;
            if (moveToView.folderMode) {
                targetOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                        moveToView.getBookAt(0).className);
            } else {
                targetOrder = DBAdapter.getInstance().queryShelfOrderById(
                        moveToView.getBookAt(0).createTime);
            }

            int targetX = location[0] + BookImageView.halfWidth;
            int targetY = location[1] - IMenu.getDetaStatusBar() + BookImageView.centerYStatic;
            dragView.animateTo(touchX, targetX, getDragY(), targetY,
                    1.1f, 1.0f, 300L, 31, targetOrder);

        } else {

            View topView = getChildAt(0);
            BookImageView wrapper = null;
            int top = getChildCount();
            int[] relativePosition = {0, 0};
            int targetOrder = DBAdapter.ORDER_BASE;

            int index = 0;
            // With an ad header the first book is child 1; when the ad is the only child, index 1
            // selects the fallback landing at Util.position2 with ORDER_BASE.
            if (topView instanceof IAdView) {
                hasAdHeader = true;
                if (top > 1) {
                    wrapper = (BookImageView) getChildAt(1);
                    index = 0;
                } else if (top == 1) {
                    index = 1;
                }
            } else {
                wrapper = (BookImageView) topView;
                index = 0;
            }

            if (index == 0) {
                if (wrapper == null) {
                    return;
                }
                BookInfo bookInfo = wrapper.getBookAt(0);
                if (bookInfo == null) {
                    return;
                }
                if (wrapper.folderMode) {
                    targetOrder = DBAdapter.getInstance().queryShelfOrderByClass(
                            bookInfo.className);
                    // A folder whose class order is not found falls back to ORDER_BASE when
                    // exactly two children exist.
                    if (targetOrder == -1 && top == 2) {
                        targetOrder = DBAdapter.ORDER_BASE;
                    }
                } else {
                    if (bookInfo.type == 13) {
                        targetOrder = DBAdapter.ORDER_BASE;
                    } else {
                        targetOrder = DBAdapter.getInstance().queryShelfOrderById(bookInfo.createTime);
                    }
                }

                // Orders from the target to the last shift up by one to make room; skipped when
                // the shelf reports -1 as its last order.
                int lastOrder = DBAdapter.getInstance().queryLastOrder();
                if (lastOrder != -1) {
                    DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(targetOrder,
                            lastOrder);
                }
                wrapper.getLocationInWindow(relativePosition);
            } else {
                relativePosition = Util.position2;
                targetOrder = DBAdapter.ORDER_BASE;
            }

            long bookId = dragBookInfo.createTime;
            // 更新文件在书架中位置信息

            synchronized (DBAdapter.getInstance()) {
                DBAdapter.getInstance().beginTransaction();
                DBAdapter.getInstance().updateBookClass(bookId, DBAdapter.SHELF_CLASS_DEFAULT);
                DBAdapter.getInstance().updateShelfItemAll(bookId, DBAdapter.SHELF_CLASS_DEFAULT, -1, targetOrder, DBAdapter.SHELF_TYPE_BOOK);
                DBAdapter.getInstance().setTransactionSuccessful();
                DBAdapter.getInstance().endTransaction();

            }

            // The new slot is the first visible position, or one past it when an ad header
            // occupies the first.
            int position = 0;
            if (hasAdHeader) {
                position = getFirstVisiblePosition() + 1;
            } else {
                position = getFirstVisiblePosition();
            }
            shelfAdapter = (ProgressListener) getAdapter();
            shelfAdapter.setProgress(position);
            dragPosition = position;
            notifyShelfChanged();

            final int newPosition = position;
            final ViewTreeObserver observer = getViewTreeObserver();
            final int slotX = relativePosition[0];
            final int slotY = relativePosition[1];
            // After the reload the items from the new slot to the last visible one animate their
            // shift, once, on the first pre-draw.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    int lastPosition = getLastVisiblePosition();
                    animateShift(lastPosition, newPosition);
                    return true;
                }

            });
            final int relativeX = slotX + BookImageView.halfWidth;
            final int relativeY = slotY - IMenu.getDetaStatusBar() + BookImageView.centerYStatic;
            // Flies from the finger to the landing slot's cover center, shrinking from 1.1 to 1.0;
            // code 31 with targetOrder makes dragListener store the book at that order again and
            // finish the move.
            dragView.animateTo(touchX, relativeX,
                    getDragY(), relativeY,
                    1.1f, 1.0f, 300L,
                    31, targetOrder);
        }
    }

    /**
     * Takes over a drag view created elsewhere: its listeners switch to this grid, the dragged
     * info is stored and folderCreated resets so insertIntoShelfAt may open one slot.
     * externalDragging stays true until cleared outside this method.
     */
    public void attachExternalDrag(BookInfo folderInfo, BookDragView dragView) {
        externalDragging = true;
        this.dragView = dragView;
        dragBookInfo = folderInfo;
        dragView.setReaderEventListener(dragListener);
        this.dragView.setTouchListener(touchListener);
        folderCreated = false;
    }

    /**
     * Mirrors onDragMove for a drag begun outside the grid, but converts the event to grid
     * coordinates itself and, when reordering, first tries insertIntoShelfAt and uses
     * reorderExternalTo only once a slot exists.
     */
    public void onExternalDragMove(final MotionEvent ev, final float initialMotionY,
                                   final long initialMotionTime) {
        if (externalDragging) {
            return;
        }

        postDelayed(autoScrollTask, 10L);
        if (!canReorder) {
            return;
        }
        if (!animationFinished) {
            return;
        }

        updateTouchPosition(ev);
        if (autoScrolling) {
            return;
        }

        final long now = ev.getEventTime();
        int hoverPosition = findPositionAtBottom((int) touchX, (int) touchY);
        if (hoverPosition == dragPosition || hoverPosition == -1) {
            dragState = -1;
            restoreDragScale();
            clearHoverTarget();

        } else {

            if (hoverPosition != lastHoverPosition) {
                restoreDragScale();
                clearHoverTarget();

                hoverStartTime = now;
            }
            if (now - hoverStartTime > dragThresholdR) {
                // Speed uses the raw event y rather than touchY; a fast move still records the
                // item and restarts its dwell, so the check repeats until the finger slows over
                // it.
                if ((int) (Math.abs(ev.getY() - initialMotionY) * 1000.0f / (now - initialMotionTime)) > touchSlop * 3) {
                    // 滑动速率已超过阀值
                    lastHoverPosition = hoverPosition;
                    hoverStartTime = now;
                    return;
                }

                int index = hoverPosition - getFirstVisiblePosition();
                if (isAdView(index)) {
                    return;
                }
                BookImageView hoverView = (BookImageView) getChildAt(index);
                if (hoverView == null) {
                    return;
                }
                Rect rect = new Rect(hoverView.getLeft() + BookImageView.leftPadding
                        + columnPaddingPx,
                        hoverView.getTop() + BookImageView.topMargin + BookImageView.topOffset,
                        hoverView.getRight() - BookImageView.rightPadding - columnPaddingPx,
                        hoverView.getBottom() - BookImageView.bottomPadding);
                if (rect.contains((int) touchX, (int) touchY)) {

                    if (dragState != 0) {
                        hoverStartTime = now;
                    }
                    dragState = 0;

                    if (this.hoverPosition != -1 && this.hoverPosition != hoverPosition) {
                        clearHoverTarget();
                    }
                    highlight(hoverView);
                    shrinkDragScale();
                    this.hoverPosition = hoverPosition;


                } else {
                    if (dragState != 1) {
                        hoverStartTime = now;
                    }
                    dragState = 1;
                    restoreDragScale();

                    clearHoverTarget();

                    if (now - hoverStartTime > dragThresholdS) {
                        // With local items present, a touch right of the last item or below the
                        // hovered item's bottom opens the slot after it; hovering the last item at
                        // position 7 inserts at 8.
                        if (CloudSyncManager.getInstance().getLocalCount() > 0
                                && (hoverPosition >= getAdapter().getCount() - 1
                                && touchX > hoverView.getRight() - BookImageView.rightPadding
                                || touchY > hoverView.getBottom())) {
                            // 在最后一本书后面预留一个位置
                            if (insertIntoShelfAt(hoverPosition + 1)) {
                                return;
                            }
                        } else if (insertIntoShelfAt(hoverPosition)) {
                            return;
                        }
                        // Same edge guards as onDragMove, except a forward move onto a row's first
                        // column is allowed at the second-to-last position and the backward check
                        // ignores column padding.
                        if (hoverPosition > dragPosition && hoverPosition % getNumColumns() == 0
                                && hoverPosition != getCount() - 2) {
                            return;
                        }
                        if (hoverPosition < dragPosition && (hoverPosition + 1) % getNumColumns() == 0
                                && touchX > hoverView.getRight() - BookImageView.rightPadding) {
                            return;
                        }
                        if (hoverPosition > dragPosition
                                && touchX < hoverView.getRight() - BookImageView.rightPadding
                                - columnPaddingPx
                                && touchY < hoverView.getBottom()) {
                            hoverPosition--;
                        }

                        if (hoverPosition != dragPosition) {
                            reorderExternalTo(hoverPosition);
                        } else {
                            restoreDragScale();
                            clearHoverTarget();
                        }
                    }
                }
            }
        }
        lastHoverPosition = hoverPosition;
    }

    /**
     * True once insertIntoShelfAt has opened a slot for the current external drag.
     */
    public boolean folderCreated = false;
    /**
     * Set by moveBookToShelf when child 0 is an ad view.
     */
    public boolean hasAdHeader;
    /**
     * Top padding of the grid in pixels; also subtracted from the bottom edge in auto-scroll and
     * added to external touch y.
     */
    public int headerOffset;
    /**
     * Consulted by updateTouchPosition to tell whether the header is at its top.
     */
    public ViewShelfHeadParent headParent;
    public ShelfDrawListener dispatchDrawListener;

    public void setLayoutLocked(boolean islock) {
        layoutLocked = islock;
    }

    @Override
    public int getTopOffset() {
        return BookImageView.topMargin;
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    /**
     * Counts visible children, less one when the last visible child is an ad (possible only when
     * it is also the first) or holds an item of type 13; 12 children ending in a type-13 item give
     * 11.
     */
    @Override
    public int getItemCount() {
        int index = getLastVisiblePosition() - getFirstVisiblePosition();
        if (index == 0 && getChildAt(index) instanceof IAdView) {
            return getChildCount() - 1;
        }
        BookImageView lastView = (BookImageView) getChildAt(index);
        if (lastView != null) {
            BookInfo bookInfo = lastView.getBookAt(0);
            if (bookInfo != null && 13 == bookInfo.type) {
                return getChildCount() - 1;
            }
        }
        return getChildCount();
    }

    /**
     * Converts an external event into grid coordinates: x unchanged, y shifted by the status-bar
     * delta, and when the header parent is at its top by headerOffset less one delta instead. With
     * delta 0 and headerOffset 150, y 400 gives touchY 550. rawTouchY gets only the delta and
     * drives auto-scroll.
     */
    private void updateTouchPosition(final MotionEvent ev) {
        touchX = ev.getX();
        ViewShelfHeadParent parent = headParent;
        if (parent != null && parent.isAtTop()) {
            touchY = ev.getY() + IMenu.getDetaStatusBar() + headerOffset
                    - IMenu.getDetaStatusBar() * 2;
        } else {
            touchY = ev.getY() + IMenu.getDetaStatusBar();
        }

        rawTouchY = ev.getY() + IMenu.getDetaStatusBar();
    }

    /**
     * Ends an external drag. Without a merge target the book is placed on the shelf by
     * moveBookToShelf; over one it merges as onDragRelease does, but the fly animation carries no
     * end code and a folder merge also raises the other entries' in-folder order by one.
     */
    public void onExternalDragRelease(final MotionEvent ev) {
        BookDragView view = dragView;
        if (view == null) {
            return;
        }

        view.setState(1);
        if (externalDragging) {
            // MotionEvent.obtain makes an independent copy that stays valid after the original is
            // recycled; scrollListener later replays it.
            pendingEvent = MotionEvent.obtain(ev);
            return;
        }

        updateTouchPosition(ev);

        if (dragState != 0) {
            moveBookToShelf();
            return;
        }


        int hoverPosition = findPositionAtY((int) touchX, (int) touchY);
        // externalDragging is false at this point, so only the hovered position decides between
        // placing and merging.
        if (hoverPosition == dragPosition || hoverPosition == -1 || externalDragging) {
            finishDropToShelf(); // 退回原位
        } else {

            int index = hoverPosition - getFirstVisiblePosition();
            if (isAdView(index)) {
                return;
            }
            View hoverItem = getChildAt(index);
            if (hoverItem == null) {
                return;
            }

            final BookImageView targetView = (BookImageView) hoverItem;
            targetView.releaseBottomLabel();

            dragView.settling = true;
            int[] location = {0, 0};

            targetView.getLocationInWindow(location);
            int contentLeft = location[0];
            int contentTop = location[1] - IMenu.getDetaStatusBar();
            float dropLeft = contentLeft + BookImageView.coverCenterX;
            float dropTop = contentTop + BookImageView.badgeYStatic;
            dragView.animateTo(touchX, dropLeft, getDragY(), dropTop,
                    dragScale, BookImageView.coverScaleRatio,
                    300L, -1, -1);
            if (targetView.folderMode) {
                // 拖动的图标放到文件夹里
                targetView.computeAnchors();
                targetView.setCoverMode(targetView.getBookCount());
                targetView.showStack = true;

                targetView.setAnimationCallback(new SecondIntListener() {

                    @Override
                    public void onSecondInt(int position) {
                        if (position == 2) {
                            BookInfo bookInfo = dragBookInfo;
                            if (bookInfo != null) {
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().updateBookClass(bookInfo.createTime,
                                            targetView.getClickPath());
                                    int firstPosition = DBAdapter.getInstance()
                                            .queryFirstInFolderOrder(
                                                    targetView.getClickPath());
                                    DBAdapter.getInstance().updateShelfItemAll(
                                            bookInfo.createTime, targetView.getClickPath(),
                                            firstPosition - 1, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                                    Cursor cursor =
                                            DBAdapter.getInstance()
                                                    .queryShelfInFolderItemsByClass(
                                                            targetView.getClickPath());
                                    // Each other entry in the folder moves one step up in folder
                                    // order; the cursor is closed after the loop.
                                    while (cursor.moveToNext()) {
                                        final long id =
                                                cursor.getLong(cursor
                                                        .getColumnIndex("shelfItemId"));
                                        if (id != bookInfo.createTime) {
                                            final int orderInFolder =
                                                    cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                                            DBAdapter.getInstance().updateShelfOrderInFolder(id,
                                                    orderInFolder + 1);
                                        }
                                    }
                                    Util.close(cursor);
                                }

                            }
                            finishExternalMerge(targetView);
                        }
                    }

                });
                targetView.layoutInverted();
                targetView.isHighlighted = false;
                targetView.showEmptyBackground = true;
                targetView.animateSlide(300L);
            } else {
                targetView.layoutFolder();
                targetView.showNoCover = true;
                targetView.showStack = true;
                targetView.setAnimationCallback(new SecondIntListener() {

                    @Override
                    public void onSecondInt(int position) {
                        if (position == 2) {
                            BookInfo bookInfo = dragBookInfo;
                            BookInfo folderInfo = targetView.getBookAt(0);
                            if (folderInfo == null) {
                                return;
                            }
                            int hoverPos =
                                    DBAdapter.getInstance().queryShelfOrderById(
                                            folderInfo.createTime);

                            if (bookInfo != null) {

                                int max = 1;
                                // Same free-name search as in onDragRelease, bounded at 10000.
                                for (int i = 1; i < 10000; i++) {
                                    if (!DBAdapter
                                            .getInstance()
                                            .queryIfExisClassNameFolder(
                                                    APP.getString(R.string.bksh_folder) + i)) {
                                        max = i;
                                        break;
                                    }
                                }
                                String clickPath = APP.getString(R.string.bksh_folder)
                                        + max;
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().beginTransaction();
                                    DBAdapter.getInstance().updateBookClass(bookInfo.createTime,
                                            clickPath);
                                    DBAdapter.getInstance().updateBookClass(folderInfo.createTime,
                                            clickPath);
                                    DBAdapter.getInstance().updateShelfItemAll(bookInfo.createTime,
                                            clickPath, DBAdapter.ORDER_BASE, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                                    DBAdapter.getInstance().updateShelfItemAll(folderInfo.createTime,
                                            clickPath, 1000001, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                                    DBAdapter.getInstance().insertShelfItemFolder(clickPath, hoverPos);
                                    DBAdapter.getInstance().setTransactionSuccessful();
                                    DBAdapter.getInstance().endTransaction();
                                }
                            }
                            if (folderInfo != null) {
                                BookshelfManager.getInstance().updateBookById(Long.valueOf(folderInfo.createTime));
                            }
                            finishExternalMerge(targetView);
                        }
                    }
                });
                targetView.layoutInverted();
                targetView.isHighlighted = false;
                targetView.showEmptyBackground = true;
                targetView.animateMove(300L);
            }
        }

    }


    /**
     * Scans visible children, skipping an ad at child 0, for a folder whose click path matches
     * ignoring case; returns null when none is visible.
     */
    public BookImageView findFolderView(String clickPath) {
        int start = getFirstVisiblePosition();
        int end = getLastVisiblePosition();
        for (int i = 0; i < end + 1 - start; i++) {
            if (i == 0 && getChildAt(i) instanceof IAdView) {
                continue;
            }
            BookImageView temp = (BookImageView) getChildAt(i);
            if (temp != null) {
                if (temp.folderMode) {
                    if (temp.getClickPath().equalsIgnoreCase(clickPath)) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the dragged book's shelf order to the target's: entries between the two orders shift
     * one step toward the old slot, then the book takes toOrder; from 2 to 5 the range 2..5 is
     * lowered by one and the book gets 5. canReorder is cleared first, so one reorder runs until
     * resetDragState, and equal orders change nothing.
     */
    private void reorderExternalTo(final int fromPosition) {
        if (!animationFinished) {
            return;
        }
        if (!canReorder) {
            return;
        }
        canReorder = false;
        BookInfo currBookInfo = dragBookInfo;
        if (currBookInfo == null) {
            return;
        }
        int fromOrder = DBAdapter.getInstance().queryShelfOrderById(currBookInfo.createTime);

        int index = fromPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView targetView = (BookImageView) getChildAt(index);
        if (targetView == null) {
            return;
        }
        BookInfo targetInfo = targetView.getBookAt(0);
        if (targetInfo == null) {
            return;
        }
        int toOrder;
        if (targetView.folderMode) {
            toOrder = DBAdapter.getInstance().queryShelfOrderByClass(targetInfo.className);
        } else {
            toOrder = DBAdapter.getInstance().queryShelfOrderById(targetInfo.createTime);
        }
        if (fromOrder < toOrder) {
            DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(fromOrder, toOrder);
        } else if (fromOrder > toOrder) {
            DBAdapter.getInstance().updateShelfOrderPlus1FromTo(toOrder, fromOrder);
        } else {
            return;
        }
        DBAdapter.getInstance().updateShelfOrderById(currBookInfo.createTime, toOrder);

        shelfAdapter = (ProgressListener) getAdapter();
        shelfAdapter.setProgress(fromPosition);

        notifyShelfChanged();

        lastDragPosition = dragPosition;
        dragPosition = fromPosition;

        final int newPosition = fromPosition;
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                // Clamps the previous slot into the visible range before animating; -1, meaning no
                // previous slot, shifts from the new slot to one before the last visible.
                if (lastDragPosition > getLastVisiblePosition()) {
                    lastDragPosition = getLastVisiblePosition();
                } else if (lastDragPosition != -1 && lastDragPosition < getFirstVisiblePosition()) {
                    lastDragPosition = getFirstVisiblePosition();
                }
                if (lastDragPosition == -1) {
                    animateShift(newPosition, getLastVisiblePosition() - 1);
                } else {
                    animateShift(lastDragPosition, newPosition);
                }

                return true;
            }

        });

    }

    /**
     * Same reorder as reorderExternalTo for an in-grid drag, except a dragged folder's order is
     * read and written by class name; the pre-draw callback clamps the previous slot and animates
     * items between the two slots.
     */
    private void reorderTo(final int fromPosition) {
        if (!animationFinished) {
            return;
        }
        if (!canReorder) {
            return;
        }
        canReorder = false;
        BEvent.event("mu0601");
        if (dragBookInfo == null) {
            return;
        }
        int fromOrder;
        if (draggingFolder) {
            fromOrder = DBAdapter.getInstance().queryShelfOrderByClass(dragBookInfo.className);
        } else {
            fromOrder = DBAdapter.getInstance().queryShelfOrderById(dragBookInfo.createTime);
        }

        int index = fromPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView curView = (BookImageView) getChildAt(index);
        if (curView == null) {
            return;
        }
        BookInfo bookInfo = curView.getBookAt(0);
        if (bookInfo == null) {
            return;
        }
        int toOrder;
        if (curView.folderMode) {
            toOrder = DBAdapter.getInstance().queryShelfOrderByClass(bookInfo.className);
        } else {
            toOrder = DBAdapter.getInstance().queryShelfOrderById(bookInfo.createTime);
        }
        if (fromOrder < toOrder) {
            DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(fromOrder, toOrder);
        } else if (fromOrder > toOrder) {
            DBAdapter.getInstance().updateShelfOrderPlus1FromTo(toOrder, fromOrder);
        } else {
            return;
        }
        if (draggingFolder) {
            DBAdapter.getInstance().updateShelfOrderByClass(dragBookInfo.className, toOrder);
        } else {
            DBAdapter.getInstance().updateShelfOrderById(dragBookInfo.createTime, toOrder);
        }


        shelfAdapter = (ProgressListener) getAdapter();
        shelfAdapter.setProgress(fromPosition);

        notifyShelfChanged();


        final int newPosition = fromPosition;

        final ViewTreeObserver observer = getViewTreeObserver();
        lastDragPosition = dragPosition;
        dragPosition = fromPosition;
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                if (lastDragPosition > getLastVisiblePosition()) {
                    lastDragPosition = getLastVisiblePosition();
                } else if (lastDragPosition < getFirstVisiblePosition()) {
                    lastDragPosition = getFirstVisiblePosition();
                }
                animateShift(lastDragPosition, newPosition);
                return true;
            }

        });
    }

    /**
     * Marks the item as a merge target with normal layout and a 200 ms frame animation; the flag
     * keeps repeated calls from restarting it.
     */
    private void highlight(final BookImageView hoverView) {
        if (hoverView != null && !hoverView.isHighlighted) {
            hoverView.isHighlighted = true;
            hoverView.showEmptyBackground = true;
            hoverView.layoutNormal();
            hoverView.animateFrame(200L);
        }
    }

    /**
     * Starts an in-grid drag from the item at dragPosition: snapshots it into a bitmap cached
     * under a fixed key, shows a full-screen popup holding the drag view, and animates the
     * snapshot from the item's center to the finger while scaling to 1.1, ending with code 10. If
     * the snapshot fails, nothing further is set up.
     */
    private void startDrag(float contentY, float relativeY) {

        int index = dragPosition - getFirstVisiblePosition();
        if (isAdView(index)) {
            return;
        }
        BookImageView folderGrid = (BookImageView) getChildAt(index);
        if (folderGrid == null) {
            return;
        }

        folderGrid.clearBottomLabelText();
        folderGrid.clearAnimation();
        folderGrid.updatePressed(false);
        if (BookshelfManager.getInstance().getViewMode() == BookShelfFragment.ShelfMode.Normal) {
            folderGrid.setViewState(BookImageView.ViewState.Selected);
        }

        // 生成cache，供拖动view使用
        folderGrid.setDrawingCacheEnabled(true);
        Bitmap cache;
        try {
            // Copies the drawing cache into its own bitmap before destroyDrawingCache frees the
            // cache.
            cache = Bitmap.createBitmap(folderGrid.getDrawingCache());
            VolleyLoader.getInstance().addCache("drag_bitmap_cache", cache);
        } catch (Exception e) {
            return;
        }
        folderGrid.destroyDrawingCache();


        // From here the dragged info and folder flag drive every later handler of this drag.
        dragBookInfo = folderGrid.getBookAt(0);
        draggingFolder = folderGrid.folderMode;

        dragView = dragLayout.findViewById(R.id.bookshelf_book_image);

        dragView.prepare();
        dragView.fadeEnabled = false;

        dragPopup = new PopupWindow(dragLayout, WindowManager.LayoutParams.MATCH_PARENT,

                WindowManager.LayoutParams.MATCH_PARENT);

        Util.setPopupWindowLayoutType(dragPopup, 65536);

        // pendingDrop stays true until dragListener handles code 10.
        dragView.pendingDrop = true;
        int[] relativePosition = {0, 0};
        folderGrid.getLocationInWindow(relativePosition);

        int contentLeft = relativePosition[0];
        int contentTop = relativePosition[1] - IMenu.getDetaStatusBar();

        int targetX = contentLeft + BookImageView.halfWidth;
        int targetY = contentTop + BookImageView.centerYStatic;


        dragView.animateTo(targetX, contentY, targetY,
                relativeY - IMenu.getDetaStatusBar(),
                dragScale, 1.1f,
                200L,
                10, -1);
        BitmapDrawable bd = new BitmapDrawable(cache);
        // Bounds are centered on the drawable origin with the top margin added above; a 200x300
        // item with margin 20 gives -100, -160, 100, 140.
        final int halfWidth = Math.round(folderGrid.getWidth() / 2f);
        final int halfHeight = Math.round((folderGrid.getHeight() - BookImageView.topMargin) / 2f);

        bd.setBounds(new Rect(-halfWidth, -BookImageView.topMargin - halfHeight, halfWidth, halfHeight));
        // In night mode the snapshot gets the same color filter as the rest of the night display.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            bd.setColorFilter(Util.getNightModeColorFilter());
        }

        dragView.setImageDrawable(bd);
        dragView.setReaderEventListener(dragListener);

        dragView.setMotionListener(dragTouchListener);
        dragView.setValueListener(new ValueListener() {

            @Override
            public void onValueChanged(int value) {
                // When the drag view reports 1, the listener removes itself and the original grid
                // item is hidden on the application handler, leaving only the floating copy
                // visible.
                if (value == 1) {
                    BookDragView view = dragView;
                    if (view != null) {
                        view.setValueListener(null);
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // 隐藏原来的图标
                            int index = dragPosition - getFirstVisiblePosition();
                            if (isAdView(index)) {
                                return;
                            }
                            BookImageView view = (BookImageView) getChildAt(index);
                            if (view != null) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                }
            }

        });

        dragView.setHideListener(new BookDragView.HideListener() {

            @Override
            public void onHide() {
                // onHide resets the drag view state, closes the popup and switches the fragment to
                // edit mode for the item at dragPosition.
                BookDragView view = dragView;
                if (view != null) {
                    view.setState(0);
                }
                dismissDragPopup();
                dragView = null; // 防止重复释放
                if (bookShelfFragment != null) {
                    int index = dragPosition - getFirstVisiblePosition();
                    if (isAdView(index)) {
                        return;
                    }
                    final BookImageView downloadView = (BookImageView) getChildAt(index);
                    bookShelfFragment.setEditState(BookShelfFragment.ShelfMode.Edit_Normal, downloadView, null);

                }
            }
        });

        try {
            // Shown at the window's top-left; anything thrown while showing is logged, and
            // dragPopup is cleared once the popup is dismissed.
            dragPopup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 0);
            dragPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    dragPopup = null;
                }


            });
        } catch (Throwable e) {
            LOG.e(e);
        }

        // The adapter receives the dragged position and is kept so the finish paths can later set
        // its progress to -100.
        ProgressListener adapter = (ProgressListener) getAdapter();
        shelfAdapter = adapter;
        if (adapter != null) {
            adapter.setProgress(dragPosition);
        }
    }

    /**
     * On the application handler: clears the item's stack and no-cover flags, sets adapter
     * progress to -100, reloads, and on the first pre-draw releases the drag view and, when
     * dragPosition is before the last visible, shifts items up to the last visible one (one less
     * when that equals the adapter count).
     */
    private void finishExternalMerge(final BookImageView item) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                item.showNoCover = false;
                item.showStack = false;
                if (shelfAdapter != null) {
                    shelfAdapter.setProgress(-100);
                }

                notifyShelfChanged();

                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        post(new Runnable() {

                            @Override
                            public void run() {
                                BookDragView view = dragView;
                                if (view != null) {
                                    view.release();
                                    dragView.settling = false;
                                    dragView = null;
                                }
                            }
                        });

                        if (dragPosition >= getFirstVisiblePosition() && dragPosition < getLastVisiblePosition()) {
                            int lastPosition = getLastVisiblePosition();
                            if (lastPosition == getAdapter().getCount()) {
                                lastPosition = lastPosition - 1;
                            }
                            animateShift(dragPosition, lastPosition);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Like finishExternalMerge for in-grid drags, but it refreshes the dragged book, dismisses the
     * popup instead of releasing the drag view, accepts dragPosition equal to the last visible,
     * and shifts up to one past the last position.
     */
    private void finishMerge(final BookImageView folderview) {
        BEvent.event("newfile");
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (dragBookInfo != null) {
                    BookshelfManager.getInstance().updateBookById(Long.valueOf(dragBookInfo.createTime));
                }

                folderview.showNoCover = false;
                folderview.showStack = false;
                if (shelfAdapter != null) {
                    shelfAdapter.setProgress(-100);
                }

                notifyShelfChanged();

                final ViewTreeObserver observer = getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        post(new Runnable() {

                            @Override
                            public void run() {
                                dismissDragPopup();

                            }
                        });

                        if (dragPosition >= getFirstVisiblePosition() && dragPosition <= getLastVisiblePosition()) {
                            int lastPosition = getLastVisiblePosition();
                            if (lastPosition == getAdapter().getCount()) {
                                lastPosition = lastPosition - 1;
                            }

                            animateShift(dragPosition, lastPosition + 1);

                        }

                        return true;
                    }
                });
            }
        });
    }

    public void setBookLongClickListener(ViewActionListener selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    public void setShelfChangeListener(ShelfCursorData shelfChangeListener) {
        this.shelfChangeListener = shelfChangeListener;
    }

    public void setBookClickListener(BookItemClickListener viewactionlistener) {
        this.viewActionListener = viewactionlistener;
    }

    public void setDispatchDrawListener(ShelfDrawListener drawlistener) {
        this.dispatchDrawListener = drawlistener;
    }

    /**
     * Called from dispatchDraw after the children have been drawn.
     */
    public interface ShelfDrawListener {
        void onAfterDraw();
    }

    public interface OnLayoutDoneListener {
        void onLayoutDone();
    }

    public OnLayoutDoneListener layoutDoneListener;

    public void setOnLayoutDoneListener(OnLayoutDoneListener listener) {
        layoutDoneListener = listener;
    }

    /**
     * The listener is notified after every layout pass, including passes where nothing changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutDoneListener != null) {
            layoutDoneListener.onLayoutDone();
        }
    }


    /**
     * Unlike refreshHeaderOffset, also applies the value as top padding so the first row starts
     * below the header.
     */
    public void setHeaderOffset(int headerOffset) {
        this.headerOffset = headerOffset;
        setPadding(getPaddingLeft(), headerOffset, getPaddingRight(), getPaddingBottom());
    }

    public void setHeadParent(ViewShelfHeadParent headParent) {
        this.headParent = headParent;
    }

    /**
     * Side padding comes from resources, top padding is the header offset and bottom padding 10
     * dp; clipToPadding false lets rows draw inside the padding as they scroll.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        headerOffset = computeHeaderOffset();
        loadBackground();
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                headerOffset, context.getResources()
                        .getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                Util.dipToPixel2(context, 10));
        setClipToPadding(false);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // dragPosition is not assigned here; a tap reaches the click listener only when
                // its position equals dragPosition and that slot is visible.
                if (dragPosition == position && dragPosition <= ViewGridBookShelf.this.getLastVisiblePosition()
                        && dragPosition >= getFirstVisiblePosition()) {
                    if (viewActionListener != null) {
                        viewActionListener.onItemClick(view, 0);
                    }
                }
            }
        });

        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Long presses outside the shelf page are not consumed, and drag state is reset
                // before any other check.
                if (!MainTabConfig.isShelfPage()) {
                    return false;
                }
                resetDragState();
                if (!longPressBlocked) {
                    if (dragPosition == position && dragPosition <= getLastVisiblePosition()
                            && dragPosition >= getFirstVisiblePosition()) {
                        int index = dragPosition - getFirstVisiblePosition();
                        if (isAdView(index)) {
                            return false;
                        }
                        BookImageView bookView = ((BookImageView) getChildAt(dragPosition
                                - getFirstVisiblePosition()));
                        if (bookView == null) {
                            return true;
                        }
                        // Books of type 13 consume the long press without starting a drag.
                        if (!bookView.folderMode) {
                            BookInfo bookInfo = bookView.getBookAt(0);
                            if ((bookInfo != null)
                                    && (bookInfo.type == 13)) {
                                return true;
                            }
                        }
                        // startDrag receives downX and downY as the end point of the lift
                        // animation; returning true consumes the press.
                        startDrag(downX, downY);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private OnGridRefreshListener mOnRefreshListener;

    public void setOnRefreshListener(OnGridRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // 顶部再往下拉：重新加载书架
        if (clampedY && scrollY < 0 && mOnRefreshListener != null) {
            // The listener is called on each clamped overscroll callback while pulled past the
            // top; this method does not limit repeats.
            mOnRefreshListener.onRefresh();
        }
    }
}
