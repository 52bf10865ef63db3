/*
 * Wraps each ad query or command in an Android Bundle and sends it through `transact`, either to
 * an AdProxy (ad strategy, reward video, chapter unlock) or to a single IAdView, then reads one
 * typed field back from the reply Bundle. The command goes under "transact_command", and reader
 * state travels under fixed keys such as "chapter_index", "page_index", "book_id" and
 * "is_next_flip". Every method accepts a null proxy or view, and a null reply, and then returns
 * false, 0 or null, or does nothing. The "is_load_ad" helpers for page and footer positions also
 * call `setExtras` with the same Bundle before `transact`. The chapter-start, unlock and page
 * loaders send only extras and then call `loadAd`, with no command key.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

import app.ebook.ReadOrderManager;

public class AdUtil {

    /**
     * Position-only query. A null proxy means no ad. In every other case the proxy decides,
     * including when pos is null or empty.
     */
    public static boolean isShowAd(AdProxy adProxy, String pos) {
        if (adProxy == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("param_position", pos);
        return adProxy.isShowAd(bundle);
    }

    public static boolean isShowAd(AdProxy adProxy, Bundle bundle) {
        if (adProxy == null) {
            return false;
        }
        // A missing bundle or an empty "param_position" counts as showable and never reaches the
        // proxy. The String overload does the opposite and forwards even an empty position.
        if (bundle == null || TextUtils.isEmpty(bundle.getString("param_position"))) {
            return true;
        }
        return adProxy.isShowAd(bundle);
    }

    /**
     * The second argument is sent as "param_position" and the third as "book_id". The result is
     * false when the proxy or reply is null, or when the reply lacks "result", because
     * Bundle.getBoolean defaults to false.
     */
    public static boolean isRewardVideoValid(AdProxy adProxy, String videoType, String pos) {
        boolean valid = false;
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "rewardvideo_valid");
            bundle.putString("param_position", videoType);
            bundle.putString("book_id", pos);
            Bundle nBundle = adProxy.transact(bundle, null);
            if (nBundle != null) {
                valid = nBundle.getBoolean("result");
            }
        }
        return valid;
    }

    /**
     * Returns the reply's "result" string. It is null when the proxy is null, the reply is null or
     * the key is absent.
     */
    public static String getAdChapterEndRewardVideoStr(AdProxy adProxy, String pos) {
        String result = null;
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "get_rewardvideo_str");
            bundle.putString("param_position", pos);
            Bundle nBundle = adProxy.transact(bundle, null);
            if (nBundle != null) {
                result = nBundle.getString("result");
            }
        }
        return result;
    }

    /**
     * Returns 0 when there is no proxy or reply. Bundle.getFloat also yields 0.0f when
     * "param_click_random" is absent, so a caller cannot tell a real 0 from a missing value.
     */
    public static float getPageClickRandom(AdProxy adProxy) {
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "command_get_click_random");
            Bundle nBundle = adProxy.transact(bundle, null);
            if (nBundle != null) {
                return nBundle.getFloat("param_click_random");
            }
        }
        return 0;
    }

    /**
     * Fire-and-forget: the reply Bundle is discarded.
     */
    public static void initDefaultADView(AdProxy adProxy) {
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "init_ad_imgs");
            adProxy.transact(bundle, null);
        }
    }

    /**
     * Sends the same position-only query as isShowAd(AdProxy, String) and gets the same answer. It
     * is false on a null proxy.
     */
    public static boolean isSwitchAd(AdProxy adProxy, String pos) {
        boolean isSwitchAd = false;
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("param_position", pos);
            isSwitchAd = adProxy.isShowAd(bundle);
        }
        return isSwitchAd;
    }

    /**
     * Takes its proxy from ProxyFactory rather than from a parameter. It loads the strategy for
     * "POS_ALL", keyed by the current account's user name. Nothing happens when the factory
     * returns null.
     */
    public static void updateAdSchedule() {
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            proxy.loadAdStrategy("POS_ALL", Account.getInstance().getUserName());
        }
    }

    /**
     * Sends only the night flag under "set_text_color". onThemeChangeAd sends a colour as well,
     * under a different command.
     */
    public static void onThemeChange(IAdView adView, boolean isNight) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "set_text_color");
            bundle.putBoolean("enableNight", isNight);
            adView.transact(bundle, null);
        }
    }

    public static void setForceTransferEvent(IAdView adView, boolean isForce) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "set_force_transfer_event");
            bundle.putBoolean("param_transfer_event", isForce);
            adView.transact(bundle, null);
        }
    }

    /**
     * False when the view is null, the reply is null or "param_ad_visible" is missing.
     */
    public static boolean isAdVisible(IAdView adView) {
        boolean visible = false;
        if (adView != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_visible_ad");
            final Bundle nBundle = adView.transact(bundle, null);
            if (nBundle != null) {
                visible = nBundle.getBoolean("param_ad_visible");
            }
        }
        return visible;
    }

    /**
     * Takes any View. Anything that is not an IAdView, null included since instanceof is false for
     * null, yields false without a transact call.
     */
    public static boolean isShowAdInsert(View adView) {
        boolean isShow = false;
        if (adView instanceof IAdView) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_show_ad");
            Bundle mBundle = ((IAdView) adView).transact(bundle, null);
            if (mBundle != null) {
                isShow = mBundle.getBoolean("param_is_show_ad");
            }
        }
        return isShow;
    }

    /**
     * Show query for the "PAGES" position with chapter and book context. The chapName argument
     * travels under the "book_name" key.
     */
    public static boolean isShowAdReadEnd(IAdView adView, int chapIndex, String pageBook, String chapName, boolean isFineBook) {
        boolean isShow = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_show_ad");
            bundle.putString("param_position", "PAGES");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            bundle.putBoolean("is_finebook", isFineBook);
            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isShow = mBundle.getBoolean("param_is_show_ad");
            }
        }
        return isShow;
    }

    /**
     * Same query as isShowAdReadEnd, plus page index, current chapter index and the "pos_for_so"
     * value.
     */
    public static boolean isShowAdInsertParagraph(IAdView adView, int chapIndex, int pageIndex, String pageBook, String chapName, int currChapIndex, int pos,
            boolean isFineBook) {
        boolean isShow = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_show_ad");
            bundle.putString("param_position", "PAGES");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("curr_chapter_index", currChapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putInt("pos_for_so", pos);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            bundle.putBoolean("is_finebook", isFineBook);
            Bundle reply = adView.transact(bundle, null);
            if (reply != null) {
                isShow = reply.getBoolean("param_is_show_ad");
            }
        }
        return isShow;
    }

    /**
     * Asks whether an ad should be loaded at this page. The same Bundle is handed to `setExtras`
     * and then to `transact`, so the view gets the page context both as extras and as the query.
     * The answer is read from "param_is_load_ad" and is false on any null.
     */
    public static boolean isLoadAdInsert(IAdView adView, int chapIndex, int pageIndex, boolean isLastInChapter, boolean isDown, String pageBook, String chapName,
            boolean isFineBook) {
        boolean isShow = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_load_ad");
            bundle.putString("param_position", "PAGES");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isLastInChapter);
            bundle.putBoolean("is_next_flip", isDown);
            bundle.putBoolean("is_finebook", isFineBook);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            adView.setExtras(bundle);
            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isShow = mBundle.getBoolean("param_is_load_ad");
            }
        }
        return isShow;
    }

    /**
     * Same as isLoadAdInsert without the last-page and flip-direction flags.
     */
    public static boolean isLoadAdInsertParagraphs(IAdView adView, int chapIndex, int pageIndex, String pageBook, String chapName, boolean isFineBook) {
        boolean isShow = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_load_ad");
            bundle.putString("param_position", "PAGES");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            bundle.putBoolean("is_finebook", isFineBook);
            adView.setExtras(bundle);
            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isShow = mBundle.getBoolean("param_is_load_ad");
            }
        }
        return isShow;
    }

    /**
     * Show query for the "READ_CPT_END" position instead of "PAGES". It carries no page index or
     * name.
     */
    public static boolean isShowAdFooter(IAdView adView, int chapIndex, String pageBook, boolean isFineBook) {
        boolean isShow = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_show_ad");
            bundle.putString("param_position", "READ_CPT_END");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putString("book_id", pageBook);
            bundle.putBoolean("is_finebook", isFineBook);
            Bundle reply = adView.transact(bundle, null);
            if (reply != null) {
                isShow = reply.getBoolean("param_is_show_ad");
            }
        }
        return isShow;
    }

    /**
     * Load query for "READ_CPT_END". As with the page loaders, the Bundle goes to `setExtras`
     * first and then to `transact`.
     */
    public static boolean isLoadAdFooter(IAdView adView, int chapIndex, int pageIndex, String pageBook, String chapName, boolean isFineBook) {
        boolean isLoad = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_load_ad");
            bundle.putString("param_position", "READ_CPT_END");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            bundle.putBoolean("is_finebook", isFineBook);
            adView.setExtras(bundle);
            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isLoad = mBundle.getBoolean("param_is_load_ad");
            }
        }
        return isLoad;
    }

    /**
     * An empty or missing "PARAM_HTML" returns null, so callers only ever receive null or
     * non-empty markup. Non-empty markup is logged under the "ad_html" tag.
     */
    public static String getAdFooterHtml(IAdView adView, int chapIndex) {
        String html = null;
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("transact_command", "get_html");
            b.putInt("chapter_index", chapIndex);
            Bundle bundle = adView.transact(b, null);
            if (bundle != null) {
                html = bundle.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html)) {
                    return null;
                } else {
                    LOG.E("ad_html", html);
                }
            }
        }
        return html;
    }

    /**
     * Pushes the reader's current position to the view. No reply is read.
     */
    public static void notifyCurrentIndex(IAdView adView, int chapIndex, int pageIndex, boolean isLastInChapter, boolean isDown, String pageBook) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "notify_index");
            bundle.putString("param_position", "PAGES");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isLastInChapter);
            bundle.putBoolean("is_next_flip", isDown);
            bundle.putString("book_id", pageBook);
            adView.transact(bundle, null);
        }
    }

    /**
     * Requests HTML with no chapter or page index and wraps it as UTF-8 bytes in a JNIHtmlItem
     * with an empty htmlPath. For example, "<p>é</p>" becomes 9 bytes: 3 for "<p>", 2 for "é" and
     * 4 for "</p>".
     */
    public static JNIHtmlItem getAdInsertHtml(IAdView adView) {
        JNIHtmlItem item = null;
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("transact_command", "get_html");
            Bundle bundle = adView.transact(b, null);
            if (bundle != null) {
                String html = bundle.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html)) {
                    return null;
                } else {
                    LOG.E("ad_html", html);
                }
                // UTF-8 is a charset every Java platform must support. If the exception were
                // thrown anyway, item stays null and null is returned.
                try {
                    JNIHtmlItem htmlItem = new JNIHtmlItem();
                    htmlItem.htmlPath = "";
                    htmlItem.htmlData = html.getBytes("utf-8");
                    item = htmlItem;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    /**
     * Same conversion as getAdInsertHtml, but the request names a chapter and page index.
     */
    public static JNIHtmlItem getAdInsertHtmlParagraphs(IAdView adView, int chapIndex, int index) {
        JNIHtmlItem item = null;
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("transact_command", "get_html");
            b.putInt("chapter_index", chapIndex);
            b.putInt("page_index", index);
            Bundle bundle = adView.transact(b, null);
            if (bundle != null) {
                String html = bundle.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html)) {
                    return null;
                } else {
                    LOG.E("ad_html", html);
                }
                try {
                    JNIHtmlItem htmlItem = new JNIHtmlItem();
                    htmlItem.htmlPath = "";
                    htmlItem.htmlData = html.getBytes("utf-8");
                    item = htmlItem;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    /**
     * Reads two ints from the reply, each defaulting to 0 when absent. The unlock count goes to
     * setSortMode and the start goes to setSortOrder on the ReadOrderManager singleton. Nothing
     * changes when the proxy or reply is null.
     */
    public static void getChapUnLock(AdProxy adProxy) {
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "get_unlock_chap");
            Bundle nBundle = adProxy.transact(bundle, null);
            if (nBundle != null) {
                int chapCount = nBundle.getInt("param_unlock_chap_count", 0);
                ReadOrderManager.getInstance().setSortMode(chapCount);

                int chapStart = nBundle.getInt("param_unlock_chap_start", 0);
                ReadOrderManager.getInstance().setSortOrder(chapStart);
            }
        }
    }


    /**
     * Sends the ad's rectangle as a Parcelable and returns the one the view puts back under the
     * same "ad_rect" key. The result is null when the view or reply is null, or when the reply
     * lacks the key; that null is logged as "null".
     */
    public static RectF getCloseADRect(IAdView adView, RectF adRect) {
        Bundle b = null;
        Bundle bundle = null;
        RectF rectF = null;
        if (adView != null) {
            b = new Bundle();
            b.putString("transact_command", "get_close_ad_rect");
            b.putParcelable("ad_rect", adRect);
            bundle = adView.transact(b, null);
            if (bundle != null) {
                rectF = bundle.getParcelable("ad_rect");
                LOG.D("closeRect", rectF != null ? rectF.toShortString() : "null");
                return rectF;
            }
        }

        return null;
    }

    /**
     * Load query for "READ_CPT_TOP" with navigation context: whether a previous chapter exists,
     * whether navigation succeeded, and the page's minimum percent within the chapter. Unlike the
     * page and footer load queries, it does not call `setExtras`.
     */
    public static boolean isLoadAdChapterStart(IAdView adView, int chapIndex, float pageMinPercentInChapter,
            boolean hasPrevChap, boolean isNavigationSuccess, String bookId,
            boolean isOpenBook, boolean fineBook) {
        boolean isLoad = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_load_ad");
            bundle.putString("param_position", "READ_CPT_TOP");
            bundle.putInt("chapter_index", chapIndex);

            bundle.putBoolean("hasPrevChap", hasPrevChap);
            bundle.putBoolean("isNavigationSuccess", isNavigationSuccess);
            bundle.putFloat("pageMinPercentInChapter", pageMinPercentInChapter);

            bundle.putBoolean("is_open_book", isOpenBook);

            bundle.putString("book_id", bookId);
            bundle.putBoolean("is_finebook", fineBook);

            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isLoad = mBundle.getBoolean("param_is_load_ad");
            }
        }
        return isLoad;
    }

    /**
     * Builds exactly the same Bundle as isLoadAdChapterStart. Only the IAdView passed in differs.
     */
    public static boolean isLoadAdChapterUnlock(IAdView adView, int chapIndex,
            float pageMinPercentInChapter, boolean hasPrevChap,
            boolean isNavigationSuccess, String bookId,
            boolean isOpenBook, boolean fineBook) {
        boolean isLoad = false;
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "is_load_ad");
            bundle.putString("param_position", "READ_CPT_TOP");
            bundle.putInt("chapter_index", chapIndex);

            bundle.putBoolean("hasPrevChap", hasPrevChap);
            bundle.putBoolean("isNavigationSuccess", isNavigationSuccess);
            bundle.putFloat("pageMinPercentInChapter", pageMinPercentInChapter);

            bundle.putBoolean("is_open_book", isOpenBook);

            bundle.putString("book_id", bookId);
            bundle.putBoolean("is_finebook", fineBook);

            Bundle mBundle = adView.transact(bundle, null);
            if (mBundle != null) {
                isLoad = mBundle.getBoolean("param_is_load_ad");
            }
        }
        return isLoad;
    }

    /**
     * Sends "load_ad" through `transact` and ignores the reply.
     */
    public static void loadAd(IAdView adView, int chapIndex, String bookId, boolean isSync) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "load_ad");
            bundle.putInt("chapter_index", chapIndex);
            bundle.putString("book_id", bookId);
            bundle.putBoolean("is_finebook", isSync);

            adView.transact(bundle, null);
        }
    }

    /**
     * Reports, for the given chapter, whether the chapter-end ad was shown.
     */
    public static void isChapterEndShown(IAdView adView, boolean isChapterEndShown, int chapterIndex) {
        if (adView != null) {

            Bundle bundle = new Bundle();
            bundle.putInt("chapter_index", chapterIndex);
            bundle.putBoolean("param_chap_end_isshown", isChapterEndShown);
            bundle.putBoolean("param_chap_end_isshown", isChapterEndShown);

            bundle.putString("transact_command", "chap_end_isshown");
            adView.transact(bundle, null);
        }
    }

    /**
     * If a second, clickable ad view is present, this view is resized to fill its parent, leaving
     * a bottom margin equal to that view's current height. For example, a 150 px clickable view
     * leaves the bottom 150 px uncovered; before layout, getHeight is 0, so the margin is 0. Both
     * casts to View throw ClassCastException for an IAdView that is not a View.
     */
    public static void loadChapterStartAd(IAdView adView, String bookId, String bookName, String chapterName,
            IAdView isClickableAd) {
        if (adView == null) {
            return;
        }
        if (isClickableAd != null && isClickableAd.isClickableAd()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.bottomMargin = ((View) isClickableAd).getHeight();
            ((View) adView).setLayoutParams(layoutParams);
        }

        // These extras carry no "transact_command". The load is started through `loadAd`, not
        // `transact`.
        Bundle bundle = new Bundle();
        bundle.putString("book_id", bookId);
        bundle.putString("book_name", bookName);
        bundle.putString("chapter_name", chapterName);

        adView.setExtras(bundle);
        adView.loadAd();
    }

    /**
     * Body is identical to loadChapterStartAd: the same resize rule, extras and `loadAd` call.
     */
    public static void loadChapterUnlockAd(IAdView adView, String bookId, String bookName, String chapterName,
            IAdView isClickableAd) {
        if (adView == null) {
            return;
        }
        if (isClickableAd != null && isClickableAd.isClickableAd()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.bottomMargin = ((View) isClickableAd).getHeight();
            ((View) adView).setLayoutParams(layoutParams);
        }

        Bundle bundle = new Bundle();
        bundle.putString("book_id", bookId);
        bundle.putString("book_name", bookName);
        bundle.putString("chapter_name", chapterName);

        adView.setExtras(bundle);
        adView.loadAd();
    }

    /**
     * Click report that carries the page position along with the action.
     */
    public static void clickAd(IAdView adView, String action, int chapterIndex, int pageIndex) {
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("param_action", action);
            b.putString("transact_command", "click_ad");
            b.putInt("chapter_index", chapterIndex);
            b.putInt("page_index", pageIndex);
            adView.transact(b, null);
        }
    }

    /**
     * Click report with the action only and no chapter or page index.
     */
    public static void clickAd(IAdView adView, String action) {
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("param_action", action);
            b.putString("transact_command", "click_ad");
            adView.transact(b, null);
        }
    }

    /**
     * Sends "close_ad" without the play-finish flag that tryToCloseChapterUnlockAD adds.
     */
    public static void tryToCloseChapterStartAD(IAdView adView) {
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("transact_command", "close_ad");
            adView.transact(b, null);
        }
    }

    /**
     * Adds whether the unlock video played to the end.
     */
    public static void tryToCloseChapterUnlockAD(IAdView adView, boolean isPlayFinish) {
        if (adView != null) {
            Bundle b = new Bundle();
            b.putString("transact_command", "close_ad");
            b.putBoolean("param_unlock_chap_play_finish", isPlayFinish);
            adView.transact(b, null);
        }
    }

    /**
     * Page-position load: extras with chapter, page, last-page and flip flags, then `loadAd`. No
     * command key and no "is_finebook" are sent.
     */
    public static void loadAd(IAdView adView, int chapIndex, int pageIndex, boolean isLastInChapter, boolean isDown, String pageBook, String chapName) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chapter_index", chapIndex);
            bundle.putInt("page_index", pageIndex);
            bundle.putBoolean("is_chapter_last_page", isLastInChapter);
            bundle.putBoolean("is_next_flip", isDown);
            bundle.putString("book_id", pageBook);
            bundle.putString("book_name", chapName);
            adView.setExtras(bundle);
            adView.loadAd();
        }
    }

    /**
     * Sends the flip direction together with both the new and the old chapter and page indexes.
     */
    public static void noticeAdPageChanged(IAdView adView, boolean isNextFlip, int newChapterIndex, int newPageIndex, int oldChapterIndex, int oldPageIndex) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "page_changed");
            bundle.putBoolean("is_next_flip", isNextFlip);
            bundle.putInt("new_chapter_index", newChapterIndex);
            bundle.putInt("new_page_index", newPageIndex);
            bundle.putInt("old_chapter_index", oldChapterIndex);
            bundle.putInt("old_page_index", oldPageIndex);
            adView.transact(bundle, null);
        }
    }

    /**
     * Same "page_changed" command, carrying only the force-show status and no positions.
     */
    public static void noticeAdPageChanged(IAdView adView, int forceShowStatus) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "page_changed");
            bundle.putInt("param_ad_force_show_status", forceShowStatus);
            adView.transact(bundle, null);
        }
    }

    public static void onRewardVideoBtnClick(IAdView adView) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "click_reward_video_btn");
            adView.transact(bundle, null);
        }
    }

    /**
     * The colorBg argument is sent under the "fontColor" key, together with the night flag.
     */
    public static void onThemeChangeAd(IAdView adView, int colorBg, boolean isNight) {
        if (adView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "on_theme_change");
            bundle.putInt("fontColor", colorBg);
            bundle.putBoolean("enableNight", isNight);
            adView.transact(bundle, null);
        }
    }
}
