/*
 * Runs the channel manager screen, where the user picks a channel, reorders their own channels by
 * dragging, and moves channels between a "my channels" grid and a "more channels" grid.
 * onCreateView reads the launch arguments, inflates the layout, then calls initChannels to bind
 * both grids to lists from the ChannelManager singleton, and setupListeners to wire the buttons
 * and grids. Each move calls animateMove for the item and the cells after it, and
 * animateContainerOffset for the lower container; the actual list change is left to the
 * MoveAnimatorListener that animateMove creates. The animating flag and the grid's busy state
 * together make up isLocked, which every user action checks first. finishWithResult reports the
 * final list and selection to the listener and the result Intent, then persists it through
 * saveChannels.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.LinkedList;

import app.channel2.ChannelBean;
import app.channel2.ChannelManager;
import app.channel3.ChannelNavigator;
import app.layout.LayoutConstants;
import presenter.RequestListener;

import adapter.BaseDatabase;
import adapter.ChannelGridAdapter;

public class ChannelManagerFragment extends BaseFragment<RequestListener> implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys that onCreateView reads from the fragment arguments.
     */
    public static final String ORIGINAL_CHANNELS = "original_channels";
    public static final String CURR_SELECTED = "currSelected";
    public static final String CURR_SELECTED_KEY = "currSelectedKey";
    public DraggableGridView myChannelGrid;
    public MoreChannelGridView moreChannelGrid;
    public TextView editButton;
    public TextView operationButton;
    public View rootView;
    public ChannelGridAdapter myChannelAdapter;
    public ArrayList<Channel> myChannels;
    public ArrayList<Channel> moreChannels;
    public ArrayList<Channel> activityChannels;
    public String selectedChannelId;
    public int selectedIndex;
    public String selectedKey;
    public ArrayList<Channel> originalChannels;
    public BaseDatabase moreChannelAdapter;
    public int reservedIndex;
    public boolean reservedFlag;
    public TitleBar titleBar;
    /**
     * Set true when a drag starts or a channel moves between the grids, and never reset inside
     * this class. saveChannels uses it to clear ChannelManager.hasSelection.
     */
    public boolean listChanged;
    /**
     * True on API 16 and above. Gates the hardware layer that animateContainerOffset puts on the
     * lower container.
     */
    public boolean layerTypeEnabled;
    public ScrollView scrollView;
    public ViewGroup myChannelContainer;
    public ViewGroup moreChannelContainer;

    /**
     * Called in finishWithResult before the result Intent is built.
     */
    public ChannelsChangedListener channelsChangedListener;

    /**
     * Blocks clicks, edit toggles, moves and finishing while a move animation runs or the
     * draggable grid reports itself busy.
     */
    private boolean isLocked() {
        return animating || myChannelGrid.isBusy();
    }

    /**
     * Fetches the three lists by key from ChannelManager's map and wraps "my" and "more" in their
     * adapters. It then decides whether the adapter starts out marked as changed, and resolves the
     * selected position against the list it loaded.
     */
    private void initChannels() {
        myChannels = ChannelManager.getInstance().getChannelMap().get("channel_my");
        moreChannels = ChannelManager.getInstance().getChannelMap().get("channel_more");
        activityChannels = ChannelManager.getInstance().getChannelMap().get("channel_activity");
        selectedChannelId = ChannelManager.getInstance().getLocalChannelId();
        myChannelAdapter = new ChannelGridAdapter(myChannels);
        moreChannelAdapter = new BaseDatabase(moreChannels);
        myChannelGrid.setAdapter(myChannelAdapter);
        moreChannelGrid.setAdapter(moreChannelAdapter);
        // ArrayList.equals compares element by element, so a list with the same channels in the
        // same order counts as unchanged, and the selection passed in is kept as it is.
        if (originalChannels != null && !originalChannels.equals(myChannels)) {
            // the original list may start with an extra bookshelf entry that my channels do not contain
            if (originalChannels.size() - 1 == myChannels.size() && originalChannels.get(0).id.equals("bookshelf")) {
                // Compares each of my channels with the original entry one step further on,
                // skipping the bookshelf. Example: original [bookshelf, a, b] with my [a, b] stays
                // unmarked, but my [b, a] gets marked.
                for (int i = 0; i < myChannels.size(); i++) {
                    if (!originalChannels.get(i + 1).id.equals(myChannels.get(i).id)) {
                        myChannelAdapter.markChanged(true);
                    }
                }
            } else {
                myChannelAdapter.markChanged(true);
            }
            // When the lists differ, the passed index may point at the wrong channel, so the
            // selection is looked up again by the id in selectedKey. If the key is empty or not
            // found, the selection falls back to position 0.
            if (selectedIndex > -1) {
                final int selectedSize = myChannels == null ? 0 : myChannels.size();
                selectedIndex = 0;
                if (!TextUtils.isEmpty(selectedKey)) {
                    for (int i = 0; i < selectedSize; i++) {
                        if (selectedKey.equals(myChannels.get(i).id)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        // The default of -1, used when the argument is missing, leaves the adapter's selection
        // untouched.
        if (selectedIndex > -1) {
            myChannelAdapter.setSelectedPosition(selectedIndex);
        }
        myChannelAdapter.notifyDataSetChanged();
    }

    /**
     * Attaches a RequestListener presenter bound to this fragment before returning it.
     */
    public static ChannelManagerFragment newInstance() {
        ChannelManagerFragment fragment = new ChannelManagerFragment();
        fragment.setPresenter(new RequestListener(fragment));
        return fragment;
    }

    /**
     * The Bundle should carry the ORIGINAL_CHANNELS, CURR_SELECTED and CURR_SELECTED_KEY entries;
     * any of them may be absent.
     */
    public static ChannelManagerFragment newInstance(Bundle args) {
        ChannelManagerFragment channelManagerFragment = newInstance();
        channelManagerFragment.setArguments(args);
        return channelManagerFragment;
    }

    private void setupListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isLocked()) {
                    boolean editing = myChannelGrid.isEditMode();
                    BEvent.event(editing ? "channel-done" : "channel-edit");
                    myChannelGrid.setEditMode(!editing);
                }
                // The edit statistic is sent on every click, even when isLocked rejected the
                // toggle.
                EventMapData data = new EventMapData();
                data.page_type = "all_channel";
                data.cli_res_type = "edit";
                Util.clickEvent(data);
            }
        });
        // Keeps the button labels and adapter in step with edit-mode changes that the grid starts
        // itself, as well as those from the edit button.
        myChannelGrid.setEditModeListener(new DraggableGridView.EditModeListener() {
            @Override
            public void onEditModeChanged(boolean editMode) {
                setEditMode(editMode);
            }
        });
        myChannelGrid.setDragListener(new DraggableGridView.DragListener() {

            @Override
            public void onDragStateChanged(boolean drag) {
                // OR-assignment, so a drag ends up marking the list changed, and a later false
                // never clears it.
                listChanged |= drag;
            }

            @Override
            public void onDragFinished(int position) {
                // Statistics errors are swallowed so that reporting can never break a finished
                // drag.
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "move";
                    data.cli_res_name = myChannelAdapter.getItem(position).name;
                    Util.clickEvent(data);
                } catch (Throwable e) {
                }
            }
        });
        myChannelGrid.setOnItemClickListener(this);
        moreChannelGrid.setOnItemClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            layerTypeEnabled = true;
    }

    /**
     * Returns early when the adapter reports no change. Otherwise it serializes all lists into a
     * ChannelBean and passes it to ChannelManager for saving.
     */
    public void saveChannels() {
        if (!myChannelAdapter.isListChanged())
            return;
        ChannelBean bean = new ChannelBean();
        if (myChannels == null) {
            // With no list, it still serializes the null list, and channelIds stays unset.
            bean.myChannels = ChannelNavigator.channelsToJson(null, 0);
        } else {
            // The JSON and the id string are both built from this one snapshot, so they describe
            // the same order.
            ArrayList<Channel> tempMyChannels = new ArrayList<Channel>(myChannels);
            bean.myChannels = ChannelNavigator.channelsToJson(tempMyChannels, 0);

            ArrayList<String> ids = new ArrayList<String>();
            for (int i = 0; i < tempMyChannels.size(); i++) {
                ids.add(tempMyChannels.get(i).id);
            }
            bean.channelIds = ChannelNavigator.navListToString(ids);
        }
        // The shared list holds the activity channels that are also in the more list, matched with
        // equals through retainAll.
        ArrayList<Channel> commonChannel = new ArrayList<Channel>(activityChannels);
        commonChannel.retainAll(moreChannels);
        bean.activityChannels = ChannelNavigator.channelsToJson(activityChannels, 2);
        bean.sharedChannels = ChannelNavigator.channelsToJson(commonChannel, 2);
        bean.moreChannels = ChannelNavigator.channelsToJson(moreChannels, 1);
        // Seconds since the epoch, not milliseconds.
        bean.saveTime = System.currentTimeMillis() / 1000;
        // A selection flag that is set survives only if nothing moved. Example: hasSelection true
        // and the user dragged, so it becomes false.
        if (ChannelManager.hasSelection) {
            ChannelManager.hasSelection = !listChanged;
        }
        LOG.I("postChannelList", "saveChannels: "+bean.channelIds);
        ChannelManager.getInstance().saveChannelData(bean);
    }

    @Override
    public int onCreateAnimation(boolean enter) {
        // Slides in from the bottom on entry and uses the options-panel exit animation on exit.
        if (enter) {
            return R.anim.push_bottom_in;
        } else {
            return R.anim.options_panel_exit;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            // -1 means no selection was passed, and initChannels then skips setSelectedPosition.
            selectedIndex = data.getInt(CURR_SELECTED, -1);
            selectedKey = data.getString(CURR_SELECTED_KEY);
            originalChannels = data.getParcelableArrayList(ORIGINAL_CHANNELS);
        }
        rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);
        scrollView = rootView.findViewById(R.id.sv_channel_manager);
        myChannelContainer = rootView.findViewById(R.id.rl_user_channel_grid);
        moreChannelContainer = rootView.findViewById(R.id.rl_more_channel_grid);
        editButton = rootView.findViewById(R.id.tv_edit);
        operationButton = rootView.findViewById(R.id.tv_channel_operation);
        myChannelGrid = rootView.findViewById(R.id.grid_my_channel);
        moreChannelGrid = rootView.findViewById(R.id.grid_add_channel);
        // Touches are not split across children, so two fingers cannot start actions on two items
        // at once.
        myChannelGrid.setMotionEventSplittingEnabled(false);
        moreChannelGrid.setMotionEventSplittingEnabled(false);
        // Must run after the grids are found and before setupListeners, whose drag callback reads
        // myChannelAdapter.
        initChannels();
        setupListeners();

        // Posted so that it runs after layout, when myChannelContainer has a measured height. This
        // places the more-channels container directly below it.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                lp.topMargin = myChannelContainer.getHeight();
                moreChannelContainer.setLayoutParams(lp);
            }
        });
        titleBar = rootView.findViewById(R.id.public_title);
        titleBar.setTitle(R.string.channel_manager);
        titleBar.setTitleSize(18.0F);
        titleBar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks within 100 ms of the previous one, or during an animation or drag, are dropped.
        if (Util.inQuickClick(100L) || isLocked()) {
            return;
        }
        switch (parent.getId()) {
            case R.id.grid_my_channel:
                // In edit mode, an editable item in my grid is sent to the more grid. Otherwise,
                // or when the item is not editable, the click selects that channel and closes the
                // screen.
                if (myChannelGrid.isEditMode() && myChannelAdapter.getItem(position).isEditable) {
                    beginDragging(parent, view, position);
                } else {
                    try {
                        EventMapData data = new EventMapData();
                        data.page_type = "all_channel";
                        data.cli_res_type = "freq";
                        data.cli_res_name = myChannelAdapter.getItem(position).name;
                        data.block_type = "tab";
                        data.block_name = "切换频道";
                        Util.clickEvent(data);
                    } catch (Throwable e) {
                    }
                    myChannelAdapter.setSelectedPosition(position);
                    finishWithResult();
                }
                break;
            case R.id.grid_add_channel:
                // A click in the more grid always tries to add that channel to my grid, whether or
                // not edit mode is on.
                beginAddChannel(parent, view, position);
                try {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "freq";
                    data.cli_res_name = moreChannelAdapter.getItem(position).name;
                    data.block_type = "tab";
                    data.block_name = "添加更多频道";
                    Util.clickEvent(data);
                } catch (Throwable e) {
                }
                break;
        }
    }

    /**
     * Swaps both labels between the editing and normal texts, then redraws the per-item edit icons
     * to match the adapter.
     */
    private void setEditMode(boolean editing) {
        editButton.setText(getResources().getString(editing ? R.string.channel_editing_finish : R.string.channel_editing));
        operationButton.setText(getResources().getString(editing ? R.string.channel_drag_order : R.string.channel_change));
        myChannelAdapter.setEditMode(editing);
        myChannelGrid.updateEditIcons();
    }

    /**
     * Set true when a move animation or container slide starts, and cleared through setAnimating.
     * isLocked reads it.
     */
    public boolean animating;

    /**
     * Starts moving an item from my grid to the next free cell of the more grid. It hides the
     * item's edit icon, restores its normal text colour, and tells the grid which position to draw
     * as dragged.
     */
    private void beginDragging(AdapterView<?> parent, View view, int position) {
        if (isLocked()) {
            return;
        }
        listChanged = true;
        Channel channel = (Channel) parent.getAdapter().getItem(position);
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.tv_channel)).setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        myChannelGrid.setDrawDragPosition(position);
        myChannelGrid.invalidate();
        int[] originPosition = new int[2];
        int[] finalPosition = new int[2];
        view.getLocationInWindow(originPosition);
        getNextItemPosition(moreChannelGrid, finalPosition);
        // The same computeOffset(true) value drives both the flying item and the container slide,
        // so they stay in sync.
        animateMove(myChannelGrid, view, position, channel, originPosition, finalPosition, computeOffset(true), true);
        animateContainerOffset(computeOffset(true), true);
    }


    /**
     * Mirror of beginDragging for adding from the more grid. The edit icon is shown only when my
     * grid is in edit mode, so the added item matches its new neighbours, and the tag is hidden.
     */
    private void beginAddChannel(AdapterView<?> parent, View view, int position) {
        if (isLocked()) {
            return;
        }
        listChanged = true;
        Channel channel = (Channel) parent.getAdapter().getItem(position);
        view.findViewById(R.id.iv_editing).setVisibility(myChannelGrid.isEditMode() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
        int[] originPosition = new int[2];
        int[] finalPosition = new int[2];
        view.getLocationInWindow(originPosition);
        getNextItemPosition(myChannelGrid, finalPosition);
        animateMove(moreChannelGrid, view, position, channel, originPosition, finalPosition, computeOffset(false), false);
        animateContainerOffset(computeOffset(false), false);
    }

    /**
     * Builds one AnimatorSet that flies the chosen view to the target cell while every later cell
     * in the same grid slides back one place. The fragment is locked until the listener runs.
     */
    private void animateMove(final GridView grid, final View view, final int position, final Channel channel, int[] from, int[] to, final int offset, final boolean fromMyGrid) {
        MoveAnimatorListener l = new MoveAnimatorListener(this, fromMyGrid, position, channel);
        float curX = view.getTranslationX();
        float curY = view.getTranslationY();
        // Both points are window coordinates, so the difference is the translation needed.
        float deltaX = to[0] - from[0];
        float deltaY = to[1] - from[1];
        // The offset keeps the landing point right while the lower container slides. From my grid,
        // the target sits in the sliding container, so the view follows it (offset ≤ 0). From the
        // more grid, the view's own container slides down, so the offset is subtracted. Example:
        // start (100, 300), target (400, 900), offset -120 gives a translation of (300, 780).
        if (fromMyGrid) {
            deltaY += offset;
        } else {
            deltaY -= offset;
        }
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "translationX", curX, deltaX);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "translationY", curY, deltaY);
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Below API 18, it forces a redraw of the view and grid on every frame while the
                // view is past the grid's lower edge or is coming from the more grid.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (view.getY() > grid.getHeight() - view.getHeight() || !fromMyGrid)) {
                    view.invalidate();
                    grid.invalidate();
                }
            }
        });
        AnimatorSet as = new AnimatorSet();
        as.playTogether(xAnimator, yAnimator);

        ObjectAnimator shiftXAnimator = null;
        ObjectAnimator shiftYAnimator = null;
        int[] shiftTarget = new int[2];
        AnimatorSet shiftSet = null;
        LinkedList<Animator> animList = new LinkedList<Animator>();
        // every item after the moved one slides back into the previous cell of the 4-column grid
        int count = grid.getCount() - 1 - position;
        for (int i = 0; i < count; i++) {
            View v = grid.getChildAt(position + i + 1);
            // The new index is one less than the old one. Example with 4 columns: position 2 in a
            // 7-item grid gives count 4, and the item at 6 moves to index 5, which is column 1,
            // row 1.
            int index = position + i + 1 - 1;
            // Cell pitch is the moved cell's width plus ICON_SIZE_LARGE horizontally, and its
            // height plus ICON_SIZE_SMALL vertically, measured from the grid's origin.
            shiftTarget[0] = index % LayoutConstants.GRID_COLUMNS * (grid.getChildAt(position).getWidth() + LayoutConstants.ICON_SIZE_LARGE);
            shiftTarget[1] = index / LayoutConstants.GRID_COLUMNS * (grid.getChildAt(position).getHeight() + LayoutConstants.ICON_SIZE_SMALL);
            shiftXAnimator = ObjectAnimator.ofFloat(v, "x", shiftTarget[0]);
            shiftYAnimator = ObjectAnimator.ofFloat(v, "y", shiftTarget[1]);
            shiftSet = new AnimatorSet();
            shiftSet.playTogether(shiftXAnimator, shiftYAnimator);
            animList.add(shiftSet);
        }
        animList.add(as);

        AnimatorSet set = new AnimatorSet();
        set.addListener(l);
        set.playTogether(animList);
        // Locks the screen before start(), so a click cannot slip in before the animation begins.
        animating = true;
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(LayoutConstants.ANIM_DURATION).start();
    }

    // vertical shift of the lower container when a row of my channels is added or removed
    public int computeOffset(boolean isMyGrid) {
        int offset = 0;
        // Nonzero only when a move changes my grid's row count. Removing from my grid with count %
        // columns == 1 empties the last row, giving a negative offset of one row. Adding with
        // count % columns == 0 opens a new row, giving a positive offset. Example with 4 columns:
        // removing the fifth item gives a negative offset, and adding a ninth gives a positive
        // one.
        if ((isMyGrid || myChannelGrid.getCount() % LayoutConstants.GRID_COLUMNS == 0) && (!isMyGrid || myChannelGrid.getCount() % LayoutConstants.GRID_COLUMNS == 1)) {
            if (isMyGrid) {
                offset = -(LayoutConstants.ICON_SIZE_SMALL + myChannelGrid.getChildAt(0).getHeight());
            } else {
                offset = LayoutConstants.ICON_SIZE_SMALL + moreChannelGrid.getChildAt(0).getHeight();
            }
        }
        return offset;
    }

    private void animateContainerOffset(final int offset, final boolean isMyGrid) {
        // Does nothing for a zero offset, so moves that keep the row count leave the container in
        // place.
        if (offset != 0) {
            AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Uses a hardware layer only on removal from my grid and only on API 16 and
                    // above, and drops it at the end.
                    if (isLayerTypeEnabled(ChannelManagerFragment.this) && isMyGrid) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isLayerTypeEnabled(ChannelManagerFragment.this) && isMyGrid) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    // 100 ms after the slide ends, it turns the animated translation into a real
                    // layout position: topMargin becomes my container's new height and the
                    // translation resets to 0.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                            lp.topMargin = myChannelContainer.getHeight();
                            moreChannelContainer.setLayoutParams(lp);
                            moreChannelContainer.setTranslationY(0);
                        }
                    }, 100);
                }
            };
            // Starts from the current translation, so a slide that begins before the previous
            // reset still adds up correctly.
            float curY = moreChannelContainer.getTranslationY();
            moreChannelContainer.animate().translationY(curY + offset).setDuration(LayoutConstants.ANIM_DURATION).setListener(l).start();
        }
    }


    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return false;
    }



    @Override
    public boolean onBackPress() {
        // Back first leaves edit mode. If the screen is locked, it calls finishWithResult, which
        // returns at once, so back does nothing. The event is always reported as consumed.
        if (myChannelGrid != null && myChannelGrid.isEditMode() && !isLocked()) {
            myChannelGrid.setEditMode(false);
        } else {
            finishWithResult();
        }
        return true;
    }

    /**
     * Writes into target the window coordinates of the cell after the grid's last item, where a
     * moved channel will land.
     */
    public void getNextItemPosition(GridView grid, int[] target) {
        if (grid.getCount() != 0) {
            if (grid.getChildAt(grid.getCount() - 1) != null)
                grid.getChildAt(grid.getCount() - 1).getLocationInWindow(target);
            // A full last row means the next cell starts a new row. The x moves back three cell
            // pitches to column 0 in the 4-column grid, and y moves down one row. Otherwise x
            // moves one cell to the right. Example: 8 items puts the target at column 0 of row 2.
            if (grid.getCount() % LayoutConstants.GRID_COLUMNS == 0) {
                target[0] -= (grid.getChildAt(0).getWidth() + LayoutConstants.ICON_SIZE_LARGE) * 3;
                target[1] += grid.getChildAt(0).getHeight() + LayoutConstants.ICON_SIZE_SMALL;
            } else {
                target[0] += grid.getChildAt(0).getWidth() + LayoutConstants.ICON_SIZE_LARGE;
            }
        } else {
            // An empty grid lands the item at the grid's own top-left corner.
            grid.getLocationInWindow(target);
        }
    }

    /**
     * Static accessors that expose fragment state to the move-completion classes in this package.
     * The setters return the value they were given.
     */
    public static DraggableGridView getMyChannelGrid(ChannelManagerFragment fragment) {
        return fragment.myChannelGrid;
    }

    public static BaseDatabase getMoreChannelAdapter(ChannelManagerFragment fragment) {
        return fragment.moreChannelAdapter;
    }

    public static ChannelGridAdapter getMyChannelAdapter(ChannelManagerFragment fragment) {
        return fragment.myChannelAdapter;
    }

    public static ViewGroup getMyChannelContainer(ChannelManagerFragment fragment) {
        return fragment.myChannelContainer;
    }

    public static ViewGroup getMoreChannelContainer(ChannelManagerFragment fragment) {
        return fragment.moreChannelContainer;
    }

    public static boolean isLayerTypeEnabled(ChannelManagerFragment fragment) {
        return fragment.layerTypeEnabled;
    }

    public static boolean isLocked(ChannelManagerFragment fragment) {
        return fragment.isLocked();
    }

    public static void setEditMode(ChannelManagerFragment fragment, boolean editing) {
        fragment.setEditMode(editing);
    }

    public static boolean setListChanged(ChannelManagerFragment fragment, boolean changed) {
        fragment.listChanged = changed;
        return changed;
    }

    public static boolean setAnimating(ChannelManagerFragment fragment, boolean animating) {
        fragment.animating = animating;
        return animating;
    }

    /**
     * Ignored while locked. Otherwise it reports the list, selected position and change flag first
     * to the listener and then through the result Intent. It saves before finish() so the stored
     * lists match what was reported.
     */
    public void finishWithResult() {
        if (isLocked()) {
            return;
        }
        if (channelsChangedListener != null) {
            channelsChangedListener.onChannelsChanged(myChannels, myChannelAdapter.getSelectedPosition(),
                    myChannelAdapter.isListChanged());
        }
        Intent i = new Intent();
        i.putParcelableArrayListExtra("myChannel", myChannels);
        i.putExtra("selected", myChannelAdapter.getSelectedPosition());
        i.putExtra("listChanged", myChannelAdapter.isListChanged());
        setResult(Activity.RESULT_OK, i);
        saveChannels();
        finish();
    }

    public void setChannelsChangedListener(ChannelsChangedListener channelsChangedListener) {
        this.channelsChangedListener = channelsChangedListener;
    }

    /**
     * Receives my channels in their final order, the selected position, and whether the adapter
     * saw any change.
     */
    public interface ChannelsChangedListener {
        void onChannelsChanged(ArrayList<Channel> myChannels, int selectedPosition, boolean isListChanged);

    }
}
