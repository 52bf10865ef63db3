/*
 * Shows a comic's chapter list and its bookmarks as two swipeable pages under a title bar that
 * carries a chapter sort menu. onCreate reads the ids from the intent, builds both pages and the
 * tabs, then starts a PaintListThread. That thread's callback posts a message, and handleMessage
 * turns the message into onChaptersLoaded, which applies the stored sort order, fills the adapter
 * and scrolls to the chapter being read, or else shows a retry prompt. Bookmarks come from the
 * database, and their keys are queued for cloud sync before rows are deleted. Cache events redraw
 * the matching visible chapter row while the chapter page is selected.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.cartoon.Callback2;
import app.cartoon.CartoonBook;
import app.cartoon.CartoonUtils;
import app.cartoon.PageDownload;
import app.cartoon.PaintListThread;
import app.cartoon2.CacheEvent;
import app.cartoon2.ChapterPathCache;
import app.cartoon3.BookmarkAdapter;
import app.cartoon3.CartoonChapterAdapter;
import app.cartoon3.ReaderMessageActivity;
import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;
import app.event.EventTracker;
import app.util2.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityCartoonChapters extends ReaderMessageActivity {
    // 当前展示的是第几页
    public int currentPage;
    /**
     * Private message codes for the chapter request; success and cache-finished are handled
     * identically in handleMessage.
     */
    private static final int MSG_CHAPTERS_LOAD_SUCCESS = 910008;
    private static final int MSG_CHAPTERS_LOAD_CACHE_FINISHED = 910009;
    private static final int MSG_CHAPTERS_LOAD_ERROR = 910010;
    public CartoonChapterAdapter chapterAdapter;
    public View loadingView, headerView;
    public String cartoonId;
    public String bookName;
    public TitleBar titleBar;
    public ZYViewPager viewPager;
    public SlidingTabStrip tabStrip;
    public ChapterPagerAdapter pagerAdapter;
    public ArrayList<View> pageViews;
    public FrameLayout chapterContainer, markContainer;
    public ListView chapterList,markList;
    public FrameLayout downloadIcon;
    //记录阅读的chapterId
    public int readingChapterId;

    public int unusedCount;
    /**
     * Null when the cartoon has no book row in the database; reassigned by the delete handler and
     * cleared by the clear-all handler.
     */
    public List<BookMark> bookMarks;
    public BookmarkAdapter markAdapter;

    public TextMenu sortMenu;
    /**
     * Horizontal padding of the sort menu in pixels (15dp converted), computed in onCreate before
     * initTitleBar reads it.
     */
    public int menuPadding;

    /**
     * Handed to every PaintListThread; it touches no views and forwards the CartoonBook through
     * APP.sendMessage so the work runs in handleMessage. Actions 4 and 2 first drop this cartoon
     * from ChapterPathCache; action 1 posts the error code; any other action value is ignored.
     */
    public Callback2 downloadListener = new Callback2() {
        @Override
        public void onResult(int action, CartoonBook resultValue, String errorMsg) {
            switch (action) {
            case 4:
                ChapterPathCache.getInstance().remove(cartoonId);
                APP.sendMessage(MSG_CHAPTERS_LOAD_SUCCESS, resultValue);
                break;
            case 2:
                ChapterPathCache.getInstance().remove(cartoonId);
                APP.sendMessage(MSG_CHAPTERS_LOAD_CACHE_FINISHED, resultValue);
                break;
            case 1:
                APP.sendMessage(MSG_CHAPTERS_LOAD_ERROR, resultValue);
                break;
            }
        };
    };

    /**
     * The error message is consumed without changing the UI, so the loading view stays as it was;
     * codes not listed fall through to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
        case MSG_CHAPTERS_LOAD_SUCCESS:
        case MSG_CHAPTERS_LOAD_CACHE_FINISHED:
            onChaptersLoaded((CartoonBook) msg.obj);
            handled = true;
            break;
        case MSG_CHAPTERS_LOAD_ERROR:
            handled = true;
            break;
        }

        return handled || super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or they return null.
        setContentView(R.layout.cartoon_chapter_layout);
        headerView = findViewById(R.id.ll_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        tabStrip = findViewById(R.id.sliding_cartoon_chapter_tab);
        viewPager = findViewById(R.id.cart_down_view_pager);
        menuPadding = Util.dipToPixel2(getApplicationContext(), 15);
        // Must run before initTitleBar and initChapterPages, which read cartoonId, bookName and
        // readingChapterId.
        readIntent(getIntent());
        initTitleBar();
        // Creates pagerAdapter and loadingView, so it has to precede initTabs and showLoading.
        initChapterPages();
        initTabs();

        //请求章节列表
        showLoading();
        // The same request is rebuilt by the retry tap in showLoadError; results arrive through
        // downloadListener.
        PaintListThread thread = new PaintListThread(new PaintListThread.ListRequest(true, false, cartoonId));
        thread.setListener(downloadListener);
        thread.start();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Re-reads the extras so the highlighted chapter follows the new reading position without
        // reloading the list.
        super.onNewIntent(intent);
        readIntent(intent);
        //更新当前阅读章节
        chapterAdapter.setCurrentIndex(readingChapterId);
        chapterAdapter.notifyDataSetChanged();
        List<PageDownload> chapters = chapterAdapter.getChapters();
        // If no chapter matches, index stays 0 and the list scrolls to the top row.
        int index = 0;
        int size = chapters == null ? 0 : chapters.size();
        for (int i = 0; i < size; i++) {
            if (readingChapterId == chapters.get(i).chapterId) {
                index = i;
                break;
            }
        }
        // Places the chosen row a third of the way down; for a list measured 900px tall it sits
        // 300px from the top.
        chapterList.setSelectionFromTop(index, chapterList.getMeasuredHeight() / 3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the chapter rows so state changed while paused is redrawn.
        chapterAdapter.notifyDataSetChanged();
    }

    private void initChapterPages() {
        pagerAdapter = new ChapterPagerAdapter();
        pageViews = new ArrayList<View>();

        // The container stacks the list, the download icon and the loading view in that order, so
        // the loading view is drawn on top of both.
        chapterContainer = new FrameLayout(getApplicationContext());
        chapterList = new ListView(getApplicationContext());
        loadingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading_anim_layout, null);

        // 集锦页面 List
        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(0));
        chapterList.setCacheColorHint(0);
        chapterList.setSelector(new ColorDrawable(0));
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setDivider(new ColorDrawable(this.getResources().getColor(R.color.color_common_divider_line)));
        chapterList.setDividerHeight(1);
        chapterList.setVerticalScrollBarEnabled(false);
        chapterList.setHorizontalScrollBarEnabled(false);
        chapterList.setScrollingCacheEnabled(false);
        chapterList.setFadingEdgeLength(0);
        chapterList.setScrollbarFadingEnabled(false);
        chapterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bookId must parse as an int, otherwise parseInt throws NumberFormatException.
                PageDownload pageDownload = chapterAdapter.getItem(position);
                CartoonUtils.openCartoon(Integer.parseInt(pageDownload.bookId), pageDownload.chapterId, 1);
                EventTracker.getInstance().onEvent("CLI_chapter_click", "chapList");
                // Closes the chapter list once the reader has been asked to open the chapter.
                finish();
            }
        });

        chapterAdapter = new CartoonChapterAdapter(getApplicationContext(), readingChapterId);
        chapterList.setAdapter(chapterAdapter);
        downloadIcon = (FrameLayout) View.inflate(getApplicationContext(), R.layout.cartoon_chapter_download_icon,
                null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the download icon to the bottom-right corner over the list.
        flp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        downloadIcon.setLayoutParams(flp);
        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CartoonUtils.showSelectionsFragment(cartoonId, "", 0);
                BEvent.event("dwnMenu_click");
            }
        });
        // Stays hidden until onChaptersLoaded receives a non-empty chapter list.
        downloadIcon.setVisibility(View.GONE);
        chapterContainer.addView(chapterList);
        chapterContainer.addView(downloadIcon);
        chapterContainer.addView(loadingView);
        pageViews.add(chapterContainer);

        // 集锦页面 书签

        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (book != null) {
            bookMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);
        } else {
            bookMarks = null;
        }
        markContainer = new FrameLayout(getApplicationContext());
        // markList and markAdapter are created only when bookmarks exist; otherwise both stay null
        // and the page shows the empty prompt.
        if (bookMarks != null && bookMarks.size() > 0) {
            markList = new ListView(getApplicationContext());
            markList.setCacheColorHint(0);
            markList.setSelector(new ColorDrawable(0));
            markList.setVerticalScrollBarEnabled(false);
            markList.setDivider(new ColorDrawable(this.getResources().getColor(R.color.color_common_divider_line)));
            markList.setDividerHeight(1);
            markList.setVerticalScrollBarEnabled(false);
            markList.setHorizontalScrollBarEnabled(false);
            markList.setScrollingCacheEnabled(false);
            markList.setFadingEdgeLength(0);
            markList.setScrollbarFadingEnabled(false);
            markList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The BookMark is read from the row's tag under R.id.tag_key, not by position;
                    // a row without that tag does nothing.
                    BookMark mark = (BookMark) view.getTag(R.id.tag_key);
                    if (mark != null) {
                        // The first two entries of the parsed position are passed to openCartoon
                        // after the cartoon id.
                        int[] result = CartoonUtils.parseOpenPosition(mark.mPositon);
                        CartoonUtils.openCartoon(Integer.parseInt(cartoonId), result[0], result[1]);
                        finish();
                    }
                }
            });
            markList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    BookMark mark = (BookMark) view.getTag(R.id.tag_key);
                    if(mark!=null) {
                        showMarkOptions(mark);
                    }
                    // Returning true consumes the long press so the normal click handler does not
                    // also fire.
                    return true;
                }
            });

            markAdapter = new BookmarkAdapter(getApplicationContext(),cartoonId);

            markList.setAdapter(markAdapter);
            // Bookmarks are handed over after the adapter is attached to the list.
            markAdapter.setBookmarks(bookMarks);
            markContainer.addView(markList);
        } else {
            showEmptyMarks();
        }
        pageViews.add(markContainer);
        // Order matters: index 0 is the chapter page and index 1 the bookmark page, matching
        // getPageTitle and toggleMenuAnimation.
        pagerAdapter.setPages(pageViews);
    }

    private void readIntent(Intent intent) {
        // A null intent or missing extras leave all three fields unchanged; a missing
        // readingChapterId reads as 0, the getInt default.
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle != null) {
            cartoonId = bundle.getString("cartoonId");
            bookName = bundle.getString("bookName");
            readingChapterId = bundle.getInt("readingChapterId");
        }
    }

    /**
     * 将书签加入云同步队列，返回书籍在数据库中的id
     */
    private long syncBookMarks(String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            return 0;
        }
        BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (book == null) {
            return 0;
        }
        ArrayList<String> synMarkList = new ArrayList<String>();
        ArrayList<BookMark> bookMarkList = DBAdapter.getInstance().queryBookMarksA(book.mID);
        // A null mark list counts as zero marks, so an empty key list is still queued.
        int countMark = bookMarkList == null ? 0 : bookMarkList.size();
        for (int i = 0; i < countMark; i++) {
            synMarkList.add(BookKeyHelper.makeMarkKey(bookId, bookMarkList.get(i).mPositon));
        }
        CloudSyncManager.getInstance().queueIdListTyped(bookId, 1, synMarkList);
        return book.mID;
    }

    private void initTabs() {
        // The adapter must be set on the pager before the tab strip is bound to it.
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {

            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPage gates onReaderMessage, which only updates rows while page 0 is
                // shown.
                currentPage = position;
                toggleMenuAnimation(currentPage);
            }
        });
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.public_title);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(isTransparentStatusBarAble()); // 同步标题栏沉浸模式设置
        titleBar.setTitle(StringUtil.formatTitle(bookName));

        // The label reflects the stored order: cartoon_chapter_sort when reversed,
        // cartoon_chapter_sort_r otherwise; the click handler keeps that rule.
        String sortMenuTitle = CartoonHelper.isChapterReverse(cartoonId) ? APP.getString(R.string.cartoon_chapter_sort) : APP
                .getString(R.string.cartoon_chapter_sort_r);
        sortMenu = new TextMenu.Builder().setPaddingTop(0).setPaddingBottom(0).setPaddingLeft(menuPadding).setPaddingRight(menuPadding).setText(sortMenuTitle).setOnMenuClickListener(new Menu.OnMenuClickListener() {
            @Override
            public void onMenuClick(View v) {
                // Does nothing until chapters are loaded. It flips the stored flag, swaps the
                // label and reverses the adapter's own list in place, so the stored flag and the
                // shown order change together; onChaptersLoaded reverses fresh lists when the flag
                // is set.
                List<PageDownload> chapters = chapterAdapter == null ? null : chapterAdapter.getChapters();
                if (chapters != null && chapters.size() > 0) {
                    boolean isReverse = CartoonHelper.isChapterReverse(cartoonId);
                    CartoonHelper.setChapterReverse(cartoonId, !isReverse);
                    if (isReverse) {
                        sortMenu.getMenuView().setText(R.string.cartoon_chapter_sort_r);
                    } else {
                        sortMenu.getMenuView().setText(R.string.cartoon_chapter_sort);
                    }
                    if (chapters != null && chapters.size() > 0) {
                        Collections.reverse(chapterAdapter.getChapters());
                        chapterAdapter.setChapters(chapterAdapter.getChapters());
                    }
                }

            }
        })
                .build();
        titleBar.addMenu(sortMenu);
        titleBar.onThemeChanged(true);
    }

    /**
     * Reuses loadingView as the error panel: the spinner is hidden and the image and message are
     * shown in its place.
     */
    private void showLoadError() {
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        ImageView iv = loadingView.findViewById(R.id.loading_anim_image);
        TextView tvError = loadingView.findViewById(R.id.loading_anim_txt);
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(R.drawable.cartoon_chapter_error_prompt);

        // 逗号后面的文字标红
        String error = getResources().getString(R.string.cartoon_chapter_load_error);
        SpannableStringBuilder ssb = new SpannableStringBuilder(error);
        // The colored span runs from just after the first comma to the end. With no comma, indexOf
        // returns -1 and the span starts at 0, coloring the whole text.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e8554d")), error.indexOf(',') + 1, error.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvError.setText(ssb);
        tvError.setVisibility(View.VISIBLE);

        // Tapping the message retries with the same request as onCreate.
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                PaintListThread thread = new PaintListThread(new PaintListThread.ListRequest(true, false, cartoonId));
                thread.setListener(downloadListener);
                thread.start();
            }
        });
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error container left by showLoadError and shows the progress bar again.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.findViewById(R.id.layout_loading_container).setVisibility(View.GONE);
        loadingView.findViewById(R.id.material_progressbar).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Inflates a new prompt on each call and replaces everything in markContainer, so a bookmark
     * list that was shown is removed.
     */
    private void showEmptyMarks(){
        ViewGroup emptyView = (ViewGroup)LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.loading_anim_layout, null);
        emptyView.findViewById(R.id.material_progressbar).setVisibility(View.GONE);
        emptyView.findViewById(R.id.layout_loading_container).setVisibility(View.VISIBLE);
        ImageView iv = emptyView.findViewById(R.id.loading_anim_image);
        TextView tv = emptyView.findViewById(R.id.loading_anim_txt);
        iv.setImageResource(R.drawable.bookmarks_empty_icon);
        tv.setText(R.string.tip_book_no_mark);
        markContainer.removeAllViews();
        markContainer.addView(emptyView);
    }

    private void onChaptersLoaded(CartoonBook book) {
        // The loading view is hidden first, even when the error panel is about to reuse it.
        hideLoading();
        if (book != null) {
            // The title is replaced only when the result carries a name; otherwise the intent's
            // bookName stays.
            if (book.bookName != null) {
                titleBar.setTitle(StringUtil.formatTitle(book.bookName));
            }
        }
        List<PageDownload> chapters = book == null ? null : book.getChapters();
        if (chapters != null && chapters.size() > 0) {
            boolean isReverse = CartoonHelper.isChapterReverse(cartoonId);
            if (isReverse) {
                // Reverses the book's own list in place before it goes to the adapter.
                Collections.reverse(chapters);
            }
            chapterAdapter.setChapters(chapters);
            int index = 0;
            boolean findChap = false;
            int size = chapters.size();
            for (int i = 0; i < size; i++) {
                if (readingChapterId == chapters.get(i).chapterId) {
                    index = i;
                    findChap = true;
                    break;
                }
            }
            if (!findChap) {
                index = 0;
            }
            // Scrolls the reading chapter a third of the way down, or the first row when it was
            // not found.
            chapterList.setSelectionFromTop(index, chapterList.getMeasuredHeight() / 3);
            // The download entry is offered only once there are chapters to choose from.
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            // Reached for a null book or an empty or null chapter list.
            showLoadError();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public void showMarkOptions(final BookMark bookMark) {
        if (bookMark == null) {
            return;
        }

        // LinkedHashMap keeps insertion order, so delete is listed before clear; the switch below
        // matches the clicked item's id against these keys.
        Map<Integer, String> menuMap = new LinkedHashMap();
        menuMap.put(1, APP.getResources().getString(R.string.mark_delete));
        menuMap.put(2, APP.getResources().getString(R.string.mark_clear));

        mListDialogHelper = new ListDialogHelper(this, menuMap);
        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                case 1:
                    //删除一个书签
                    addBookMark(cartoonId, bookMark);
                    DBAdapter.getInstance().deleteBookMark(bookMark.mID);
                    BookItem book = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
                    // Re-queries so the list matches the database; an empty result swaps in the
                    // empty prompt.
                    bookMarks = DBAdapter.getInstance().queryBookMarksA(book.mID);
                    if (null == bookMarks || bookMarks.size() < 1) {
                        showEmptyMarks();
                    }
                    markAdapter.setBookmarks(bookMarks);
                    break;
                case 2:
                    //清空所有书签
                    showClearMarksDialog(APP.getString(R.string.tanks_tip_all_delete_mark));
                    break;
                }
                // The menu dialog is dismissed after either choice.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        ZYDialog dialog = mListDialogHelper.buildDialog(this, itemClickListener);
        dialog.show();
    }

    private void showClearMarksDialog(String dialogMessage) {
        String dialogTitle = APP.getString(R.string.mark_clear);
        IDefaultFooterListener confirmListener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int whichButton, Object objValue) {
                // Only the confirm button acts; any other button leaves the marks untouched.
                if (whichButton == IDefaultFooterListener.EVENT_OK) {
                    String bookId = cartoonId;
                    // Sync keys are queued before the rows are deleted, because the marks can no
                    // longer be read afterwards.
                    long dbBookId = syncBookMarks(bookId);
                    if (DBAdapter.getInstance().deleteBookMarkByBookId(dbBookId)) {
                        // The in-memory list is cleared only when the database delete reports
                        // success; the adapter is refreshed either way.
                        bookMarks.clear();
                        showEmptyMarks();
                    }
                    markAdapter.setBookmarks(bookMarks);
                }
            }
        };
        APP.showDialog_custom(dialogTitle, dialogMessage, R.array.alert_btn_d, confirmListener, true, null);
    }

    /**
     * Page 0 slides the sort menu in from one menu-width to the right; any other page slides it
     * out and sets it GONE when the slide ends. fillAfter keeps the end position, and clickability
     * drops at once so the menu cannot be tapped while it leaves.
     */
    public void toggleMenuAnimation(int page) {
        if (page == 0) {
            sortMenu.getMenuView().setVisibility(View.VISIBLE);
            sortMenu.getMenuView().setClickable(true);
            TranslateAnimation animationToLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animationToLeft.setDuration(300);
            animationToLeft.setFillAfter(true);
            sortMenu.getMenuView().startAnimation(animationToLeft);
        } else {
            TranslateAnimation animationToRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 1.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animationToRight.setDuration(300);
            animationToRight.setFillAfter(true);
            animationToRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sortMenu.getMenuView().setVisibility(View.GONE);
                }
            });
            sortMenu.getMenuView().startAnimation(animationToRight);
            sortMenu.getMenuView().setClickable(false);
            // Logged each time a page other than 0 is selected.
            BEvent.event("bookmark_view");
        }
    }

    /**
     * Queues a single key built the same way as in syncBookMarks, with type 1, for the given mark;
     * an empty book id queues nothing.
     */
    private void addBookMark(String bookId, BookMark bookMark) {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }

        String key = BookKeyHelper.makeMarkKey(bookId, bookMark.mPositon);
        ArrayList<String> synBookMark = new ArrayList<String>();
        synBookMark.add(key);
        CloudSyncManager.getInstance().queueIdList(1, bookId, synBookMark);
    }

    // 章节页与书签页的适配器
    public class ChapterPagerAdapter extends PagerAdapter {
        /**
         * The same View objects are returned for every instantiate call, and each View doubles as
         * its own page key.
         */
        public List<View> views;

        public void setPages(List<View> views) {
            this.views = views;
            this.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Guards against positions beyond the list before removing the view.
            if (position < views.size()) {
                container.removeView(views.get(position));
            }
        }

        @Override
        public int getCount() {
            // Reports no pages until setPages has been called.
            return views == null ? 0 : views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return ((ReaderMessageActivity) ActivityCartoonChapters.this).getResources().getString(R.string.read_chap);
            case 1:
                return ((ReaderMessageActivity) ActivityCartoonChapters.this).getResources().getString(R.string.read_mark);
            }
            // Positions other than the chapter and bookmark pages get an empty title.
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the View itself as the
            // key.
            return view == object;
        }
    }

    @Override
    public void onReaderMessage(CacheEvent cacheEvent) {
        if (cacheEvent == null) {
            return;
        }
        // Updates are skipped while the bookmark page is shown; onResume later rebinds every row.
        if (currentPage != 0) {
            return;
        }
        // Only rows on screen are scanned; each row's PageDownload is read from its tag, and the
        // first row whose chapter id and book id both match is rebound with the event's download
        // info.
        int count = chapterList.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = chapterList.getChildAt(i);
            PageDownload data = (PageDownload) child.getTag(R.id.tag_key);
            if (cacheEvent.chapterId == data.chapterId && data.bookId.equals(cacheEvent.bookId)) {
                chapterAdapter.bindChapterView(child, data, cacheEvent.downloadInfo);
                break;
            }
        }
    }
}
