/*
 * Grid of channel cells that the user can reorder by dragging once edit mode is on. A long press
 * outside edit mode, or a move past the touch slop inside it, calls startDrag, which lifts the
 * touched child. onTouchEvent then moves that child with the finger, and handleDragMove feeds
 * reorderItems, which slides the cells in between and updates itemOrder. When the slide out of the
 * target slot ends, the adapter's item is moved; on release, animateDragViewBack settles the child
 * into its new cell before endDrag re-enables the grid. The flags dragActive, isReturning,
 * dropPending, iconsAnimating and dragDisabled gate each stage, and isBusy reports whether any of
 * them is set.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import app.layout.LayoutConstants;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

import adapter.ChannelGridAdapter;

/**
 * Draggable grid view for channel management, supporting edit mode.
 */
public class DraggableGridView extends GridView {

    /**
     * Scale of the lifted child while dragging; animateDragViewBack brings it back to 1.
     */
    public static final float DRAG_SCALE = 1.1f;
    /**
     * Duration in milliseconds for the lift and edit-icon animations; the shift and return
     * animations use LayoutConstants.ANIM_DURATION instead.
     */
    public static final long ANIMATION_DURATION = 300;

    /** Listener for edit mode changes. */
    public interface EditModeListener {
        void onEditModeChanged(boolean editMode);
    }

    /** Listener for drag state changes. */
    public interface DragListener {
        /**
         * Called from endDrag with dragPosition, both after the release animation and when an
         * edit-mode touch ends without starting a drag.
         */
        void onDragFinished(int fromPosition);

        /**
         * Receives true each time reorderItems begins shifting cells.
         */
        void onDragStateChanged(boolean isDragging);
    }

    private int touchSlop;
    /**
     * Raw screen coordinates of the previous touch event; onTouchEvent moves the dragged child by
     * the difference to the current event, then overwrites them.
     */
    private float downRawX, downRawY;

    /**
     * Slot the dragged item is heading for; animateDragViewBack places the child at this slot.
     */
    private int dropPosition;
    /**
     * Child index drawn last by getChildDrawingOrder; -1 means default order.
     */
    private int drawDragPosition = -1;
    /**
     * Slot the dragged item occupies; it stays -1 until the first drag, which keeps the drag
     * branch of onTouchEvent closed.
     */
    private int dragPosition = -1;
    /**
     * Adapter position of the dragged item, advanced to dropPosition each time the slide out of
     * the target slot ends.
     */
    private int dragFromPosition;

    private View dragView;
    private boolean dragActive;
    /**
     * True while the released child animates back; both touch branches are skipped meanwhile.
     */
    private boolean isReturning;
    private boolean dragDisabled;
    /**
     * True while updateEditIcons animations run, so a second call is ignored.
     */
    private boolean iconsAnimating;
    /**
     * True while cells slide after a reorder; handleDragMove is skipped until the slide out of the
     * target slot ends.
     */
    private boolean dropPending;

    /**
     * Down point in edit mode, used to detect a move beyond touch slop; Integer.MIN_VALUE means
     * none is recorded.
     */
    private int longPressX = Integer.MIN_VALUE;
    private int longPressY = Integer.MIN_VALUE;
    /**
     * Reused square around the down point, touchSlop wide, tested on each move.
     */
    private Rect hitRect = new Rect();

    /**
     * Cell pitch: child size plus the grid spacing, set in startDrag and used by
     * computeDragOffset.
     */
    private int itemWidth;
    private int itemHeight;

    private boolean editMode;

    private EditModeListener editModeListener;
    private DragListener dragListener;

    /**
     * Maps each grid slot to the child index currently shown there; reset to identity at each drag
     * start.
     */
    private int[] itemOrder;

    public DraggableGridView(Context context) {
        super(context, null);
        initGridLayout();
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGridLayout();
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGridLayout();
    }

    /**
     * Column count, spacing and stretch mode match MoreChannelGridView, and the cell pitch in
     * startDrag adds these same spacings; custom drawing order lets the dragged child be drawn on
     * top.
     */
    private void initGridLayout() {
        setNumColumns(LayoutConstants.GRID_COLUMNS);
        setHorizontalSpacing(LayoutConstants.ICON_SIZE_LARGE);
        setVerticalSpacing(LayoutConstants.ICON_SIZE_SMALL);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        setChildrenDrawingOrderEnabled(true);
        setHapticFeedbackEnabled(false);
        // Pixel distance a move must exceed before an edit-mode touch turns into a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setEditModeListener(EditModeListener listener) {
        editModeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * The listener is notified only on a real change, so repeated calls with the same value are
     * silent.
     */
    public void setEditMode(boolean enabled) {
        if (enabled != editMode) {
            editMode = enabled;
            if (editModeListener != null) {
                editModeListener.onEditModeChanged(enabled);
            }
        }
    }

    public boolean isDragReturning() {
        return isReturning;
    }

    public boolean isBusy() {
        return dragActive || isReturning || dropPending || iconsAnimating || dragDisabled;
    }

    public void setDrawDragPosition(int position) {
        drawDragPosition = position;
    }

    /** Draws the dragged child last so it stays on top of the others. */
    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Example with 5 children and drawDragPosition 1: i from 0 to 4 maps to 0, 2, 3, 4, 1, so
        // the other children keep their relative order and child 1 is drawn last. If the dragged
        // child is already last, the default order applies.
        int baseOrder = childCount - 1;
        if (baseOrder > drawDragPosition && drawDragPosition != -1) {
            return baseOrder == i ? drawDragPosition : (drawDragPosition <= i ? i + 1 : i);
        }
        return super.getChildDrawingOrder(childCount, i);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The first MOVE after a long-press drag start measures its delta from this point, since
        // dragActive is still false when the down itself reaches onTouchEvent.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downRawX = motionEvent.getRawX();
            downRawY = motionEvent.getRawY();
            // Outside edit mode a fresh long-click listener is installed on every down; inside
            // edit mode, drags start from onTouchEvent instead.
            if (!editMode) {
                registerLongClickListener();
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    public void registerLongClickListener() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The analytics event is logged only for the press that enters edit mode.
                if (!DraggableGridView.this.editMode) {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "press_edit";
                    Util.clickEvent(data);
                }
                setEditMode(true);
                // Returning startDrag's result tells AdapterView whether the long click was
                // consumed.
                return DraggableGridView.this.startDrag(position);
            }
        });
    }

    /** Measures at full content height so the grid itself never scrolls. */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the 30-bit size field of a
        // MeasureSpec, and AT_MOST lets GridView size itself to all its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Drag branch: runs only while a lifted child follows the finger and dragging is not
        // disabled.
        if (dragActive && !isReturning && !dragDisabled && dragPosition != -1) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = motionEvent.getRawX();
                    downRawY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas come from raw screen coordinates of consecutive events, so the child
                    // moves by exactly the finger's travel; for example, a finger going from raw x
                    // 300 to 310 shifts the child 10 px right.
                    float deltaX = downRawX - motionEvent.getRawX();
                    float deltaY = downRawY - motionEvent.getRawY();
                    moveDragView(dragView.getX() - deltaX, dragView.getY() - deltaY);

                    // Reordering waits while cells are still sliding from the previous reorder.
                    if (!dropPending) {
                        handleDragMove(x, y);
                    }
                    downRawX = motionEvent.getRawX();
                    downRawY = motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release hands off to animateDragViewBack, which clears dragActive and later
                    // calls endDrag.
                    animateDragViewBack();
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }
        } else if (!dragActive && !isReturning && !dragDisabled && editMode) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            if (longPressX < 0 && longPressY < 0 && MotionEvent.ACTION_DOWN == motionEvent.getAction()) {
                longPressX = x;
                longPressY = y;
            } else if (longPressX >= 0 && longPressY >= 0 && MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
                // Example with touchSlop 16 and a down at (100, 50): the square spans x 92 to 108
                // and y 42 to 58, so a move to (110, 50) starts a drag on the cell under (110,
                // 50).
                hitRect.left = longPressX - touchSlop / 2;
                hitRect.top = longPressY - touchSlop / 2;
                hitRect.right = longPressX + touchSlop / 2;
                hitRect.bottom = longPressY + touchSlop / 2;
                if (!hitRect.contains(x, y)) {
                    // The sentinel is restored first, so one touch makes at most one drag attempt.
                    longPressX = Integer.MIN_VALUE;
                    longPressY = Integer.MIN_VALUE;
                    int position = pointToPosition(x, y);
                    if (position != -1) {
                        downRawX = motionEvent.getRawX();
                        downRawY = motionEvent.getRawY();
                        startDrag(position);
                    }
                }
            }
            // endDrag also runs here when no drag began, re-enabling the grid and reporting
            // dragPosition to the listener.
            if (MotionEvent.ACTION_UP == motionEvent.getAction() || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                longPressX = Integer.MIN_VALUE;
                longPressY = Integer.MIN_VALUE;
                endDrag();
            }
        }
        // Every event is still passed on to GridView's own handling.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public ChannelGridAdapter getAdapter() {
        // Precondition: the adapter set on this grid must be a ChannelGridAdapter; otherwise this
        // cast throws ClassCastException.
        return (ChannelGridAdapter) super.getAdapter();
    }

    private boolean startDrag(int position) {
        // Returns false for no item or an active drag. It returns true for a null or non-editable
        // item, so the long click is consumed without lifting anything.
        if (position == -1 || dragActive) {
            return false;
        }
        if (getAdapter().getItem(position) == null || !getAdapter().getItem(position).isEditable) {
            return true;
        }
        // The grid stays disabled for the whole drag; endDrag re-enables it.
        setEnabled(false);
        initItemOrder();
        // The child index is used as the adapter position, which relies on every item from
        // position 0 having a laid-out child.
        dragView = getChildAt(position);
        dragFromPosition = position;
        dropPosition = position;
        dragPosition = position;
        drawDragPosition = position;
        dragActive = true;
        // The pitch includes the spacing set in initGridLayout; for example, a 200 px wide child
        // with 20 px spacing gives 220 px per column.
        itemWidth = dragView.getWidth() + LayoutConstants.ICON_SIZE_LARGE;
        itemHeight = dragView.getHeight() + LayoutConstants.ICON_SIZE_SMALL;
        dragView.animate().scaleX(DRAG_SCALE).scaleY(DRAG_SCALE).setDuration(ANIMATION_DURATION).setListener(null).start();
        invalidate();
        // Stops parents from intercepting the move events that follow; onTouchEvent lifts this on
        // up or cancel.
        requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public void initItemOrder() {
        // Identity mapping: slot i shows child i, for example {0, 1, 2, 3} for four items.
        itemOrder = new int[getCount()];
        for (int i = 0; i < getCount(); i++) {
            itemOrder[i] = i;
        }
    }

    /** Keeps the adapter's selected position on the same item after a move. */
    public void moveItemInAdapter(int from, int to) {
        // Example with selected 2: moving 4 to 1 pushes it to 3, moving 1 to 3 pulls it to 1, and
        // moving 2 to 5 makes it 5; moves that do not cross it leave it unchanged.
        int selectedPosition = getAdapter().getSelectedPosition();
        if (from == selectedPosition) {
            getAdapter().setSelectedPosition(to);
        } else if (from > selectedPosition && to <= selectedPosition) {
            getAdapter().setSelectedPosition(selectedPosition + 1);
        } else if (from < selectedPosition && to >= selectedPosition) {
            getAdapter().setSelectedPosition(selectedPosition - 1);
        }
    }

    /**
     * Entering edit mode, non-editable cells fade out their channel background and editable cells
     * grow in their edit badge; leaving edit mode runs the reverse. editMode is read on every
     * frame, so the direction follows its current value.
     */
    public void updateEditIcons() {
        // Calls made while a previous run is still animating are dropped.
        if (iconsAnimating) {
            return;
        }
        for (int i = 0; i < getCount(); i++) {
            if (getAdapter().getItem(i) != null) {
                View childAt = getChildAt(i);
                if (!getAdapter().getItem(i).isEditable) {
                    final Drawable background = childAt.findViewById(R.id.tv_channel).getBackground();
                    ObjectAnimator ofInt = null;
                    if (editMode) {
                        ofInt = ObjectAnimator.ofInt(background, "Alpha", new int[]{255, 0});
                    } else if (!editMode) {
                        ofInt = ObjectAnimator.ofInt(background, "Alpha", new int[]{0, 255});
                    }
                    ofInt.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            iconsAnimating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                            iconsAnimating = true;
                        }
                    });
                    ofInt.setDuration(ANIMATION_DURATION);
                    ofInt.start();
                }
                if (getAdapter().getItem(i).isEditable) {
                    final ImageView imageView = childAt.findViewById(R.id.iv_editing);
                    final int index = i;
                    ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
                    AnimatorListenerAdapter iconListener = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            imageView.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
                            // Within the editable branch, the flag is raised only by position 0
                            // and cleared only by the last position; all these animators share one
                            // duration and start in the same loop.
                            if (index == getCount() - 1) {
                                iconsAnimating = false;
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            if (index == 0) {
                                iconsAnimating = true;
                            }
                        }
                    };
                    ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float floatValue = (Float) animation.getAnimatedValue();
                            // The badge is made visible on each frame in edit mode; when leaving,
                            // onAnimationEnd hides it after it has shrunk to zero.
                            if (editMode) {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setScaleX(floatValue);
                                imageView.setScaleY(floatValue);
                                imageView.setAlpha(floatValue);
                            } else if (!editMode) {
                                imageView.setScaleX(1.0f - floatValue);
                                imageView.setScaleY(1.0f - floatValue);
                                imageView.setAlpha(1.0f - floatValue);
                            }
                        }
                    });
                    ofFloat.addListener(iconListener);
                    ofFloat.setDuration(ANIMATION_DURATION);
                    ofFloat.setInterpolator(new AccelerateInterpolator());
                    ofFloat.start();
                }
            }
        }
    }

    /**
     * Positions are absolute within the grid; onTouchEvent passes the current position plus the
     * finger delta.
     */
    private void moveDragView(float x, float y) {
        if (dragView != null) {
            dragView.setX(x);
            dragView.setY(y);
            // On API levels below 18, the grid is invalidated when the child is within one child
            // height of the grid's top or bottom edge.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (dragView.getY() >= getBottom() - dragView.getHeight() || dragView.getY() <= getTop() + dragView.getHeight())) {
                invalidate();
            }
        }
    }

    /**
     * Freezes both touch branches of onTouchEvent while set, and makes isBusy return true.
     */
    public void setDragDisabled(boolean disabled) {
        dragDisabled = disabled;
    }

    /**
     * Writes the top-left pixel of a slot into drawPos; for example, with four columns, slot 5 is
     * column 1, row 1, giving (itemWidth, itemHeight).
     */
    private void computeDragOffset(int[] drawPos, int position) {
        if (position != -1) {
            // The divisor must match setNumColumns(GRID_COLUMNS). Position -1 leaves drawPos unchanged.
            drawPos[0] = (position % LayoutConstants.GRID_COLUMNS) * itemWidth;
            drawPos[1] = (position / LayoutConstants.GRID_COLUMNS) * itemHeight;
        }
    }

    private void animateDragViewBack() {
        // Nothing is settled without a lifted child or a target slot.
        if (dragView == null || dropPosition == -1) {
            return;
        }

        final float startX = dragView.getX();
        final float startY = dragView.getY();
        final float startScaleX = dragView.getScaleX();
        final float startScaleY = dragView.getScaleY();
        final int[] drawPos = new int[2];
        computeDragOffset(drawPos, this.dropPosition);
        // Interpolates position from the release point to the drop slot, and scale from the lifted
        // value back to 1.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float floatValue = (Float) animation.getAnimatedValue();
                // Snapping near-final values to 1 makes the last frame land exactly on the slot at
                // scale 1.
                if (floatValue > 0.99f) {
                    floatValue = 1.0f;
                }
                float currentY = startY + (drawPos[1] - startY) * floatValue;
                dragView.setX(startX + (drawPos[0] - startX) * floatValue);
                dragView.setY(currentY);
                dragView.setScaleX(startScaleX + ((1.0f - startScaleX) * floatValue));
                dragView.setScaleY(startScaleY + (floatValue * (1.0f - startScaleY)));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (currentY >= getBottom() - dragView.getHeight() || currentY <= getTop() + dragView.getHeight())) {
                    invalidate();
                }
            }
        });
        ofFloat.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Asks the adapter to rebind its views to the reordered data before the drag state
                // is cleared.
                getAdapter().notifyDataSetChanged();
                endDrag();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Clearing dragActive at the start blocks further move handling while the child
                // returns.
                isReturning = true;
                dragActive = false;
            }
        });
        ofFloat.setDuration(LayoutConstants.ANIM_DURATION);
        ofFloat.start();
    }

    private void endDrag() {
        dragActive = false;
        isReturning = false;
        setEnabled(true);
        if (dragListener != null) {
            dragListener.onDragFinished(dragPosition);
        }
    }

    /**
     * Called on each move with grid coordinates; it ignores empty space, the current slot and
     * non-editable targets.
     */
    public void handleDragMove(int x, int y) {
        final int pointToPosition = pointToPosition(x, y);
        if (pointToPosition != -1 && pointToPosition != dragPosition) {
            if (!getAdapter().getItem(pointToPosition).isEditable) {
                return;
            }
            dropPosition = pointToPosition;
            // Each reorder starts from the item's settled slot, since dragFromPosition advances
            // only when the target slide ends.
            dragPosition = dragFromPosition;
            if (pointToPosition != dragFromPosition) {
                reorderItems();
            }
        }
    }

    /**
     * Example: with itemOrder {0,1,2,3}, dragPosition 1 and dropPosition 3, child 2 slides to slot
     * 1 and child 3 to slot 2, giving {0,2,3,1}. animateItemShift reads itemOrder[i], which the
     * loop has not yet overwritten.
     */
    private void reorderItems() {
        if (dragListener != null) {
            dragListener.onDragStateChanged(true);
        }
        int tmpOrder = itemOrder[dragPosition];
        if (dragPosition < dropPosition) {
            for (int i = dragPosition + 1; i <= dropPosition; i++) {
                itemOrder[i - 1] = itemOrder[i];
                animateItemShift(i);
            }
        } else if (dragPosition > dropPosition) {
            for (int i = dragPosition - 1; i >= dropPosition; i--) {
                itemOrder[i + 1] = itemOrder[i];
                animateItemShift(i);
            }
        }
        itemOrder[dropPosition] = tmpOrder;
    }

    /**
     * Slides the child shown in the given slot one slot toward the dragged item's old slot.
     */
    public void animateItemShift(int position) {
        int[] offset = new int[2];
        if (dragPosition < dropPosition) {
            computeDragOffset(offset, position - 1);
        } else {
            computeDragOffset(offset, position + 1);
        }
        View childAt = getChildAt(itemOrder[position]);
        // Only the child leaving the drop slot, the last one shifted, commits the move to the
        // adapter when its slide ends.
        final boolean isTarget = position == dropPosition;
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel is routed to the end handler, so the commit and the dropPending reset
                // still happen.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isTarget) {
                    if (dragFromPosition != dropPosition && dragFromPosition >= 0 && dropPosition >= 0) {
                        moveItemInAdapter(dragFromPosition, dropPosition);
                        getAdapter().moveItem(dragFromPosition, dropPosition);
                    }
                    dragFromPosition = dropPosition;
                    dragPosition = dropPosition;
                    dropPending = false;
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Any shift that starts blocks handleDragMove until the target slide ends.
                dropPending = true;
            }
        };
        // Animates to absolute coordinates from computeDragOffset.
        childAt.animate().x(offset[0]).y(offset[1]).setDuration(LayoutConstants.ANIM_DURATION).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(listenerAdapter).start();
    }

    /**
     * Hit-tests child bounds inclusively and returns a child index, not an adapter position; it
     * returns -1 when nothing is hit, apart from the drag case below.
     */
    @Override
    public int pointToPosition(int x, int y) {
        int childCount = getChildCount();
        int position = -1;
        if (childCount > 0) {
            int index;
            for (index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    position = index;
                    break;
                }
            }
            // After a miss the loop leaves index at getChildCount(), so lastIndex is the final
            // child.
            int lastIndex = index - 1;
            View lastChild = getChildAt(lastIndex);
            // While dragging, a point below or after the last child maps to the last position
            if (index == getChildCount() && (y > lastChild.getBottom() || (y > lastChild.getTop() && x > lastChild.getRight())) && dragActive) {
                // Example with 7 children in four columns: a point to the right of child 6 in its
                // row, or below the last row, returns 6.
                return lastIndex;
            }
        }
        return position;
    }
}
