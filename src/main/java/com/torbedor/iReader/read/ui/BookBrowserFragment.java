package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.book.BaseBook;
import app.book.ChapterPatchBase;
import app.book.Ebk3ChapterPatch;
import app.book.SerializedEpubChapterPatch;
import app.book2.TingBookInfo;
import app.cloud.sync.BookKeyHelper;
import app.presenter.ReadFeePresenter;
import app.voice.AudioPlayEntryUtils;
import web.WebNavigator;

/**
 * 阅读页: 按参数 FilePath 建书(BaseBook.createBook), 交给排版引擎打开并排版, 在 BookView 上显示.
 * 打不开(文件不在、引擎打开失败、排版准备失败)时提示 book_open_error 并关闭阅读页.
 * 付费章节由 ReadFeePresenter 处理: 它让本页跳章(gotoChapter/setChapterIndex)、
 * 显示付费说明(postPageUpdate)、购买后重排(refreshFeeChapter/relayoutPage).
 */
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> {
    public static final String TAG = "BookBrowserFragment";
    public static final String KEY_FILE_PATH = "FilePath";
    public static final String KEY_GOTO_CHAPTER = "gotoChapter";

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
    public int mChapterIndex;
    public boolean mOpened;

    public BookBrowserFragment() {
        setPresenter(new ReadFeePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        mFilePath = args == null ? null : args.getString(KEY_FILE_PATH);
        if (!openBook()) {
            onOpenFail();
            return;
        }
        int chapter = args.getInt(KEY_GOTO_CHAPTER, -1);
        if (chapter >= 0) {
            gotoChapter(chapter);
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
        bookProvider = curBook;
        layoutCore = new LayoutCore();
        curBook.setLayoutCore(layoutCore);
        configChanger = new ConfigChanger(layoutCore);
        pageRenderer = configChanger;
        if (curBook instanceof ChapterPatchBase) {
            ((ChapterPatchBase) curBook).setBrowserFragment(this);
        }
        int result = curBook.openBook();
        if (result != 0) {
            LOG.E(TAG, "open " + mFilePath + " failed: " + result);
            return false;
        }
        if (!curBook.openAtPosition()) {
            return false;
        }
        mOpened = true;
        mChapterIndex = curBook.getCurChapIndex();
        mBookView.setBook(curBook);
        return true;
    }

    /** 打不开: 提示后关掉阅读页 */
    public void onOpenFail() {
        APP.showToast(R.string.book_open_error);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public String getBookId2() {
        return String.valueOf(getBookId3());
    }

    public int getBookId3() {
        return curBook == null || curBook.getBookItem() == null ? 0 : curBook.getBookItem().mBookID;
    }

    public String getBookName() {
        return curBook == null || curBook.getBookItem() == null ? "" : curBook.getBookItem().mName;
    }

    /** 当前章节号, 从 1 开始 */
    public int getChapterId() {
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
                mAdView = mAdProxy.getAdView("READ_PAGE", getActivity(), getHandler());
            }
        }
        return mAdView;
    }

    /** 跳到第 index 章(从 0 开始)的开头 */
    public void gotoChapter(int index) {
        hideFeeView();
        if (curBook == null || !mOpened) {
            return;
        }
        if (curBook.gotoPosition(core.createPosition(Math.max(0, index), 0, false))) {
            mChapterIndex = curBook.getCurChapIndex();
        }
        mBookView.invalidate();
    }

    public void setChapterIndex(int index) {
        mChapterIndex = index;
        gotoChapter(index);
    }

    /** 显示付费章节的说明; link 非空时点说明打开它 */
    public void postPageUpdate(final boolean isDetail, final String content, final String link) {
        if (mFeeView == null) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mFeeView.setText(content == null ? "" : Html.fromHtml(content));
                mFeeView.setBackgroundColor(configChanger == null ? 0xFFFFFFFF : configChanger.getRenderConfig().getBgColor());
                if (configChanger != null) {
                    mFeeView.setTextColor(configChanger.getRenderConfig().getFontColor());
                }
                mFeeView.setTag(Boolean.valueOf(isDetail));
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

    /** 第 index 章(从 1 开始)已买到或已下载: 正在看这一章时重新排版 */
    public void refreshFeeChapter(int index) {
        if (curBook == null || !mOpened) {
            return;
        }
        if (curBook.getCurChapIndex() + 1 == index) {
            hideFeeView();
            relayoutPage();
        }
    }

    public void relayoutPage() {
        if (layoutCore == null || !mOpened) {
            return;
        }
        layoutCore.applyConfigChange();
        layoutCore.onRefreshPage(true);
        mBookView.invalidate();
    }

    /** 有关联的听书: 设为听书入口的目标; playNow 时立即刷新入口让用户去听 */
    public void showAudioClub(TingBookInfo tingBook, boolean playNow) {
        mTingBook = tingBook;
        if (tingBook == null || TextUtils.isEmpty(tingBook.bookId)) {
            return;
        }
        try {
            AudioPlayEntryUtils.setPlayTarget(tingBook.audioType, Integer.parseInt(tingBook.bookId));
            AudioPlayEntryUtils.updateEntry(playNow);
        } catch (NumberFormatException e) {
            LOG.e(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (curBook != null && mOpened) {
            curBook.close();
        }
    }
}
