/*
 * Assembles the comic reading menu. After the base build, build(id) adds an optional audio view to
 * titleLayout and one bottom panel holding a hint row, a seek row and a menu grid, then hands that
 * panel to addButtom. Setters called before build only store values, such as listeners, menus,
 * column count, page range and the night and danmu flags; build reads them, and the same setters
 * called after build also update the views build created. Seek moves go to a ListenerSeek in
 * hundredths of a page, and grid taps go to an IWindowMenu, closing the window except for the two
 * toggle items.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;

/**
 * 漫画阅读菜单：顶栏（见 WindowMenu_Bar）、进度行（上一话 / 拖动条 / 下一话，拖动时的章节与页码提示和"回到原处"）
 * 和底部菜单格（目录、夜间、弹幕、更多）。拖动条以百分之一页为单位：第 12 页为 1200。
 */
public class WindowCartoonRead extends WindowMenu_Bar {
    /**
     * Ids of menu items that toggle in place; their views are kept so their selected state can be
     * updated later.
     */
    public static final int MENU_NIGHT = 14;
    public static final int MENU_DANMU = 15;

    public String bookId;
    public boolean inShelf;
    /**
     * Number of equal columns in the menu grid.
     */
    public int col = 4;
    public ArrayList<MenuItem> menus;
    public IWindowMenu menuListener;
    public ListenerSeek seekListener;
    /**
     * Shared by the Pre, Next and Reset buttons; callers tell them apart by the view tag.
     */
    public OnClickListener preNextListener;
    public PlayTrendsView.IEventListener audioListener;
    public boolean nightChecked;
    public boolean danmuChecked;
    /**
     * Page range and current page, all 1-based; seekBar values are these numbers times 100.
     */
    public int maxPage = 1;
    public int minPage = 1;
    public int curPage = 1;

    public SeekBar seekBar;
    public TextView remindView;
    public TextView resetView;
    public View nightItem;
    public View danmuItem;
    /**
     * Both parts of the hint text are kept, so either can change without losing the other.
     */
    public String chapName = "";
    public String pageText = "";

    public WindowCartoonRead(Context context, String bookId, boolean inShelf) {
        super(context);
        this.bookId = bookId;
        this.inShelf = inShelf;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        this.menus = menus;
    }

    public void setIWindowMenu(IWindowMenu listener) {
        menuListener = listener;
    }

    public void setListenerSeek(ListenerSeek listener) {
        seekListener = listener;
    }

    public void setAudioShowClickListener(PlayTrendsView.IEventListener listener) {
        audioListener = listener;
    }

    /** 上一话、下一话、回到原处三个按钮（tag 为 "Pre"/"Next"/"Reset"）的点击 */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Does not call the superclass, so the window itself gets no click handler; the listener
        // is stored only for the buttons that build creates.
        preNextListener = listener;
    }

    public void setNightCheck(boolean night) {
        nightChecked = night;
        // Before build the view is null and only the flag is stored; build applies it afterwards.
        if (nightItem != null) {
            // While night mode is on, the label shows the day-mode string.
            nightItem.setSelected(night);
            ((TextView) nightItem).setText(night ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
        }
    }

    public void setCartoonDanmuCheck(boolean open) {
        danmuChecked = open;
        if (danmuItem != null) {
            danmuItem.setSelected(open);
        }
    }

    /** 夜间模式切换后按新配置重设文字 */
    public void refreshWhenNightChanged() {
        // Re-applies the stored flag so the label string is loaded again for the new
        // configuration.
        setNightCheck(nightChecked);
    }

    /** build 之前调用：页数、起始页、当前页（页码从 1 起） */
    public void initWindowReadProgress(int max, int min, int cur, int step) {
        // Called before build, this only stores the values; build later pushes them into the seek
        // bar.
        setProgressParam(max, min, cur);
    }

    public void setProgressParam(int max, int min, int cur) {
        // At least one page, so the seek bar's max is never below 100.
        maxPage = Math.max(max, 1);
        minPage = min;
        // Clamps cur into min..maxPage, with the outer max applied last: max 10, min 1 and cur 15
        // give 10, and if min exceeds maxPage, min wins.
        curPage = Math.max(min, Math.min(cur, maxPage));
        if (seekBar != null) {
            // Uses hundredths of a page: 20 pages give a max of 2000, and page 12 sits at 1200.
            seekBar.setMax(maxPage * 100);
            seekBar.setProgress(curPage * 100);
        }
    }

    public void setChapName(String name) {
        // Null becomes empty, so the hint never shows the text null.
        chapName = name == null ? "" : name;
        updateRemind();
    }

    public void setPagePercent(int page, int max) {
        // For example, page 3 of 20 gives 3/20.
        pageText = page + "/" + max;
        updateRemind();
    }

    public void setRemindVisible(int visibility) {
        if (remindView != null) {
            remindView.setVisibility(visibility);
        }
    }

    public void setResetButtonStatus(boolean visible) {
        if (resetView != null) {
            resetView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void updateRemind() {
        if (remindView != null) {
            // Two spaces separate the chapter and the page; an unset part leaves only the spaces
            // around the other part.
            remindView.setText(chapName + "  " + pageText);
        }
    }

    @Override
    public void build(int id) {
        // The base build runs first, then this window's additions.
        super.build(id);
        if (audioListener != null) {
            PlayTrendsView audioView = new PlayTrendsView(getContext());
            audioView.setEventListener(audioListener);
            // Index 1 places the audio view right after the first child of titleLayout.
            titleLayout.addView(audioView, 1);
        }
        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(getResources().getColor(R.color.cartoon_page_bg));

        LinearLayout remindRow = new LinearLayout(getContext());
        remindRow.setGravity(Gravity.CENTER);
        // The hint and the Reset button both start hidden; setRemindVisible and
        // setResetButtonStatus reveal them.
        remindView = newText(0);
        remindView.setVisibility(GONE);
        remindRow.addView(remindView);
        resetView = newText(R.string.cartoon_menu_reset);
        // The tag lets the shared preNextListener recognise this button.
        resetView.setTag("Reset");
        resetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preNextListener != null) {
                    preNextListener.onClick(v);
                }
            }
        });
        resetView.setVisibility(GONE);
        remindRow.addView(resetView);
        bottom.addView(remindRow);

        LinearLayout seekRow = new LinearLayout(getContext());
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        seekRow.addView(newPreNext(R.string.cartoon_menu_pre, "Pre"));
        seekBar = new SeekBar(getContext());
        // Zero width with weight 1 lets the seek bar take all the width left between Pre and Next.
        seekRow.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        seekRow.addView(newPreNext(R.string.cartoon_menu_next, "Next"));
        bottom.addView(seekRow);
        // Now that seekBar exists, the stored range and page are pushed into it.
        setProgressParam(maxPage, minPage, curPage);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && seekListener != null) {
                    // Only user drags are reported, so programmatic setProgress calls are skipped.
                    // Progress below 100 is reported as 100, so it never points before page 1; for
                    // example, 40 out of 2000 becomes 100.
                    seekListener.adjust(bar, Math.max(progress, 100), bar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (seekListener != null) {
                    // On release the final position is reported with the same clamp to at least
                    // 100, whether or not the drag changed it.
                    seekListener.onSeek(bar, Math.max(bar.getProgress(), 100), bar.getMax());
                }
            }
        });

        if (menus != null) {
            LinearLayout grid = new LinearLayout(getContext());
            // The weight sum equals col and every item weighs 1, so each item takes 1/col of the
            // row: with col 4 and three items, the last quarter stays empty, and items set to GONE
            // take no room.
            grid.setWeightSum(Math.max(col, 1));
            for (final MenuItem item : menus) {
                TextView itemView = newText(0);
                itemView.setText(item.mName);
                itemView.setVisibility(item.mVisibility);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 夜间、弹幕就地切换，菜单不关
                        if (item.mId != MENU_NIGHT && item.mId != MENU_DANMU) {
                            // Every other item closes the menu before the listener runs.
                            close();
                        }
                        if (menuListener != null) {
                            menuListener.onClickItem(item, v);
                        }
                    }
                });
                itemView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (menuListener != null) {
                            menuListener.onLongClickItem(item, v);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                // References are kept so setNightCheck and setCartoonDanmuCheck can update these
                // items later.
                if (item.mId == MENU_NIGHT) {
                    nightItem = itemView;
                } else if (item.mId == MENU_DANMU) {
                    danmuItem = itemView;
                }
                grid.addView(itemView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            bottom.addView(grid);
        }
        // Applies flags set before build now that the toggle views exist; if menus is null, those
        // views stay null and only the flags are kept.
        setNightCheck(nightChecked);
        setCartoonDanmuCheck(danmuChecked);
        // The whole panel becomes one child of the window's bottom layout, so it slides together
        // with that layout.
        addButtom(bottom);
    }

    private TextView newPreNext(int textId, String tag) {
        TextView tv = newText(textId);
        tv.setTag(tag);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preNextListener != null) {
                    preNextListener.onClick(v);
                }
            }
        });
        return tv;
    }

    /**
     * Common style for every text view here; a textId of 0 sets no text, for views whose text is
     * filled in later.
     */
    private TextView newText(int textId) {
        TextView tv = new TextView(getContext());
        if (textId != 0) {
            tv.setText(textId);
        }
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        // 10dp converted to pixels and applied on every side.
        int pad = Util.dipToPixel2(getContext(), 10);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }
}
