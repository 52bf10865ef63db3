/*
 * Builds the reader's bottom menu: a jump bar with previous and next chapter buttons, and below it
 * a row of menu items. Configure it first with setMenus, the listener setters, setNightCheck, and
 * initWindowReadProgress or setProgress, because build reads those fields. Call setReadJumpRemind
 * after build, because it calls onChangeDivideStatus, which uses the views that build creates. Bar
 * progress is a page index when the book is paged, and otherwise the read position scaled to
 * 0..percentMax. Dragging runs through seekListener.adjust to update the labels, and releasing
 * runs through onSeek, which forwards the value to changeSeekListener.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;

import eventcache.LoginStats;

import java.text.DecimalFormat;
import java.util.ArrayList;

import v3.BaseDatabase;

public class WindowReadMenu extends WindowBase {
    public Line_SeekBar jumpSeekBar;
    public ImageView resetImage;
    public TextView preChapView, nextChapView, chapNameView, pagePercentView;
    public ArrayList<MenuItem> menus;
    /**
     * Decides the label and icon that createMenuItemView gives item 14. Each click on that item
     * flips it, and the flipped value is in place before menuListener is called.
     */
    public boolean isNight;
    public View.OnClickListener menuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the MenuItem that createMenuItemView attached, so items are told apart by
            // mId and not by view id.
            MenuItem item = (MenuItem) v.getTag();
            // Item 14 changes in place and leaves the window open. It treats child 0 as the icon
            // and child 1 as the label, and shows the mode a click would switch to, so in night
            // mode it shows the day icon.
            if (item.mId == 14) {
                isNight = !isNight;
                ViewGroup layout = (ViewGroup) v;
                layout.getChildAt(0).setBackgroundResource(
                        isNight ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ((TextView) layout.getChildAt(1)).setText(isNight ?
                        R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);

                Util.setContentDesc(v, isNight ? "daylight_mode_button" : "night_mode_button");
            } else {
                // Every item except 14 closes the menu first.
                close();
            }
            // The listener hears about every item, including the toggle, after this class has
            // updated its own state.
            if (menuListener != null)
                menuListener.onClickItem(item, v);

        }
    };
    public ListenerSeek seekListener = new ListenerSeek() {

        // 拖动的过程中， 同时改变页码和章节
        @Override
        public void adjust(View v, int progress, int maxProgress) {
            // Negative progress or a zero max is dropped here, which also keeps setPagePercent
            // from dividing by zero.
            if (progress < 0 || maxProgress <= 0)
                return;
            // While paging is unfinished, the label keeps the "being paged" text that
            // onChangeDivideStatus set.
            if (dividePageFinished) {
                setPagePercent(progress, maxProgress);
            }
            if (progress != 0) {
                if (remindView != null) {
                    try {
                        // The reminder fades in over 400 ms only when it is hidden, progress is
                        // non-zero, and the bar's tracking tag is Boolean true. If the reminder is
                        // already showing, its alpha is set straight to fully opaque.
                        if (remindView.getVisibility() == View.GONE) {
                            Object trackingTag = v.getTag(R.id.id_read_menu_seekbar_tracking);
                            if (trackingTag != null) {
                                if (trackingTag instanceof Boolean) {
                                    if ((Boolean) trackingTag) {
                                        remindView.setAlpha(0f);
                                        remindView.setVisibility(View.VISIBLE);
                                        ObjectAnimator.ofFloat(remindView, "alpha", 0f, 1f)
                                                .setDuration(400)
                                                .start();
                                    }
                                }
                            }
                        } else {
                            remindView.setAlpha(1f);
                        }
                    } catch (Throwable e) {

                    }
                }
            }
            // 改变章节名
            String name = null;
            // A paged bar looks up the chapter by page index. Otherwise progress is turned back
            // into a fraction, so 2500 becomes 0.25.
            if (isPaged) {
                name = readCore.getChapterNameByPageIndex(progress);
            } else {
                name = readCore.getChapterNameByPercent(((float) progress) / percentMax);
            }
            // A null name clears the label but keeps the last known chapterName.
            if (name != null) {
                chapterName = name;
                setChapName(name);
            } else
                setChapName("");
        }

        @Override
        public void onSeek(View v, int progress, int maxProgress) {
            // Stores the value the drag ended on and passes it on. A "slide" event is reported
            // only when book info is available.
            mCurProgress = progress;
            if (changeSeekListener != null) {
                changeSeekListener.onChangeSeek(v, mCurProgress);
            }
            if (readCore.getBookInfo() != null)
                LoginStats.reportEvent("reading", readCore.getBookInfo().mTitle, readCore.getBookInfo().mBookID + "", "slide", "",
                        "",
                        "",
                        null);
        }
    };
    public SeekBar disableSeekBar;
    public View.OnClickListener preNextClickListener, ideaClickListener;
    public IWindowMenu menuListener;
    public ListenerSeekBtnClick seekBtnClickListener;
    public BaseDatabase changeSeekListener;
    /**
     * Scale for unpaged progress. 10000 steps give a percent with two decimals.
     */
    public final int percentMax = 10000;

    public core readCore;

    public String chapterName;
    public boolean mIsOnlineBook;
    public int mBookId;
    /**
     * Created in initWindowReadProgress. The unpaged branch of setPagePercent needs it.
     */
    public DecimalFormat percentFormat;
    public int mStep = 1;
    public boolean mIsGiftSwitchOn, mIsNotCover;
    public boolean isPaged;
    /**
     * Starts true and is replaced by the reader's state in initWindowReadProgress and
     * onChangeDivideStatus.
     */
    public boolean dividePageFinished = true; // 标记是否分页完成
    public View remindView;
    public int mMaxValue;
    public int mMinValue;
    /**
     * Stays -1 until initWindowReadProgress or setProgress gives it a value.
     */
    public int mCurProgress = -1;

    public WindowReadMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowReadMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMenu(Context context) {
        super(context);
    }

    @Override
    public void addBottomBackground() {

    }

    @Override
    public void build(int layout) {
        // super.build must run first, because mInflater and mButtomLayout are used below.
        super.build(layout);
        enableAnimation();
        ViewGroup layoutJump = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        layoutJump.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        Aliquot aliquotLeft, aliquotRight;

        jumpSeekBar = layoutJump.findViewById(R.id.read_jump_group_id);
        jumpSeekBar.setAdjustMode(true);
        aliquotLeft = new Aliquot(0, 0, 1);
        aliquotRight = new Aliquot(0, 0, 0);
        // The step buttons move the bar by mStep in each direction.
        aliquotLeft.mAliquotValue = -mStep;
        aliquotRight.mAliquotValue = mStep;

        disableSeekBar = layoutJump.findViewById(R.id.disable_skbProgress);
        // Takes the progress fields as they are now. Setting them later has no effect until
        // onChangeDivideStatus calls updateProgress.
        jumpSeekBar.initProgress(mMaxValue, mMinValue, mCurProgress, aliquotLeft, aliquotRight, false);

        // mMaxValue changes only when the page count is positive, so a paged book with no pages
        // yet leaves it at 0 and the bar is disabled.
        if (isPaged && mMaxValue <= 0) {
            jumpSeekBar.setEnabled(false);
        }
        if (disableSeekBar != null) {
            // This bar is never interactive. onChangeDivideStatus hides it once paging is done.
            disableSeekBar.setThumb(new ColorDrawable(0)); // 拖动块设置为透明色，从而不显示
            disableSeekBar.setEnabled(false);
        }
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerSeekBtnClick(seekBtnClickListener);
        nextChapView = layoutJump.findViewById(R.id.read_next_Chap);
        preChapView = layoutJump.findViewById(R.id.read_pre_Chap);
        nextChapView.setOnClickListener(preNextClickListener);
        preChapView.setOnClickListener(preNextClickListener);
        // 上一章下一章
        nextChapView.setTag("Next");
        preChapView.setTag("Pre");

        addButtom(layoutJump, 0);

        // menus must be set before build.
        int menuCount = menus.size();
        ViewGroup viewGroup = new NightShadowLinearLayout(getContext());
        viewGroup.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        viewGroup.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0,
                getResources().getDimensionPixelSize(R.dimen.dp_20),
                0);
        viewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, APP.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_75)));
        // Zero width with weight 1 splits the row evenly between the items.
        LinearLayout.LayoutParams children = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        for (int i = 0; i < menuCount; i++) {
            View itemLayout = createMenuItemView(menus.get(i));
            // Each item view's id is its index in menus.
            itemLayout.setId(i);
            itemLayout.setOnClickListener(menuItemClickListener);
            viewGroup.addView(itemLayout, i, children);
        }
        addButtom(viewGroup, 1);

        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapView, "pre_chapter_button");
        Util.setContentDesc(nextChapView, "next_chapter_button");

    }

    @Override
    public boolean contains(float x, float y) {
        return super.contains(x, y);
    }

    /**
     * Call before build: build reads mMaxValue, mMinValue, mCurProgress and mStep to set up the
     * seek bar and its step buttons.
     */
    public void initWindowReadProgress(core reader, boolean paged, int min, int step) {
        // Two fixed decimals, as in 45.67.
        percentFormat = new DecimalFormat("0.00");
        this.readCore = reader;
        this.isPaged = paged;
        if (paged) {
            // Pages are 0-based, so 120 pages give a range of 0..119. A count of 0 leaves
            // mMaxValue unchanged.
            if (readCore.getBookPageCount() > 0)
                mMaxValue = readCore.getBookPageCount() - 1;
            if (readCore.getPageIndexCur() >= 0) {
                mCurProgress = readCore.getPageIndexCur();
            }
        } else {
            mMaxValue = percentMax;
            // A position fraction of 0.4567 gives progress 4567.
            mCurProgress = (int) (reader.getPositionPercent() * percentMax);
        }
        dividePageFinished = readCore.isDividePageFinished();
        mStep = step;
        mMinValue = min;
    }

    /**
     * Recomputes the range and position the same way as initWindowReadProgress, using the reader's
     * current state, then refreshes the bar and the labels.
     */
    public void onChangeDivideStatus(int status) {
        if (isPaged) {
            if (readCore.getBookPageCount() > 0)
                mMaxValue = readCore.getBookPageCount() - 1;
            if (readCore.getPageIndexCur() >= 0) {
                mCurProgress = readCore.getPageIndexCur();
            }
        } else {
            mMaxValue = percentMax;
            mCurProgress = (int) (readCore.getPositionPercent() * percentMax);
        }
        dividePageFinished = readCore.isDividePageFinished();
        // While a paged book is still being split into pages, only the label changes and the bar
        // is left as it was.
        if (!dividePageFinished && isPaged) {
            // 分页未完成
            pagePercentView.setVisibility(View.VISIBLE);
            pagePercentView.setText(APP.getString(R.string.being_paged));
        } else {
            // This branch uses jumpSeekBar, disableSeekBar and pagePercentView, so both build and
            // setReadJumpRemind must have run.
            jumpSeekBar.setEnabled(true);
            disableSeekBar.setVisibility(View.GONE);
            // For the temporary chapter the percent label is hidden and a fixed name is shown.
            if (readCore.isTempChapterCur()) {
                pagePercentView.setVisibility(View.GONE);
                setChapName("\u9644\u7ae0");
            } else {
                setPagePercent(mCurProgress, mMaxValue);
                jumpSeekBar.updateProgress(mMaxValue, mMinValue, mCurProgress);
                chapterName = readCore.getChapterNameCur();
                if (chapterName == null)
                    chapterName = "\u9644\u7ae0";
                setChapName(chapterName);
                jumpSeekBar.setVisibility(View.VISIBLE);
                if (chapNameView != null)
                    chapNameView.setVisibility(View.VISIBLE);
                // A negative max uses INVISIBLE rather than GONE, so the label keeps its space in
                // the layout.
                if (mMaxValue >= 0)
                    pagePercentView.setVisibility(View.VISIBLE);
                else
                    pagePercentView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing before initWindowReadProgress. The name set here can then be replaced by
     * onChangeDivideStatus.
     */
    public void refreshChapUI() {
        if (readCore == null)
            return;
        String chapterName = readCore.getChapterNameCur();
        if (chapterName != null) {
            this.chapterName = chapterName;
            setChapName(chapterName);
        } else {
            setChapName("");
        }
        onChangeDivideStatus(0);
    }

    public void setIWindowMenu(IWindowMenu listener) {
        menuListener = listener;
    }

    public void setIdeaOnClickListener(View.OnClickListener ideaOnClickListener) {
        this.ideaClickListener = ideaOnClickListener;
    }

    public void setListenerChangeSeek(BaseDatabase listenerChangeSeek) {
        this.changeSeekListener = listenerChangeSeek;
    }

    public void setListenerSeekBtnClick(
            ListenerSeekBtnClick seekBtnClickListener) {
        this.seekBtnClickListener = seekBtnClickListener;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    public void setNightCheck(boolean isNight) {
        this.isNight = isNight;
    }

    public void setPreNextClickListener(
            View.OnClickListener preNextClickListener) {
        this.preNextClickListener = preNextClickListener;
    }

    /**
     * Only stores the values. The bar reads them in build, and onChangeDivideStatus may overwrite
     * them.
     */
    public void setProgress(int maxPage, int minPage, int curPage) {

        mMaxValue = maxPage;
        mMinValue = minPage;
        mCurProgress = curPage;
    }

    /**
     * The reset image gets whatever preNextClickListener holds at this moment, so
     * setPreNextClickListener must be called before this.
     */
    public void setReadJumpRemind(View remindView, ImageView resetImage,
                                  TextView chapterName, TextView pagePercent) {
        this.remindView = remindView;
        this.resetImage = resetImage;
        chapNameView = chapterName;
        pagePercentView = pagePercent;
        resetImage.setTag("Reset");
        resetImage.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    /**
     * Converts non-empty names when the config's mLanguage flag is set. Nothing happens until
     * chapNameView exists.
     */
    private void setChapName(String newChapterName) {
        if (chapNameView != null) {
            if (!TextUtils.isEmpty(newChapterName)
                    && ConfigMgr.getInstance().getReadConfig().mLanguage)
                newChapterName = core.convertStrFanJian(newChapterName, 1);
            chapNameView.setText(newChapterName);
        }
    }

    /**
     * Paged progress is shown 1-based, so progress 4 with max 119 reads "5/120". Otherwise
     * progress 4567 with max 10000 floors to 4567, divides by 100, and reads "45.67%".
     */
    private void setPagePercent(int progress, int maxProgress) {
        if (pagePercentView != null) {
            if (isPaged)
                pagePercentView.setText(progress + 1 + "/" + (maxProgress + 1));
            else {
                double percent = Math.floor((float) progress * percentMax / maxProgress);
                percent = percent / 100;
                pagePercentView.setText(percentFormat.format(percent) + "%");
            }
        }
    }

    /**
     * Inflates one menu cell. For item 14 it also rewrites the MenuItem's name and icon to the
     * mode a click would switch to.
     */
    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout itemLayout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        TextView textView = itemLayout.findViewById(R.id.menu_item_text);
        ImageView_TH imageView = itemLayout.findViewById(R.id.menu_item_image);

        switch (item.mId) {
            case 1:
                Util.setContentDesc(itemLayout, "settings_button");
                break;
            case 5:
                Util.setContentDesc(itemLayout, "catalogue_button");
                break;
            case 14:
                if (!isNight) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;

                    Util.setContentDesc(itemLayout, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;

                    Util.setContentDesc(itemLayout, "daylight_mode_button");
                }
                break;
        }

        textView.setText(item.mName);
        imageView.setBackgroundResource(item.mImageId);

        itemLayout.setTag(item);
        // Each cell's visibility comes from its MenuItem, so hidden items still take an index and
        // an id.
        itemLayout.setVisibility(item.mVisibility);

        return itemLayout;
    }

}
