/*
 * Owns the state of one open book and wires the layout engine to the view and the windows.
 * onViewCreated calls openBook, then either jumps to the requested chapter or runs a fee check at
 * the restored position. gotoChapter and the menu's previous and next buttons refresh
 * mChapterIndex and end in checkFee, which can request the chapter and build the order page.
 * relayoutPage pushes pending config changes into LayoutCore and redraws. Settings windows change
 * the config only through configChanger. onDestroy stores the reading position and closes the
 * book.
 */
package com.torbedor.iReader.read.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.voice.entity.Relation;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;


import app.book.BaseBook;
import app.book.BaseBookHandler;
import app.book.ChapterPatchBase;
import app.book.Ebk3ChapterPatch;
import app.book.SerializedEpubChapterPatch;
import app.book2.TingBookInfo;
import app.cloud.sync.BookKeyHelper;
import app.download2.ChapDownloadManager;
import app.pay.AutoBuyConfig;
import app.idea.IdeaDialog;
import app.idea.IdeaManager;
import app.notes.ChapterNotePanel;
import app.notes.ItemActionListener;
import app.presenter.ReadFeePresenter;
import app.voice.AudioPlayEntryUtils;
import app.voice.BookRelationManager;
import galvono.GalvoNoManager;
import listener.StyleChangeListener;
import readstyle.ReadStyleConfig;
import readstyle.ReadStyleItem;
import readstyle.UserStoreConfig;
import readtime.ReadDuration;
import reader.idea.NoteIdea;
import reader.pulldown.ReadMoreMenu;
import reader.pulldown.ReadPullController;
import web.WebNavigator;

/**
 * 阅读页: 按参数 FilePath 建书(BaseBook.createBook), 交给排版引擎打开并排版, 在 BookView 上显示.
 * 打不开(文件不在、引擎打开失败、排版准备失败)时提示 book_open_error 并关闭阅读页.
 * 付费章节由 ReadFeePresenter 处理: 它让本页跳章(gotoChapter/setChapterIndex)、
 * 显示付费说明(postPageUpdate)、购买后重排(refreshFeeChapter/relayoutPage).
 * 点书页中间呼出阅读菜单(showMenu), 菜单里的设置窗口经 configChanger 改阅读配置; 下拉书页加/删书签;
 * 关闭时把阅读位置存回书单.
 */
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> {
    public static final String TAG = "BookBrowserFragment";
    /**
     * Argument keys shared with Activity_BookBrowser_TXT, which fills the bundle under these
     * names.
     */
    public static final String KEY_FILE_PATH = "FilePath";
    public static final String KEY_GOTO_CHAPTER = "gotoChapter";
    /** 阅读菜单底栏的菜单项编号(1 设置, 5 目录, 14 夜间与菜单窗口的约定一致) */
    public static final int MENU_SETTING = 1;
    public static final int MENU_BRIGHT = 2;
    public static final int MENU_AUTO_SCROLL = 3;
    public static final int MENU_CATALOG = 5;
    public static final int MENU_NIGHT = 14;
    /** 菜单上再开的窗口(设置、亮度、自动翻页、更多)的编号 */
    public static final int ID_SUB_WINDOW = 900000001;
    /**
     * Id of the long-press highlight menu; its click handler dismisses it by this id before
     * acting.
     */
    public static final int ID_HIGHLIGHT_WINDOW = 900000002;
    /** 目录面板的编号(ChapterNotePanel 用的) */
    public static final int ID_CHAPTER_WINDOW = 900000008;

    public String mFilePath;
    public BaseBook curBook;
    /** 提供页码等阅读状态的书, 与 curBook 为同一本 */
    public BaseBook bookProvider;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    /** 画页面用的配置(背景、字色), 与 configChanger 为同一个 */
    public ConfigChanger pageRenderer;
    public BookView mBookView;
    /** 付费章节的说明(章节详情/购买提示), 盖在书页上 */
    public TextView mFeeView;
    public IAdView mAdView;
    public AdProxy mAdProxy;
    public TingBookInfo mTingBook;
    /**
     * 0-based index of the chapter being read, re-read from curBook after each move. getChapterId
     * instead reads curBook directly and adds 1.
     */
    public int mChapterIndex;
    /**
     * Set only after the engine has opened and positioned the book. showMenu, gotoChapter,
     * relayoutPage, refreshFeeChapter and onDestroy do nothing while it is false.
     */
    public boolean mOpened;
    /** 本书的书签(下拉加/删书签时对照当前页) */
    public HighLighter mHighLighter;
    public ReadMenu_Bar mMenuBar;
    /** 目录/书签/笔记面板; 本书的想法(上传、删除、别人的想法数) */
    public ChapterNotePanel mChapterPanel;
    public IdeaManager mIdeaManager;
    /** 阅读时长: 同漫画阅读页, 回到前台时开始, 离开时暂停, onStop 时上报 */
    public ReadDuration mReadDuration;
    /** 书页上插图的图库: 缩略图与大图 */
    public GalleryManager mGallery;

    public BookBrowserFragment() {
        // Set in the constructor so that mPresenter exists before any lifecycle callback uses it.
        setPresenter(new ReadFeePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fee TextView is added after BookView in the same FrameLayout, so when visible it
        // covers the page. It starts GONE.
        FrameLayout root = new FrameLayout(getActivity());
        mBookView = new BookView(getActivity());
        root.addView(mBookView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFeeView = new TextView(getActivity());
        mFeeView.setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel2(24);
        mFeeView.setPadding(padding, padding, padding, padding);
        mFeeView.setVisibility(View.GONE);
        root.addView(mFeeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // args may be null. Then the path is null and openBook fails, so args.getInt below runs
        // only with a non-null bundle.
        mFilePath = args == null ? null : args.getString(KEY_FILE_PATH);
        if (!openBook()) {
            onOpenFail();
            return;
        }
        int chapter = args.getInt(KEY_GOTO_CHAPTER, -1);
        // A negative value means there is no target; the activity passes -1 for that. Only the fee
        // check then runs at the opened position. 0 is a valid target: the first chapter.
        if (chapter >= 0) {
            gotoChapter(chapter);
        } else {
            checkFee();
        }
    }

    /** 建书并让引擎打开; 成功时书已排好, 可以显示 */
    public boolean openBook() {
        if (TextUtils.isEmpty(mFilePath)) {
            return false;
        }
        curBook = BaseBook.createBook(mFilePath);
        if (curBook == null) {
            return false;
        }
        // Both fields point to the same book object, so state read through either is the same.
        bookProvider = curBook;
        layoutCore = new LayoutCore();
        curBook.setLayoutCore(layoutCore);
        configChanger = new ConfigChanger(layoutCore);
        pageRenderer = configChanger;
        // Patch books get a back reference before openBook. Store books (id > 0) also load the
        // chapter-end cache first.
        if (curBook instanceof ChapterPatchBase) {
            ((ChapterPatchBase) curBook).setBrowserFragment(this);
            if (getBookId3() > 0) {
                ((ChapterPatchBase) curBook).chapCache = new GalvoNoManager(getBookId2()); // 章末打赏
                ((ChapterPatchBase) curBook).chapCache.loadData();
            }
        }
        // A nonzero result is an engine error code and is logged together with the path.
        int result = curBook.openBook();
        if (result != 0) {
            LOG.E(TAG, "open " + mFilePath + " failed: " + result);
            return false;
        }
        // The book is closed here because mOpened stays false, and onDestroy closes only opened
        // books.
        if (!curBook.openAtPosition()) {
            curBook.close();
            return false;
        }
        mOpened = true;
        // Read after openAtPosition, so it reflects the restored reading position.
        mChapterIndex = curBook.getCurChapIndex();
        mIdeaManager = new IdeaManager(curBook.getBookItem());
        // The book holds the idea manager only through a WeakReference; the mIdeaManager field is
        // what keeps it alive.
        curBook.setCallback(new WeakReference<>(mIdeaManager));
        mIdeaManager.syncIdeas(getChapterId(), null); // 本章附近别人的想法数
        mBookView.setBook(curBook);
        // Bookmarks are loaded once here and reloaded after each successful add from the more
        // menu, so pull-down checks see current marks.
        mHighLighter = new HighLighter(layoutCore);
        mHighLighter.setBookMarks(curBook.getBookMarks());
        // The pull controller needs the hosting activity type; under any other host, pull-down
        // bookmarking is not set up.
        if (getActivity() instanceof Activity_BookBrowser_TXT) {
            mBookView.mPullController = new ReadPullController((Activity_BookBrowser_TXT) getActivity(), mBookView, mHighLighter, layoutCore, curBook);
        }
        mBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the touch-down coordinates BookView keeps. A tap on an illustration opens
                // its gallery; any other tap opens the menu.
                if (!showGallery(mBookView.mDownX, mBookView.mDownY)) {
                    showMenu();
                }
            }
        });
        mBookView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when nothing is selected leaves the long press unhandled.
                return showHighlightMenu(mBookView.mDownX, mBookView.mDownY);
            }
        });
        // The relation request runs only for store books, since it needs a positive book id.
        if (getBookId3() > 0) {
            // 有听书版(读与听这一对关联)时, 阅读菜单的播放入口指向它
            BookRelationManager.getInstance().requestRelation(getBookId3(), BookRelationManager.TYPE_TEXT, BookRelationManager.TYPE_READ,
                    new BookRelationManager.RelationCallback() {
                        @Override
                        public void onRelation(final Relation relation) {
                            // The audio entry target is set as soon as the relation arrives,
                            // before the user answers the dialog.
                            AudioPlayEntryUtils.setPlayTarget(1, relation.relationBookId);
                            // 提示有听书版: 确定时从阅读这边分派(读与听这一对去听), 打开听书版的播放页并播放
                            APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.read_audio_edition), new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int eventCode, Object data) {
                                    if (eventCode == EVENT_OK) {
                                        // mChapterIndex is read when OK is pressed, not when the
                                        // dialog opened, so the current chapter is the one sent.
                                        BookRelationManager.getInstance().dispatchRelation(relation, BookRelationManager.TYPE_READ, mChapterIndex);
                                    }
                                }
                            }, null);
                        }
                    });
        }
        return true;
    }

    /** 长按书页: 引擎选中那里的文字, 弹出划线菜单(颜色划线、划线、想法、复制) */
    public boolean showHighlightMenu(float x, float y) {
        // Fails early when the book is not open, when it is not a BaseBookHandler (createHighlight
        // needs that type), or when the engine selects nothing at the point.
        if (!mOpened || !(curBook instanceof BaseBookHandler) || !layoutCore.highlightPoint(x, y)) {
            return false;
        }
        final BaseBookHandler book = (BaseBookHandler) curBook;
        // A zero-length range at the press point.
        TwoPointF range = new TwoPointF(new PointF(x, y), new PointF(x, y));
        final WindowReadHighlight window = new WindowReadHighlight(getActivity(), range, 0, 0, mBookView.getWidth(),
                mBookView.getHeight(), WindowReadHighlight.SHOW_WINDOW_POS_BOTTOM, false, false);
        window.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int id) {
                // The menu is closed before any action, so a note dialog opens over the page
                // rather than over the menu.
                getReadWindowControl().dissmiss(ID_HIGHLIGHT_WINDOW);
                if (id == MENU_ID_COPY) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the same selected text that the note dialog below shows as its quote.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, layoutCore.getHighlightContent(-1, 0)));
                } else if (id == MENU_ID_NOTE) {
                    new IdeaDialog(getActivity(), new IdeaDialog.IdeaSubmitListener() {
                        @Override
                        public void onSubmit(String note, String summary, boolean onlyForSelf) {
                            BookHighLight idea = book.createHighlight(note, window.paintColor, true);
                            // A private idea is kept only as a highlight, while a public one is
                            // also uploaded. A null highlight skips the upload.
                            if (idea != null && !onlyForSelf) {
                                mIdeaManager.saveIdea(idea, false, null); // 公开的想法上传
                            }
                        }
                    }, IdeaDialog.createArguments(layoutCore.getHighlightContent(-1, 0), null, true, getBookId3() > 0)).show();
                } else if ((id >= MENU_ID_COLOR_ORGANGE && id <= MENU_ID_COLOR_PURPLE) || id == MENU_ID_COLOR_LINE) {
                    book.createHighlight(null, window.paintColor, true);
                }
                mBookView.invalidate();
            }
        });
        getReadWindowControl().show(ID_HIGHLIGHT_WINDOW, window);
        return true;
    }

    /** 点到书页上的插图: 它的图库以缩略图铺在插图处, 点缩略图看大图 */
    public boolean showGallery(float x, float y) {
        Rect rect = new Rect();
        // A negative id means there is no illustration under the point. The rect filled by this
        // call is where the thumbnails are laid out.
        int id = layoutCore.getGalleryAt(x, y, rect);
        if (id < 0 || !(getActivity() instanceof Activity_BookBrowser_TXT)) {
            return false;
        }
        // Created once on the first tap and reused for later illustrations.
        if (mGallery == null) {
            mGallery = new GalleryManager((Activity_BookBrowser_TXT) getActivity(), layoutCore);
        }
        mGallery.show(rect, GalleryManager.MODE_SLIDE, 0, id, true);
        return true;
    }

    public WindowControl getReadWindowControl() {
        return ((ActivityBase) getActivity()).mControl;
    }

    /** 阅读菜单: 顶栏(返回、更多), 进度条与上/下一章, 底栏(目录、亮度、设置、自动翻页、夜间) */
    public void showMenu() {
        WindowControl control = getReadWindowControl();
        // Does nothing while any window is showing, so a tap cannot stack a second menu over an
        // open one.
        if (!mOpened || control.hasShowWindow()) {
            return;
        }
        mMenuBar = new ReadMenu_Bar(getActivity(), getBookId3(), false, false, 0);
        mMenuBar.initWindowReadProgress(layoutCore, false, 0, 1);
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(APP.getString(R.string.zy_menu_catalog), R.drawable.zy_menu_catalog_icon, MENU_CATALOG));
        menus.add(new MenuItem(APP.getString(R.string.setting_read_bright), R.drawable.menu_light_icon1, MENU_BRIGHT));
        menus.add(new MenuItem(APP.getString(R.string.setting), R.drawable.zy_menu_more_icon, MENU_SETTING));
        menus.add(new MenuItem(APP.getString(R.string.menu_auto_scroll), R.drawable.menu_page_other_icon, MENU_AUTO_SCROLL));
        menus.add(new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, MENU_NIGHT));
        mMenuBar.setMenus(menus);
        mMenuBar.setNightCheck(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        mMenuBar.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem item, View view) {
                onMenuItem(item.mId);
            }

            @Override
            public void onLongClickItem(MenuItem item, View view) {
            }
        });
        mMenuBar.setPreNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are told apart by their view tag. An unknown tag moves nothing but
                // still refreshes the UI and runs the fee check.
                if ("Next".equals(v.getTag())) {
                    curBook.gotoNextChap();
                } else if ("Pre".equals(v.getTag())) {
                    curBook.gotoPrevChap();
                }
                // Re-read from the book rather than incremented, so the index matches wherever the
                // book actually ended up.
                mChapterIndex = curBook.getCurChapIndex();
                mMenuBar.refreshChapUI();
                // Any old order page is hidden before the new chapter's fee is checked.
                hideFeeView();
                checkFee();
            }
        });
        mMenuBar.setListenerMenuBar(new ListenerMenuBar() {
            @Override
            public void onMenuBar(int id, int action, int x, int y) {
                onMenuBarAction(action, y);
            }
        });
        mMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
            @Override
            public void menuOpen(int height) {
            }

            @Override
            public void menuClose(int height) {
                if (getActivity() instanceof Activity_BookBrowser_TXT) {
                    ((Activity_BookBrowser_TXT) getActivity()).onDialogClosed(); // 菜单收起, 重新隐藏导航栏
                }
            }
        });
        control.show(WindowControl.ID_MENU, mMenuBar);
    }

    /** 顶栏: 1 返回; 4 更多(ReadMoreMenu), 更多里 2 目录、3 加书签 */
    public void onMenuBarAction(int action, int y) {
        if (action == 1) {
            getActivity().finish();
        } else if (action == 4) {
            new ReadMoreMenu(curBook).showMoreMenuInternal(getActivity(), getReadWindowControl(), new ListenerMenuBar() {
                @Override
                public void onMenuBar(int id, int viewId, int x, int top) {
                    if (viewId == 2) {
                        onMenuItem(MENU_CATALOG);
                    } else if (viewId == 3 && curBook.addBookMark(null, 0, 0)) {
                        mHighLighter.setBookMarks(curBook.getBookMarks());
                    }
                }
            }, false, true, true, false, y, mBookView.getWidth(), false, true);
        }
    }

    /** 底栏菜单项: 各设置窗口的改动经 configChanger 写进阅读配置并交给排版引擎 */
    public void onMenuItem(int id) {
        final WindowControl control = getReadWindowControl();
        final Config_Read config = ConfigMgr.getInstance().getReadConfig();
        if (id == MENU_NIGHT) {
            // Toggles from the current general-config flag, so two taps return to the starting
            // mode. The page is redrawn without a relayout.
            configChanger.enableNightMode(!ConfigMgr.getInstance().getGeneralConfig().mEnableNight, false);
            mBookView.invalidate();
        } else if (id == MENU_CATALOG) {
            // A new panel is built each time the catalog opens. mChapterPanel keeps the latest one
            // for refillChapterPanel and the item listener.
            mChapterPanel = new ChapterNotePanel(getActivity());
            mChapterPanel.setChapterListener(mChapterListener);
            mChapterPanel.setListener(mIdeaManager);
            showChapterPanel();
        } else if (id == MENU_SETTING) {
            // The two ints come from the layout direction. The first is 1 for vertical and 0
            // otherwise. The second is 0 for non-chapter books, else 2 vertical or 1 horizontal; a
            // horizontal chapter-based book gives (0, 1).
            WindowReadFont font = new WindowReadFont(getActivity(), curBook, config.mIsVLayout ? 1 : 0,
                    curBook.isChapterBased() ? (config.mIsVLayout ? 2 : 1) : 0);
            font.setSummaryMap(ConfigMgr.getInstance().getThemes(), null, null);
            font.setUserSet(config.mUseTheme, null, config.mUseStyle);
            font.setListener(config.mFontSize, new ListenerFont() {
                @Override
                public boolean changeHVLayout(boolean isVertical) {
                    configChanger.changeHVLayout(isVertical);
                    return true;
                }

                @Override
                public void onChangeFontSize(int size) {
                    // A size change relayouts at once; a layout-direction change above goes only
                    // to configChanger.
                    configChanger.sizeTo(size);
                    relayoutPage();
                }

                @Override
                public void tryLoadFont() {
                    Plugin.startFont(getActivity(), null, 0); // 字体页选的字体经 ConfigChanger 记下, 回阅读页时重排
                }
            });
            font.setListenerStyleItem(new StyleChangeListener() {
                @Override
                public void onStyleChanged(ReadStyleItem item, int type) {
                    if (item == null) {
                        return;
                    }
                    // Themes and styles go to separate configChanger calls. Choosing a user theme
                    // also swaps in the custom colour window.
                    if (type == WindowReadFont.CHANGE_THEME) {
                        configChanger.themeTo(item.styleId);
                        if (item.styleId.startsWith(Config_Read.THEME_USER)) {
                            showCustomTheme(control); // 主题行的"更多": 自定义字色与背景
                        }
                    } else {
                        configChanger.styleTo(item.styleId);
                    }
                    relayoutPage();
                }
            });
            control.show(ID_SUB_WINDOW, font);
        } else if (id == MENU_BRIGHT) {
            WindowReadBright bright = new WindowReadBright(getActivity());
            // Brightness is stored as a fraction and shown as a percent: config 0.6 shows 60, and
            // a slider value of 60 is written back as 0.6.
            bright.init(100, 1, (int) (config.mBrightness * 100), 1, config.mEnableAutoBrightness);
            bright.setListenerBright(new ListenerBright() {
                @Override
                public void onChangeBright(float percent) {
                    // The config is written first so that setBrightnessToConfig applies the new
                    // value to the window.
                    configChanger.brightnessTo(percent / 100f);
                    ((ActivityBase) getActivity()).setBrightnessToConfig();
                }

                @Override
                public void onSwitchSys(boolean isOpened) {
                    configChanger.enableAutoBrightness(isOpened);
                    ((ActivityBase) getActivity()).setBrightnessToConfig();
                }

                @Override
                public void onSwitchNight(boolean night) {
                    configChanger.enableNightMode(night, false);
                }
            });
            control.show(ID_SUB_WINDOW, bright);
        } else if (id == MENU_AUTO_SCROLL) {
            WindowAutoScroll scroll = new WindowAutoScroll(getActivity());
            scroll.init(100, 1, config.mAutoScrollSpeed);
            scroll.setListenerAutoScroll(new ListenerAutoScroll() {
                @Override
                public void changeScrollStatus(boolean start) {
                    // The start argument is not used; each call flips the flag. Because opening
                    // the window set it to true, the first call stops scrolling.
                    layoutCore.mIsAutoScrolling = !layoutCore.mIsAutoScrolling;
                }

                @Override
                public void changeSpeed(int speed, int mode) {
                    configChanger.autoScrollSpeedTo(speed);
                }
            });
            // Opening the window starts auto-scrolling at once, before the user touches it.
            layoutCore.mIsAutoScrolling = true;
            control.show(ID_SUB_WINDOW, scroll);
        }
    }

    public void showChapterPanel() {
        // Passes the current render config and the page size so the panel matches the reading
        // page.
        mChapterPanel.showChapterWindow(getReadWindowControl(), curBook, layoutCore, configChanger.getRenderConfig(),
                mBookView.getWidth(), mBookView.getHeight(), 0);
    }

    /** 目录面板: 点章节、书签或笔记跳到那里; 长按书签或笔记给出删除、改想法 */
    public ItemActionListener mChapterListener = new ItemActionListener() {
        @Override
        public void onItemDragged(Object item, Object adapter, int position) {
            // Bookmarks and notes carry a position string, while chapter items jump by id. Any
            // other item type moves nothing.
            String to = item instanceof BookMark ? ((BookMark) item).mPositon : item instanceof NoteIdea ? ((NoteIdea) item).positionS : null;
            if (item instanceof ChapterItem) {
                gotoChapter(((ChapterItem) item).getId());
            } else if (to != null && curBook.gotoPosition(to)) {
                mChapterIndex = curBook.getCurChapIndex();
                mBookView.invalidate();
            }
            if (item instanceof NoteIdea) {
                getReadWindowControl().dissmiss(ID_CHAPTER_WINDOW); // 点笔记时面板不自己关
            }
        }

        @Override
        public void onItemMoved(Object item, Object adapter, int position) {
            if (item instanceof BookMark) {
                // Long-press options exist only for bookmarks and notes; chapter items get none.
                mChapterPanel.showMarkOptions(getActivity(), item);
            } else if (item instanceof NoteIdea) {
                mChapterPanel.showNoteOptions(getActivity(), item, position);
            }
        }
    };

    /** 目录的服务器回答到了: 开着的空目录重填 */
    public void refillChapterPanel() {
        // Only an open, still-empty catalog is rebuilt. A filled or closed one is left alone, so a
        // late server answer never reopens the panel.
        if (mChapterPanel != null && mChapterPanel.catalogAdapter.getCount() == 0 && getReadWindowControl().isShowing(ID_CHAPTER_WINDOW)) {
            showChapterPanel();
        }
    }

    /** 自定义主题窗口: 选的字色、背景色或背景图经 configChanger 记进用户主题 */
    public void showCustomTheme(WindowControl control) {
        WindowCustomBackgroundTheme custom = new WindowCustomBackgroundTheme(getActivity());
        custom.setWindowInfo(true, false, mBookView.getWidth(), mBookView.getHeight());
        custom.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onItemClick(View view, int type, ReadStyleItem item) {
                // The clicked view's tag tells what it holds. An Integer is a font or background
                // colour; anything else is cast to ReadStyleConfig for its background image.
                if (type == TYPE_FONT_COLOR) {
                    configChanger.fontColorTo((Integer) view.getTag());
                } else if (view.getTag() instanceof Integer) {
                    configChanger.bgColorTo((Integer) view.getTag());
                } else {
                    configChanger.bgImgTo(((ReadStyleConfig) view.getTag()).backgroundImagePath);
                }
                relayoutPage();
            }

            @Override
            public void onViewClick(View view, int type, ReadStyleItem item) {
                UserStoreConfig store = ConfigMgr.getInstance().getConfig_UserStore(); // 重置到用户存下的主题
                configChanger.fontColorTo(store.fontColor);
                configChanger.bgColorTo(store.backgroundColor);
                // The background image is reapplied only when the stored theme uses one; otherwise
                // the stored background colour stands.
                if (store.useBackgroundImage) {
                    configChanger.bgImgTo(store.backgroundImagePath);
                }
                relayoutPage();
            }
        });
        // The font window is dismissed without animation because the custom window reuses the same
        // id.
        control.dismissWithoutAnimation(ID_SUB_WINDOW);
        control.show(ID_SUB_WINDOW, custom);
    }

    /** 打不开: 提示后关掉阅读页 */
    public void onOpenFail() {
        APP.showToast(R.string.book_open_error);
        // Skips finish when the fragment is detached or the activity is already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public String getBookId2() {
        // String form used in order-map keys: book 123 with chapter 4 gives the key "1234" in
        // READ_ORDER_MAP.
        return String.valueOf(getBookId3());
    }

    public int getBookId3() {
        // 0 when there is no book or book item. Each shown check treats only ids above 0 as a
        // store book.
        return curBook == null || curBook.getBookItem() == null ? 0 : curBook.getBookItem().mBookID;
    }

    public String getBookName() {
        return curBook == null || curBook.getBookItem() == null ? "" : curBook.getBookItem().mName;
    }

    /** 当前章节号, 从 1 开始 */
    public int getChapterId() {
        // Adds 1 to the engine's 0-based index; 0 means there is no book.
        return curBook == null ? 0 : curBook.getCurChapIndex() + 1;
    }

    public String getBookKey() {
        return curBook == null ? "" : BookKeyHelper.getBookKey(curBook.getBookItem());
    }

    /** 书城的收费书(整本 ebk3 或按章的串版书) */
    public boolean isChargeable() {
        return getBookId3() > 0 && (curBook instanceof Ebk3ChapterPatch || curBook instanceof SerializedEpubChapterPatch);
    }

    /** 章末激励视频事件里的章节类型 */
    public String getChapterEndType() {
        return isChargeable() ? "fee" : "free";
    }

    /** 阅读页广告位的视图, 第一次用时向广告模块要 */
    public IAdView getAdView() {
        if (mAdView == null && getActivity() != null) {
            if (mAdProxy == null) {
                mAdProxy = ProxyFactory.createProxy(AdProxy.class);
            }
            if (mAdProxy != null) {
                // The proxy or view may be unavailable. Then null is returned, and because mAdView
                // stays null the next call tries again.
                mAdView = mAdProxy.getAdView("READ_PAGE", getActivity(), getHandler());
            }
        }
        return mAdView;
    }

    /** 跳到第 index 章(从 0 开始)的开头 */
    public void gotoChapter(int index) {
        // Hidden first, even when no book is open and nothing else happens.
        hideFeeView();
        if (curBook == null || !mOpened) {
            return;
        }
        // Negative indexes are clamped to 0, and the position is the chapter start (offset 0). For
        // example, -3 goes to the first chapter.
        if (curBook.gotoPosition(core.createPosition(Math.max(0, index), 0, false))) {
            mChapterIndex = curBook.getCurChapIndex();
        }
        // The redraw and fee check run even when the jump failed, and then apply to the chapter
        // still showing.
        mBookView.invalidate();
        checkFee();
    }

    /**
     * 书城的收费 ebk3 翻到书里还没有的章: 已有订单时先显示订购页, 再向服务端要这一章;
     * 未购时计费应答由消息 600 带回(showFeePage), 已购或免费时下载
     * (presenter 的 loadFeeInfo 不从这里叫: 它只缓存一次答复, 答不出时 showFeeInfo 跳回第 0 章又到这里, 答出时盖掉订购页)
     */
    public void checkFee() {
        // All three must hold: a store book, of the ebk3 patch type, whose current chapter still
        // needs caching. Otherwise nothing is requested.
        if (isChargeable() && curBook instanceof Ebk3ChapterPatch && ((Ebk3ChapterPatch) curBook).needsCache(mChapterIndex)) {
            // The 1-based id is used for the order page and the 0-based index for the download
            // request.
            refreshFeeChapter(getChapterId());
            ChapDownloadManager.getInstance().requestChapter(getBookId3(), mChapterIndex, 0);
        }
    }

    /** 计费应答(未购): 订单按书号+章号记进 READ_ORDER_MAP, 拼出订购页, 再取试读 */
    public void showFeePage() {
        try {
            // The stored charge response is JSON whose Data field holds the order. A parse failure
            // or missing field ends in the catch, which only logs.
            ReadOrder order = JSON.parseObject(new JSONObject(AutoBuyConfig.getInstance().getChargeResponse()).getString("Data"), ReadOrder.class);
            String bookId = String.valueOf(order.downloadInfo.bookId);
            ReadFeePresenter.READ_ORDER_MAP.put(bookId + order.downloadInfo.chapterId, order);
            // The button layout is set before refreshFeeChapter builds the page through the
            // presenter.
            mPresenter.bottomButtonType = ReadFeePresenter.LAYOUT_PACK;
            refreshFeeChapter(order.downloadInfo.chapterId);
            mPresenter.loadPreReadContent(bookId, order);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void setChapterIndex(int index) {
        // Set first, though gotoChapter overwrites it from the book when the jump succeeds.
        mChapterIndex = index;
        gotoChapter(index);
    }

    /** 显示付费章节的说明; link 非空时点说明打开它 */
    public void postPageUpdate(final boolean isDetail, final String content, final String link) {
        if (mFeeView == null) {
            return;
        }
        // Runs later on the fragment's handler, so the caller returns before the text changes.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // 订购页模板里 display:none 的部分(没有的折扣、广告按钮等)不显示: Html.fromHtml 不认这条样式
                SpannableString text = new SpannableString(content == null ? "" : Html.fromHtml(content.replaceAll("(?s)<(\\w+)[^>]*display:none[^>]*>.*?</\\1>", "")));
                // Each URL span is swapped for a clickable span over the same range, so links go
                // to the presenter instead of opening as URLs.
                for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                    // 订购页的链接(购买、批量、自动购买开关、看视频)交给 ReadFeePresenter
                    text.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            mPresenter.handleH5Command(span.getURL(), getChapterId());
                        }
                    }, text.getSpanStart(span), text.getSpanEnd(span), 0);
                    text.removeSpan(span);
                }
                mFeeView.setText(text);
                mFeeView.setMovementMethod(LinkMovementMethod.getInstance());
                // Falls back to a white background when there is no config; the text colour is
                // then left as it was.
                mFeeView.setBackgroundColor(configChanger == null ? 0xFFFFFFFF : configChanger.getRenderConfig().getBgColor());
                if (configChanger != null) {
                    mFeeView.setTextColor(configChanger.getRenderConfig().getFontColor());
                }
                // The tag records whether this is the detail page or the order page.
                mFeeView.setTag(Boolean.valueOf(isDetail));
                // An empty or null link clears any click listener left from an earlier call.
                mFeeView.setOnClickListener(TextUtils.isEmpty(link) ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebNavigator.open(getActivity(), link, false);
                    }
                });
                mFeeView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideFeeView() {
        if (mFeeView != null) {
            mFeeView.setVisibility(View.GONE);
        }
    }

    /** 第 index 章(从 1 开始)的订单或试读变了: 正在看这一章时重拼订购页(没有订单时收起)并重新排版 */
    public void refreshFeeChapter(int index) {
        if (curBook == null || !mOpened) {
            return;
        }
        // Acts only when index is the chapter being read: a 0-based current index of 4 matches
        // index 5.
        if (curBook.getCurChapIndex() + 1 == index) {
            // buildHtmlItem takes a 0-based index, hence index - 1. With no stored order, the page
            // is null and the overlay is hidden.
            JNIHtmlItem page = ReadFeePresenter.READ_ORDER_MAP.containsKey(getBookId2() + index)
                    ? mPresenter.buildHtmlItem(getBookId2(), index - 1, true) : null;
            if (page == null) {
                hideFeeView();
            } else {
                // The page's bytes are decoded as UTF-8 before being handed on as HTML.
                postPageUpdate(false, new String(page.htmlData, StandardCharsets.UTF_8), null);
            }
            // The relayout runs whether the overlay was shown or hidden.
            relayoutPage();
        }
    }

    public void relayoutPage() {
        if (layoutCore == null || !mOpened) {
            return;
        }
        // The engine applies the pending config before refreshing the page, and only then does the
        // view redraw.
        layoutCore.applyConfigChange();
        layoutCore.onRefreshPage(true);
        mBookView.invalidate();
    }

    /** 有关联的听书: 设为听书入口的目标; playNow 时立即刷新入口让用户去听 */
    public void showAudioClub(TingBookInfo tingBook, boolean playNow) {
        mTingBook = tingBook;
        // mTingBook is kept even when it is null or has no id, but the entry is left untouched in
        // that case.
        if (tingBook == null || TextUtils.isEmpty(tingBook.bookId)) {
            return;
        }
        try {
            // A non-numeric bookId is logged and leaves the entry as it was.
            AudioPlayEntryUtils.setPlayTarget(tingBook.audioType, Integer.parseInt(tingBook.bookId));
            AudioPlayEntryUtils.updateEntry(playNow);
        } catch (NumberFormatException e) {
            LOG.e(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOpened) {
            // Created once and reused. Book id, chapter and file extension are set again on each
            // resume, so the chapter current at that moment is added.
            if (mReadDuration == null) {
                mReadDuration = ReadDuration.create();
            }
            mReadDuration.setReadType(ReadDuration.TYPE_READ).setBookId(getBookId2()).addChapter(String.valueOf(getChapterId())).setBookType(FILE.getExt(mFilePath));
            mReadDuration.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mReadDuration != null) {
            // Pausing keeps the session so the next resume continues it; onStop then stops it with
            // false.
            mReadDuration.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReadDuration != null) {
            mReadDuration.stop(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only an opened book is saved and closed; openBook already closed a book that failed
        // positioning.
        if (curBook != null && mOpened) {
            // setPageSize 存阅读进度: 当前位置、百分比、时间写回书单
            curBook.setPageSize(mBookView.getWidth(), mBookView.getHeight());
            curBook.close();
            // The ideas for this book's id are released after the book is closed.
            mIdeaManager.release(getBookId3());
        }
    }
}
