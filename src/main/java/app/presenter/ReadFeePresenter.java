/*
 * Runs the paid-chapter page of the reader: it builds the HTML order page for a locked chapter,
 * fills that page's template placeholders, and carries out the link commands a reader taps on it.
 * Per-chapter order data sits in the static READ_ORDER_MAP, keyed by book id followed by a 1-based
 * chapter number. buildHtmlItem and fillHtmlTemplate read that map, while loadPreReadContent and
 * the auto-buy commands write to it and then ask the view to re-render through refreshFeeChapter.
 * Purchase, activity and reward requests run through HttpRequest listeners that post UI work to
 * the application handler and check isViewAttached again before touching the fragment. The class
 * also loads chapter fee data, queues downloads of later chapters, drives the related audio book
 * and sends click and exposure analytics.
 */
package app.presenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.FeeButton;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.Proxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.album.EventLogger;
import app.book.BaseBook;
import app.book.Ebk3ChapterPatch;
import app.book.SerializedEpubChapterPatch;
import app.book2.BookReadLoader;
import bookinfo.PageUpdateInfo;
import app.book2.RelatedBookLoader;
import app.book2.TingBookInfo;
import app.bookshelf.AudioSyncManager;
import app.download2.PackDownloader;
import app.ebook.ChapterDownloadEvent;
import app.ebook.ChapterDownloadManager;
import app.ebook.ReadOrderManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.plugin2.PluginLauncher;
import account.login.LoginLauncher;
import app.pay.AutoBuyConfig;
import reader.ReaderState;
import download.serialized.SerializedEpubUtil;
import task.Observable2;
import task.Observer;

/**
 * 阅读页付费章节订购逻辑
 */
public class ReadFeePresenter extends FragmentPresenter<BookBrowserFragment> {
	/**
	 * The first two values are placeholders in the order templates. fillHtmlTemplate replaces
	 * CHAPTER_ORDER_ACTION with the first fee button's mType, then "@@", then its URL. It replaces
	 * AD_BUTTON_HREF the same way with the ad button's data.
	 */
	public static final String CHAPTER_ORDER_ACTION = "chapter_order";
	public static final String AD_BUTTON_HREF = "ad_button_href";
	/**
	 * A placeholder for the second fee button's link, filled with mType, then "@@", then its URL
	 * when the template is filled.
	 */
	public static final String BATCH_ORDER_ACTION = "batch_order";
	/**
	 * The href on the "load failed" link in the preview area. FEE_PREVIEW_LOAD_ERROR is a marker
	 * value for mPreReadValue that buildHtmlItem checks with a reference comparison.
	 */
	public static final String FEE_RELOAD_ACTION = "fee_reload";
	public static final String FEE_PREVIEW_LOAD_ERROR = "fee_preview_load_error";
	public static final String API_COMMAND_PREFIX = "api_command";
	public static final String API_POP_PREFIX = "api_pop";
	public static final String HALF_H5_PREFIX = "half_h5";
	public static final String FULL_H5_PREFIX = "full_h5";
	public static final String VIDEO_AD_PREFIX = "video_ad";
	/**
	 * Each value is both a template placeholder and a command. When the auto-buy switch is off,
	 * fillHtmlTemplate swaps ON for OFF. Tapping ON turns the switch off, and tapping OFF turns it
	 * on.
	 */
	public static final String AUTO_BUY_CHECK_ON = "auto_buy_check_on";
	public static final String AUTO_BUY_CHECK_OFF = "auto_buy_check_off";

	public static final String CHAP_FOOTER_VIDEO_URL = "chap_footer_video://";
	public static final String PAGE_VIDEO_URL = "page_video://";

	/**
	 * Chapter list, loaded on first use by buildHtmlItem and then reused; it is never reloaded
	 * here. buildHtmlItem uses its 0-based index directly.
	 */
	public ArrayList<ChapterItem> chapters;

	/**
	 * Template caches. Each one is read from the cover directory the first time it is needed and
	 * reused while it stays non-empty.
	 */
	public String order711Html;
	public String orderHorizontalHtml;
	public String orderVerticalHtml;
	public String orderContentHtml;
	/**
	 * Static, so it is shared by every presenter instance. The key is the book id string plus the
	 * chapter number, so book "123" and chapter 5 give "1235".
	 */
	public static HashMap<String, ReadOrder> READ_ORDER_MAP = new HashMap<String, ReadOrder>();
	/**
	 * Picks the button branch in fillHtmlTemplate: LAYOUT_FULL_BUY, LAYOUT_PACK, or any other
	 * value, which hides the bottom buttons.
	 */
	public int bottomButtonType;
	public static final int STATE_NONE = -1;
	public static final int STATE_ERROR = -2;
	public static final int LAYOUT_PACK = 20;
	public static final int LAYOUT_FULL_BUY = 10;
	/**
	 * Values of the server's activityInfo.typeId. They choose the dialog built in
	 * showActivityDialog and the response handling in requestReceiveReward.
	 */
	public static final int ACTIVITY_TYPE_DISCOUNT = 65;
	public static final int ACTIVITY_TYPE_RECHARGE = 68;
	/**
	 * Delay in milliseconds used before relayout after a reward video, and in both reward
	 * follow-ups.
	 */
	public static final long DELAY_MS = 1000L;
	/**
	 * Set to true one DELAY_MS after a discount reward command runs. This class never sets it back
	 * to false.
	 */
	public static boolean JS_COMMAND_DONE = false;
	/**
	 * Index of the last chapter whose button exposure was reported, so repeated builds of the same
	 * chapter report it only once.
	 */
	public int currentFeeIndex = -1;

	public AdProxy adProxy;

	/**
	 * Fee data from the last successful load. Once it is set, loadFeeInfo shows it again without
	 * another request.
	 */
	public PageUpdateInfo chapterData;

	/**
	 * The loader and its listener are created once and reused for every later load.
	 */
	public BookReadLoader chapterLoader;
	public BookReadLoader.ChapterListener loaderCallback;

	/**
	 * Set by selectPayType when a payment channel is checked. The discount dialog's OK button
	 * sends its reward request to rechargeUrl, and rechargeName is logged with the click.
	 */
	public String rechargeUrl = "";
	public String rechargeName = "";

	/**
	 * When true, buildHtmlItem lays out preview text above the order buttons; when false, it shows
	 * only the chapter title.
	 */
	public boolean useFeePreview = true;

	public ReadFeePresenter(BookBrowserFragment view) {
		super(view);
	}

	/**
	 * Reuses chapterData when present. Otherwise it loads the current chapter for the book, and
	 * the listener caches a successful result before showing it. A failed load calls showFeeInfo
	 * with null, which jumps the view to chapter 0.
	 */
	public void loadFeeInfo() {
		if (chapterData == null) {
			if (chapterLoader == null) {
				loaderCallback = new BookReadLoader.ChapterListener() {

					@Override
					public void onSuccess(PageUpdateInfo data) {
						chapterData = data;
						showFeeInfo(chapterData);
					}

					@Override
					public void onLoadFail() {
						showFeeInfo(null);
					}
				};
				chapterLoader = new BookReadLoader(loaderCallback);
			}
			chapterLoader.loadChapter(getBookKey(), getChapterIdString());
		} else {
			showFeeInfo(chapterData);
		}
	}

	public String getBookKey() {
		return getView().getBookId2();
	}

	public String getBookName() {
		BaseBook bookRead = getView().curBook;
		if (bookRead == null || bookRead.getBookItem() == null) {
			return "";
		}
		return bookRead.getBookItem().mName;
	}

	/**
	 * Returns the current 0-based chapter index plus one, so index 4 gives 5. It returns -1 when
	 * there is no view or no open book.
	 */
	public int getChapterIndex() {
		if (getView() == null || getView().curBook == null) {
			return -1;
		}
		return getView().curBook.getCurChapIndex() + 1;
	}

	public String getChapterIdString() {
		return String.valueOf(getView().getChapterId());
	}

	/**
	 * Starts a download of the chapters that follow the current one, unless a matching download is
	 * already queued. Books of type 24 go through the chapter-pack path of ChapterDownloadManager;
	 * all other books go through PackDownloader.
	 */
	public void downloadRemainingChapters() {
		BookItem bookItem = getView().curBook.getBookItem();
		int bookId = bookItem.mBookID;
		boolean pending;
		//分包
		if (bookItem.mType == 24) {
			// Type-24 books count as pending if either of the two pack task tags for this book id
			// is still queued in ReadOrderManager.
			pending = ReadOrderManager.getInstance().hasTask(SerializedEpubUtil.chapPackTaskTag1(bookId + ""));
			if (!pending) {
				pending = ReadOrderManager.getInstance().hasTask(SerializedEpubUtil.chapPackTaskTag2(bookId + ""));
			}
		} else {
			pending = PackDownloader.getInstance().isPackPending(bookItem.mFile);
		}
		// A download that is already queued only shows a toast, so repeated taps do not add a
		// second download.
		if (pending) {
			APP.showToast(R.string.chap_download_ing);
			return;
		}
		// Only the two chapter-patch book types can report which chapters are still missing, so
		// any other book stops here.
		if (!(getView().curBook instanceof Ebk3ChapterPatch) && !(getView().curBook instanceof SerializedEpubChapterPatch)) {
			return;
		}

		// getPageIndex is used as the upper bound of the scan. The loop stops at the first chapter
		// whose catalog is missing (type 24) or that still needs caching. If it stops at index 5,
		// the download starts at 6; if no chapter matches, it starts at the bound plus one.
		int pageIndex = getView().curBook.getCurChapIndex();
		int pageCount = getView().curBook.getPageIndex();
		int startIndex = pageIndex;
		// 从当前章节向后查找第一个满足条件的章节
		for (; startIndex < pageCount; ++startIndex) {
			if (bookItem.mType == 24) {
				SerializedEpubChapterPatch patch = (SerializedEpubChapterPatch) getView().curBook;
				if (patch.isCatalogMissing(startIndex)) {
					break;
				}
			} else {
				Ebk3ChapterPatch ebk3ChapterPatch = (Ebk3ChapterPatch) getView().curBook;
				if (ebk3ChapterPatch.needsCache(startIndex)) {
					break;
				}
			}
		}
		startIndex += 1;
		//分包
		if (bookItem.mType == 24) {
			ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
			chapPackFeeInfo.bookId = bookId;
			chapPackFeeInfo.bookName = bookItem.mName;
			chapPackFeeInfo.startIndex = startIndex;
			String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);

			// Only a failure is handled: it hides the progress dialog and shows a toast. The
			// progress listener is left empty, so success shows nothing from here.
			ChapterDownloadManager.getInstance().downloadChapPack(1, url, chapPackFeeInfo, new Observer() {
				@Override
				public void onEvent(Observable2 observable, boolean success, Object data) {
					if (!success) {
						APP.hideProgressDialog();
						APP.showToast(APP.getString(R.string.pack_accept_fail));
					}
				}
			}, new ChapterDownloadEvent.DownloadProgressListener() {
				@Override
				public void onEventProgress(ChapterDownloadEvent.DownloadProgressInfo info, boolean done) {

				}
			});
		} else {
			// Passes the start position, the book file and the same page-index bound so that the
			// downloader covers the rest of the book.
			PackDownloader.getInstance().requestPackDownload(bookId,
					startIndex,
					bookItem.mFile,
					getView().curBook.getPageIndex());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the global reading flag when the presenter is torn down.
		ReaderState.isReading = false;
	}

	/**
	 * Buys one chapter with a GET request to url, with the common parameters added. The progress
	 * dialog can be cancelled, which cancels the request. msgType 0 is a request error and 5 is a
	 * response body; any other type is ignored.
	 */
	private void buyChapter(String url, final int index) {
		if (!isViewAttached()) {
			return;
		}
		final HttpRequest request = new HttpRequest();
		APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCallback() {
			@Override
			public void onCancel(Object msg) {
				request.cancel();
			}
		});
		request.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest httpRequest, int msgType, Object parm) {
				switch (msgType) {
					// 0: 请求出错
					case 0:
						APP.showToast(R.string.read_fee_bug_error);
						APP.hideProgressDialog();
						break;
					// 5: 返回数据
					case 5: {
						// A missing or non-String body only hides the dialog, with no message to
						// the user.
						if (parm == null || !(parm instanceof String)) {
							APP.hideProgressDialog();
							break;
						}
						try {
							final JSONObject all = new JSONObject((String) parm);
							final int code = all.optInt("code");
							final String msg = all.optString("msg");
							// A JSON code of 0 means the purchase succeeded. Any other code shows
							// the server's msg, if there is one, and closes the dialog.
							if (code == 0) {
								Handler handler = IreaderApplication.getInstance().getHandler();
								// The follow-up is posted to the application handler, and the view
								// is checked again there because it may have gone away while the
								// request ran.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (!isViewAttached()) {
											return;
										}
										// The key uses index unchanged, the same way
										// handleH5Command builds it. If that order had the
										// auto-buy switch on, auto-buy is turned on for the book
										// in memory, saved, and marked on the book item.
										String key = getView().getBookId2() + index;
										ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
										if (preReadOrder != null && preReadOrder.mFeePreInfo != null && preReadOrder.mFeePreInfo
												.mAutoBuySwitch) {
											AutoBuyConfig.getInstance().setAutoBuy(getView().getBookId3(), true);
											AutoBuyConfig.saveAutoBuy(getView().getBookId3(), true);
											((BookBrowserFragment) getView()).curBook.getBookItem()
												.mAutoOrder = 1;
										}

										// Downloads the bought chapter. The progress dialog stays
										// up until this callback runs; it then sends message 90073
										// with the index on success, or 90072 with the book id and
										// index on failure.
										ChapterDownloadManager.getInstance().downloadChapter(getView().getBookId3(), index, new Observer() {
											@Override
											public void onEvent(Observable2 observable, boolean success, Object data) {
												APP.hideProgressDialog();
												if (success) {
													APP.sendMessage(90073, index);
												} else {
													APP.sendMessage(90072, getView().getBookId3(), index);
												}
											}
										}, true);
									}
								});

							} else {
								if (!TextUtils.isEmpty(msg)) {
									APP.showToast(msg);
								}
								APP.hideProgressDialog();
							}
						} catch (Exception e) {
							// A body that is not valid JSON only closes the dialog.
							APP.hideProgressDialog();
						}
					}
					break;
				}
			}
		});
		request.doGet(URL.appendURLParam(url));
	}

	/**
	 * Fetches an activity offer from url and shows one of two dialogs, chosen by
	 * activityInfo.typeId. The progress dialog closes as soon as any response arrives. Parsing and
	 * view building run in a posted runnable whose empty catch swallows failures. A reply without
	 * body or activityInfo therefore shows nothing.
	 */
	private void showActivityDialog(final String url, final int index) {
		if (!isViewAttached()) {
			return;
		}
		final HttpRequest request = new HttpRequest();
		APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCallback() {
			@Override
			public void onCancel(Object msg) {
				request.cancel();
			}
		});
		request.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest httpRequest, int msgType, final Object parm) {
				switch (msgType) {
					case 0:
						APP.hideProgressDialog();
						break;
					case 5: {
						APP.hideProgressDialog();

						if (parm == null || !(parm instanceof String)) {
							break;
						}

						Handler handler = IreaderApplication.getInstance().getHandler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!isViewAttached()) {
									return;
								}
								try {
									final JSONObject all = new JSONObject((String) parm);
									final int code = all.optInt("code");
									final String msg = all.optString("msg");
									if (code == 0) {
										// apiUrl is the reward endpoint used by the recharge
										// dialog and by every payment channel. id is logged with
										// each event, and gifts fill the benefit rows.
										JSONObject body = all.optJSONObject("body");
										final String apiUrl = body.optString("apiUrl");
										JSONObject activityInfo = body.optJSONObject("activityInfo");
										final int typeId = activityInfo.optInt("typeId");
										final int id = activityInfo.optInt("id");
										final JSONArray gifts = activityInfo.optJSONArray("gifts");
										// ACTIVITY_TYPE_DISCOUNT shows the layout with up to three
										// gift rows and up to three payment channels.
										// ACTIVITY_TYPE_RECHARGE shows the single-coupon layout,
										// and any other type shows nothing.
										if (typeId == ACTIVITY_TYPE_DISCOUNT) {
											View discountLayout2View = View
												.inflate(getView().getActivity(), R.layout.fee_get_discount_layout2, null);
											final ZYDialog discountLayout2Dialog = ZYDialog.newDialog(getView()
												.getActivity())
												.setWindowFormat(-3).setGravity(Gravity.CENTER)
												.setContent(discountLayout2View).setCancelable(true).setRadius(APP
													.getResources().getDimensionPixelSize(R.dimen.common_dialog_rectange_radius))
												.setBackgroundResource(R.drawable.dialog_rectange_background).create();
											discountLayout2View.findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													discountLayout2Dialog.cancel();
												}
											});
											// subName and name replace the layout's default title
											// and text only when they are non-empty.
											String subName = activityInfo.optString("subName");
											if (!TextUtils.isEmpty(subName)) {
												TextView title = (TextView) discountLayout2View.findViewById(R.id.discount_title);
												title.setText(subName);
											}
											String name = activityInfo.optString("name");
											if (!TextUtils.isEmpty(name)) {
												TextView content = (TextView) discountLayout2View.findViewById(R.id.discount_content);
												content.setText(name);
											}
											// A logged-in user sends the reward request to
											// rechargeUrl, so the result depends on which channel
											// selectPayType last recorded. A user who is not
											// logged in is sent to the login screen instead.
											discountLayout2View.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener
												() {
												@Override
												public void onClick(View v) {
													if (Account.getInstance().hasToken() && Account.getInstance().isLogin()) {
														requestReceiveReward(rechargeUrl, discountLayout2Dialog, index, typeId);

														EventMapData data = new EventMapData();
														data.page_type = "reading";
														data.page_key = getView().getBookId2();
														data.page_name = getView().getBookName();
														data.cli_res_type = "receive";
														data.cli_res_id = String.valueOf(id);
														data.block_type = "window";
														data.block_name = "充值活动弹窗";
														ArrayMap<String, String> ext = new ArrayMap<>();
														ext.put("type", "inset_page");
														ext.put("recharge_type", rechargeName);
														data.ext = ext;
														Util.clickEvent(data);
													} else {
														LoginLauncher.openLoginActivity(getView().getActivity());
													}
												}
											});

											// The first gift row is part of the layout by default.
											// Rows two and three are made visible only when the
											// array has that many entries, and entries after the
											// third are ignored.
											if (gifts != null) {
												if (gifts.length() >= 1) {
													JSONObject activityGift = gifts.optJSONObject(0);
													TextView discountLeftText1 = (TextView) discountLayout2View.findViewById(R.id
														.discount_left_text1);
													TextView discountRightText1 = (TextView) discountLayout2View.findViewById(R.id
														.discount_right_text1);
													discountLeftText1.setText(activityGift.optString("giftDesc"));
													discountRightText1.setText(activityGift.optString("limitDesc"));
												}
												if (gifts.length() >= 2) {
													discountLayout2View.findViewById(R.id.discount_layout2).setVisibility(View.VISIBLE);
													JSONObject activityGift = gifts.optJSONObject(1);
													TextView discountLeftText2 = (TextView) discountLayout2View.findViewById(R.id
														.discount_left_text2);
													TextView discountRightText2 = (TextView) discountLayout2View.findViewById(R.id
														.discount_right_text2);
													discountLeftText2.setText(activityGift.optString("giftDesc"));
													discountRightText2.setText(activityGift.optString("limitDesc"));
												}
												if (gifts.length() >= 3) {
													discountLayout2View.findViewById(R.id.discount_layout3).setVisibility(View.VISIBLE);
													JSONObject activityGift = gifts.optJSONObject(2);
													TextView discountLeftText3 = (TextView) discountLayout2View.findViewById(R.id
														.discount_left_text3);
													TextView discountRightText3 = (TextView) discountLayout2View.findViewById(R.id
														.discount_right_text3);
													discountLeftText3.setText(activityGift.optString("giftDesc"));
													discountRightText3.setText(activityGift.optString("limitDesc"));
												}
											}
											//充值渠道模块   begin
											final JSONArray rechargeList = body.optJSONArray("rechargeList");
											// Each of up to three channels fills one row. Clicking
											// a row checks it with right2 and resets the other two
											// rows to right1, so only one channel looks selected
											// at a time.
											if (rechargeList != null) {//是否有多种充值方式
												TextView payTypeText1 = (TextView) discountLayout2View.findViewById(R.id
													.pay_type_text1);
												TextView payTypeText2 = (TextView) discountLayout2View.findViewById(R.id
													.pay_type_text2);
												TextView payTypeText3 = (TextView) discountLayout2View.findViewById(R.id
													.pay_type_text3);
												// right1 and right2 are the check-mark drawables.
												// Their bounds are set here because
												// setCompoundDrawables draws nothing without bounds.
												final Drawable right1 = getView().getResources().getDrawable(R.drawable.discount_check1);
												right1.setBounds(0, 0, right1.getIntrinsicWidth(), right1.getIntrinsicHeight());
												final Drawable right2 = getView().getResources().getDrawable(R.drawable.discount_check2);
												right2.setBounds(0, 0, right2.getIntrinsicWidth(), right2.getIntrinsicHeight());
												if (rechargeList.length() >= 1) {//是否有支付方式1
													final JSONObject payType0 = rechargeList.optJSONObject(0);
													// The first channel is preselected when the server
													// marks it as selected or when it is the only
													// channel, so rechargeUrl gets a value even without
													// a tap.
													if (payType0.optBoolean("selected") || rechargeList.length() == 1) {
														selectPayType(payTypeText1, right2, payType0, apiUrl);
													}
													discountLayout2View.findViewById(R.id.pay_type_layout1).setVisibility(View.VISIBLE);
													final String finalApiUrl = apiUrl;
													final TextView finalPayTypeText1 = payTypeText1;
													final TextView finalPayTypeText2 = payTypeText2;
													final TextView finalPayTypeText3 = payTypeText3;
													discountLayout2View.findViewById(R.id.pay_type_layout1).setOnClickListener(new
														OnClickListener() {
															@Override
															public void onClick(View v) {
																selectPayType(finalPayTypeText1, right2, payType0, finalApiUrl);
																finalPayTypeText2.setCompoundDrawables(right1, null, null, null);
																finalPayTypeText3.setCompoundDrawables(right1, null, null, null);
															}
														}
													);
													payTypeText1.setText(payType0.optString("show_name"));
												} else {
													// An empty channel list hides the whole channel
													// area.
													discountLayout2View.findViewById(R.id.pay_type_all_layout).setVisibility(View
														.GONE);
												}
												if (rechargeList.length() >= 2) {//是否有支付方式2
													final JSONObject payType1 = rechargeList.optJSONObject(1);
													if (payType1.optBoolean("selected")) {
														selectPayType(payTypeText2, right2, payType1, apiUrl);
													}
													discountLayout2View.findViewById(R.id.pay_type_layout2).setVisibility(View.VISIBLE);
													final String finalApiUrl = apiUrl;
													final TextView finalPayTypeText1 = payTypeText1;
													final TextView finalPayTypeText2 = payTypeText2;
													final TextView finalPayTypeText3 = payTypeText3;
													discountLayout2View.findViewById(R.id.pay_type_layout2).setOnClickListener(new
														OnClickListener() {
														@Override
														public void onClick(View v) {
															selectPayType(finalPayTypeText2, right2, payType1, finalApiUrl);
															finalPayTypeText1.setCompoundDrawables(right1, null, null, null);
															finalPayTypeText3.setCompoundDrawables(right1, null, null, null);
														}
													});
													payTypeText2.setText(payType1.optString("show_name"));
												} else {
													// With fewer than two channels, this branch also
													// hides the whole channel area, although a single
													// channel has already been preselected above.
													discountLayout2View.findViewById(R.id.pay_type_all_layout).setVisibility(View
														.GONE);
												}
												if (rechargeList.length() >= 3) {//是否有支付方式3
													final JSONObject payType2 = rechargeList.optJSONObject(2);
													if (payType2.optBoolean("selected")) {
														selectPayType(payTypeText3, right2, payType2, apiUrl);
													}
													discountLayout2View.findViewById(R.id.pay_type_layout3).setVisibility(View.VISIBLE);
													final String finalApiUrl = apiUrl;
													final TextView finalPayTypeText1 = payTypeText1;
													final TextView finalPayTypeText2 = payTypeText2;
													final TextView finalPayTypeText3 = payTypeText3;
													discountLayout2View.findViewById(R.id.pay_type_layout3).setOnClickListener(new
														OnClickListener() {
														@Override
														public void onClick(View v) {
															selectPayType(finalPayTypeText3, right2, payType2, finalApiUrl);
															finalPayTypeText1.setCompoundDrawables(right1, null, null, null);
															finalPayTypeText2.setCompoundDrawables(right1, null, null, null);
														}
													});
													payTypeText3.setText(payType2.optString("show_name"));
												}
											}
											//充值渠道模块   end

											discountLayout2Dialog.show();
											// Logs that the discount dialog was shown, including
											// whether the user has already watched a reward video.
											EventMapData drawEntity = new EventMapData();
											drawEntity.page_type = "reading";
											drawEntity.page_key = getView().getBookId2();
											drawEntity.page_name = getView().getBookName();
											drawEntity.cli_res_type = "activity";
											drawEntity.cli_res_name = "充值活动";
											drawEntity.cli_res_id = String.valueOf(id);
											ArrayMap<String, String> ext = new ArrayMap<>();
											ext.put("type", "inset_page");
											ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
											drawEntity.ext = ext;
											Util.clickEvent(drawEntity);
										} else if (typeId == ACTIVITY_TYPE_RECHARGE) {
											// The recharge dialog uses apiUrl itself, with the
											// common parameters added, instead of a channel URL.
											// Its first gift fills both the name line and the
											// benefit row.
											View discountView = View.inflate(getView().getActivity(), R.layout
												.fee_get_discount_layout, null);
											final ZYDialog discountDialog = ZYDialog.newDialog(getView().getActivity())
												.setWindowFormat(-3).setGravity(Gravity.CENTER)
												.setContent(discountView).setCancelable(true).setRadius(APP.getResources()
													.getDimensionPixelSize(R.dimen.common_dialog_rectange_radius))
												.setBackgroundResource(R.drawable.dialog_rectange_background).create();
											discountView.findViewById(R.id.close_btn).setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													discountDialog.cancel();
												}
											});

											discountView.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													if (Account.getInstance().hasToken() && Account.getInstance().isLogin()) {
														requestReceiveReward(URL.appendURLParam(apiUrl), discountDialog, index, typeId);

														EventMapData data = new EventMapData();
														data.page_type = "reading";
														data.page_key = getView().getBookId2();
														data.page_name = getView().getBookName();
														data.cli_res_type = "receive";
														data.cli_res_id = String.valueOf(id);
														if (gifts != null && gifts.length() >= 1) {
															String giftName = gifts.optJSONObject(0).optString("giftDesc");
															if (!TextUtils.isEmpty(giftName)) {
																data.cli_res_name = giftName;
															}
														}
														data.block_type = "window";
														data.block_name = "优惠券弹窗";
														ArrayMap<String, String> ext = new ArrayMap<>();
														ext.put("type", "inset_page");
														data.ext = ext;
														Util.clickEvent(data);
													} else {
														LoginLauncher.openLoginActivity(getView().getActivity());
													}
												}
											});
											if (gifts != null && gifts.length() >= 1) {
												TextView discountLeftText = (TextView) discountView.findViewById(R.id
													.discount_left_text);
												TextView discountRightText = (TextView) discountView.findViewById(R.id
													.discount_right_text);
												TextView nameRight = (TextView) discountView.findViewById(R.id.name_right);
												String giftDesc = gifts.optJSONObject(0).optString("giftDesc");
												String limitDesc = gifts.optJSONObject(0).optString("limitDesc");
												nameRight.setText(giftDesc);
												discountLeftText.setText(giftDesc);
												discountRightText.setText(limitDesc);
											}

											discountDialog.show();
											EventMapData drawEntity = new EventMapData();
											drawEntity.page_type = "reading";
											drawEntity.page_key = getView().getBookId2();
											drawEntity.page_name = getView().getBookName();
											drawEntity.cli_res_type = "button";
											drawEntity.cli_res_id = String.valueOf(id);
											drawEntity.cli_res_name = "领券";
											ArrayMap<String, String> ext = new ArrayMap<>();
											ext.put("type", "inset_page");
											ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
											// Adds the button_type only when url matches one of
											// the chapter's first two fee buttons.
											FeeButton button = findFeeButtonByUrl(url, index);
											if (button != null) {
												ext.put("button_type", button.isLight ? "selected" : "unselected");
											}
											drawEntity.ext = ext;
											Util.clickEvent(drawEntity);
										}
									} else {
										if (!TextUtils.isEmpty(msg)) {
											APP.showToast(msg);
										}
									}
								} catch (Exception e) {
								}
							}
						});
					}
					break;
				}
			}
		});
		request.doGet(URL.appendURLParam(url));
	}


	/**
	 * index is 0-based, and the map key adds one, so index 4 of book "123" reads "1235". It
	 * returns null if the chapter list cannot be loaded or any step throws, for example when index
	 * is out of range.
	 */
	public JNIHtmlItem buildHtmlItem(String bookId, int index, boolean isFirst) {
		// Exposure is reported only on a first load, only when the chapter changes from the last
		// reported one, and only when the order has at least one fee button.
		String key = bookId + (index + 1);
		ReadOrder readOrder = READ_ORDER_MAP.get(key);
		//isFirst表示当前加载的章节是否为第一次加载
		if (isFirst && currentFeeIndex != index && readOrder != null && readOrder.mFeePreInfo != null && readOrder
			.mFeePreInfo.mFeeButtons != null && readOrder.mFeePreInfo.mFeeButtons.length > 0) {
			currentFeeIndex = index;
			reportOrderExposure(readOrder);
		}
		// Three read settings pick the template, the height available for preview text, and
		// contentHeight. contentHeight is the percentage of display height kept for the hint line.
		boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
		boolean isVScreen = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
		boolean is711Layout = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
		String htmlTemplate;
		float maxHeight;
		int contentHeight;
		boolean include711Html;
		// A vertical layout on a non-vertical screen, or a horizontal layout on a vertical screen
		// without two-page mode, uses the horizontal template. It has no hint reserve and half the
		// display width for text.
		if ((isVLayout && !isVScreen) || (!isVLayout && isVScreen && !is711Layout)) {
			if (TextUtils.isEmpty(orderHorizontalHtml)) {
				orderHorizontalHtml = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
			}
			htmlTemplate = orderHorizontalHtml;
			maxHeight = DeviceInfor.DisplayWidth() * 0.5f;
			contentHeight = 0;
			include711Html = false;
		} else if (isVScreen && is711Layout) {
			// A vertical screen in two-page mode uses the vertical template. It allows 40 percent
			// of display height in vertical layout, or 80 percent of display width otherwise, and
			// reserves 30 percent for the hint.
			if (TextUtils.isEmpty(orderVerticalHtml)) {
				orderVerticalHtml = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
			}
			htmlTemplate = orderVerticalHtml;
			maxHeight = isVLayout ? DeviceInfor.DisplayHeight() * 0.4f : DeviceInfor.DisplayWidth() * 0.8f;
			contentHeight = 30;
			include711Html = false;
		} else {
			// Every other combination uses the 711 template, which allows 45 percent of display
			// height and reserves 20 percent. Only this template gets the price, balance and
			// auto-buy fill in fillHtmlTemplate.
			if (TextUtils.isEmpty(order711Html)) {
				order711Html = Util.readString(PATH.getCoverDir() + "order_711.xhtml");
			}
			htmlTemplate = order711Html;
			maxHeight = DeviceInfor.DisplayHeight() * 0.45f;
			contentHeight = 20;
			include711Html = true;
		}
		if (TextUtils.isEmpty(orderContentHtml)) {
			orderContentHtml = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
		}
		// htmlData is first filled with a measuring document for extractHtmlContentAbove and then
		// overwritten with the final page bytes.
		JNIHtmlItem htmlItem = new JNIHtmlItem();
		htmlItem.htmlPath = "";
		String contentHtml;
		String chapName = "";
		try {
			if (chapters == null) {
				chapters = getView().curBook.getChapterItems(false);
			}
			if (chapters == null) {
				return null;
			}
			ChapterItem item = chapters.get(index);
			if (!TextUtils.isEmpty(item.mName)) {
				chapName = item.mName;
			}
			if (useFeePreview) {
				String contentData = "";
				// Three preview states are handled: the load-error marker shows a retry link, real
				// text is trimmed to fit the space, and no text yet shows a processing hint.
				if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
					if (readOrder.mPreReadValue == FEE_PREVIEW_LOAD_ERROR) {
						contentData = "<p class=\"error_hint\" style=\"width:100%;height:" + contentHeight + "%;" +
							"text-align:center;vertical-align: middle;\"><a href=\"" + FEE_RELOAD_ACTION +
							"\" style=\"color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString
							(R.string.idea_loading_fail) + "</a></p>";
						// The measuring document holds only the chapter name. Text that fits above
						// the hint becomes the heading; otherwise the chapter name is used. For
						// example, a 1920 display height, maxHeight 864 and contentHeight 20 leave
						// 864 - 384 = 480.
						htmlItem.htmlData = orderContentHtml.replace("chapatername", chapName).replaceAll("book_content", "")
							.getBytes("utf-8");
						String prevText = getView().layoutCore.extractHtmlContentAbove(htmlItem, maxHeight - DeviceInfor
							.DisplayHeight() * contentHeight / 100);
						if (prevText != null) {
							prevText = "<h1 class=\"text-title-1\">" + prevText + "</h1>";
							contentHtml = htmlTemplate.replace("book_content", prevText + contentData);
						} else {
							contentData = "<h1 class=\"text-title-1\">" + chapName + "</h1>" + contentData;
							contentHtml = htmlTemplate.replace("book_content", contentData);
						}
					} else {
						// Real preview text is measured against the full maxHeight with no hint
						// reserve. formatParagraphs then makes its first line the heading and ends
						// its last line with an ellipsis.
						String text = readOrder.mPreReadValue;
						htmlItem.htmlData = orderContentHtml.replace("chapatername", chapName).replace("book_content", text)
							.getBytes("utf-8");
						String prevText = getView().layoutCore.extractHtmlContentAbove(htmlItem, maxHeight);
						if (!TextUtils.isEmpty(prevText)) {
							contentData = formatParagraphs(prevText, true);
							contentHtml = htmlTemplate.replace("book_content", contentData);
						} else {
							contentData = "<h1 class=\"text-title-1\">" + chapName + "</h1>";
							contentHtml = htmlTemplate.replace("book_content", contentData);
						}
					}
				} else {
					// Shown while there is no preview text yet: the processing message sits in the
					// space kept for the hint.
					contentData = "<p class=\"error_hint\" style=\"width:100%;height:" + contentHeight + "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString
						(R.string.dealing_tip) + "</p>";
					htmlItem.htmlData = orderContentHtml.replace("chapatername", chapName).replaceAll("book_content", "")
						.getBytes("utf-8");
					String prevText = getView().layoutCore.extractHtmlContentAbove(htmlItem, maxHeight - DeviceInfor
						.DisplayHeight() * contentHeight / 100);
					if (prevText != null) {
						prevText = "<h1 class=\"text-title-1\">" + prevText + "</h1>";
						contentHtml = htmlTemplate.replace("book_content", prevText + contentData);
					} else {
						contentData = "<h1 class=\"text-title-1\">" + chapName + "</h1>" + contentData;
						contentHtml = htmlTemplate.replace("book_content", contentData);
					}
				}
				// Placeholders are filled after the content is inserted, so the text50color tokens
				// inside the inserted hint also get real colors.
				contentHtml = fillHtmlTemplate(contentHtml, readOrder, isVLayout, include711Html);
			} else {
				// Without a preview, placeholders are filled before the title is inserted, so the
				// chapter name is never scanned for placeholder tokens.
				StringBuffer chapterNameHtml = new StringBuffer();
				chapterNameHtml.append("<h1 class=\"text-title-1\">").append(chapName).append("</h1>");
				contentHtml = fillHtmlTemplate(htmlTemplate, readOrder, isVLayout, include711Html)
					.replace("book_content", chapterNameHtml.toString());
			}

			htmlItem.htmlData = contentHtml.getBytes("utf-8");
		} catch (Exception e) {
			// Logs the error, and the null return tells the caller no order page could be built.
			LOG.e(e);
			return null;
		}
		return htmlItem;
	}

	/**
	 * Turns newline-separated text into HTML paragraphs, skipping empty lines, and returns null
	 * for empty input. With first set, "T\nA.\nB." becomes a T heading, an "A." paragraph and a
	 * "B..." paragraph.
	 */
	private String formatParagraphs(String text, boolean first) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		String[] list = text.split("\n");
		StringBuffer content = new StringBuffer();
		for (int i = 0; i < list.length; i++) {
			String value = list[i];
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			// The heading is taken from the first non-empty line, so leading blank lines never
			// become the title.
			if (first && content.length() <= 0) {
				content.append("<h1 class=\"text-title-1\">");
				content.append(value);
				content.append("</h1>");
			} else {
				content.append("<p class=\"bodytext\">");
				// Only the last array element loses its final character to "...". A trailing
				// newline leaves an empty last element, which is skipped, so nothing gets the
				// ellipsis then.
				if (first && i == list.length - 1) {
					value = value.substring(0, value.length() - 1) + "...";
				}
				content.append(value);
				content.append("</p>");
			}
		}
		return content.toString();
	}

	/**
	 * Compares url with the URL-decoded mUrl of the chapter's first two fee buttons, so url must
	 * already be in decoded form. It returns null for a null url, when nothing matches, or if
	 * decoding throws.
	 */
	private FeeButton findFeeButtonByUrl(String url, int index) {
		if (url == null) {
			return null;
		}
		try {
			String key = getView().getBookId2() + index;
			ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
			if (preReadOrder != null && preReadOrder.mFeePreInfo != null && preReadOrder.mFeePreInfo.mFeeButtons != null) {
				if (preReadOrder.mFeePreInfo.mFeeButtons.length >= 1) {
					String array = URLDecoder.decode(preReadOrder.mFeePreInfo.mFeeButtons[0].mUrl, "utf-8");
					if (url.equals(array)) {
						return preReadOrder.mFeePreInfo.mFeeButtons[0];
					}
				}
				if (preReadOrder.mFeePreInfo.mFeeButtons.length >= 2) {
					String array = URLDecoder.decode(preReadOrder.mFeePreInfo.mFeeButtons[1].mUrl, "utf-8");
					if (url.equals(array)) {
						return preReadOrder.mFeePreInfo.mFeeButtons[1];
					}
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	private String fillHtmlTemplate(String contentHtml, ReadOrder readOrder, boolean isVLayout, boolean include711Html) {
		// The top button gets a coin price only for a logged-in user with a positive price. The
		// price is multiplied by 100 and cut to an int, so 1.5 becomes "150" plus the coin label.
		String top_button_title = "";
		if (Account.getInstance().isLogin() && readOrder != null && readOrder.chargingInfo != null && readOrder
			.chargingInfo.price > 0) {
			int iPrice = (int) (readOrder.chargingInfo.price * 100);
			top_button_title = iPrice + APP.getString(R.string.coins) + " ";
		}

		// The ad button is shown only when both its URL and its name are present. Its href becomes
		// type@@url, which handleH5Command dispatches later.
		if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAdInfo != null) {
			FeeButton adButton = readOrder.mFeePreInfo.mAdInfo;
			if (!TextUtils.isEmpty(adButton.mUrl) && !TextUtils.isEmpty(adButton.mName)) {
				contentHtml = contentHtml.replaceAll("ad_button_is_show", "block");
				contentHtml = contentHtml.replaceAll("ad_button_text", readOrder.mFeePreInfo.mAdInfo.mName);
				contentHtml = contentHtml.replaceAll(AD_BUTTON_HREF, readOrder.mFeePreInfo.mAdInfo.mType + "@@" + readOrder
					.mFeePreInfo.mAdInfo.mUrl);
				if (readOrder.mFeePreInfo.mAdInfo.isLight) {
					contentHtml = contentHtml.replaceAll("ad_class_button_style", "ad_light_style");
					contentHtml = contentHtml.replaceAll("ad_a_color_button", "#FFE8554D");
				} else {
					contentHtml = contentHtml.replaceAll("ad_class_button_style", "ad_normal_style");
					contentHtml = contentHtml.replaceAll("ad_a_color_button", "text80color");
				}
			} else {
				contentHtml = contentHtml.replaceAll("ad_button_is_show", "none");
			}
		} else {
			contentHtml = contentHtml.replaceAll("ad_button_is_show", "none");
		}

		// Colors come from the current page renderer. Integer.toHexString of an ARGB int keeps the
		// alpha, so 0xFF112233 becomes "#ff112233".
		StringBuilder builder = new StringBuilder();
		int bgColor = getView().pageRenderer.getRenderConfig().getBgColor();
		int fontColor = getView().pageRenderer.getRenderConfig().getFontColor();
		builder.append("#").append(Integer.toHexString(bgColor));
		String color = Integer.toHexString(fontColor);
		contentHtml = contentHtml.replaceAll("filepath", PATH.getCoverDir());
		contentHtml = contentHtml.replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued));
		// The text30, text50 and text80 tokens get the font color with alpha 4C, 7F and CC. Their
		// names differ from text_color, so the order of these replacements does not matter.
		contentHtml = contentHtml.replaceAll("text30color", "#" + Util.colorChangeAlpha(color, "4C"));
		contentHtml = contentHtml.replaceAll("text50color", "#" + Util.colorChangeAlpha(color, "7F"));
		contentHtml = contentHtml.replaceAll("text80color", "#" + Util.colorChangeAlpha(color, "CC"));
		contentHtml = contentHtml.replaceAll("text_color", "#" + color);
		contentHtml = contentHtml.replaceAll("bg_color", builder.toString());
		// The vertical layout swaps in the vertical button background and discount image and uses
		// a wider bottom container.
		if (isVLayout) {
			contentHtml = contentHtml.replaceAll("order_btn_bg", "order_btn_bg_v.png");
			contentHtml = contentHtml.replaceAll("discount.png", "discount_v.png");
			contentHtml = contentHtml.replaceAll("bottom_bottom_container_width", "90%");
		} else {
			contentHtml = contentHtml.replaceAll("order_btn_bg", "order_btn_bg.png");
			contentHtml = contentHtml.replaceAll("bottom_bottom_container_width", "85%");
		}
		// Full-book purchase shows only the top button, with the price prefix if there is one, in
		// the light style. It hides the more-chapters and price areas and uses a wider margin.
		if (bottomButtonType == LAYOUT_FULL_BUY) {
			contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "block");
			if (TextUtils.isEmpty(top_button_title)) {
				top_button_title = APP.getString(R.string.book_pre_read_full_buy);
			} else {
				top_button_title += APP.getString(R.string.book_pre_read_full_buy);
			}
			contentHtml = contentHtml.replaceAll("top_button_title", top_button_title);
			contentHtml = contentHtml.replaceAll("top_button_class", "light_button_style");
			contentHtml = contentHtml.replace("tbtc", builder.toString());
			contentHtml = contentHtml.replaceAll("more_chap_is_show", "none");
			contentHtml = contentHtml.replaceAll("left_right_margin", "28");
			contentHtml = contentHtml.replaceAll("pre_price_is_show", "none");
		} else if (bottomButtonType == LAYOUT_PACK) {
			// Pack purchase in the 711 template takes the price, the balance and up to two buttons
			// from mFeePreInfo. Without fee buttons it hides the buttons and the price.
			if (include711Html) {
				if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null) {
					if (readOrder.mFeePreInfo.mPrice != null) {
						contentHtml = contentHtml.replaceAll("fee_pre_price", readOrder.mFeePreInfo.mPrice);
					}
					if (readOrder.mFeePreInfo.mAmount != null) {
						contentHtml = contentHtml.replaceAll("fee_pre_balance", readOrder.mFeePreInfo.mAmount);
					}
					// The template starts in the checked auto-buy state, with the ON command. When
					// the switch is off, both the image and the command are swapped, so the next
					// tap turns it back on.
					if (!readOrder.mFeePreInfo.mAutoBuySwitch) {
						contentHtml = contentHtml.replaceAll("read_fee_auto_buy2.png", "read_fee_auto_buy1.png");
						contentHtml = contentHtml.replaceAll(AUTO_BUY_CHECK_ON, AUTO_BUY_CHECK_OFF);
					}
					contentHtml = contentHtml.replaceAll("pre_price_is_show", "block");
					// The first fee button fills the top button: its style, text color, title and
					// link. tbtc uses a literal replace, with the page background as the text
					// color for light buttons.
					if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
						contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "block");
						if (readOrder.mFeePreInfo.mFeeButtons[0].isLight) {
							contentHtml = contentHtml.replaceAll("top_button_class", "light_button_style");
							contentHtml = contentHtml.replace("tbtc", builder.toString());
						} else {
							contentHtml = contentHtml.replaceAll("top_button_class", "normal_button_style");
							contentHtml = contentHtml.replace("tbtc", "#" + color);
						}
						contentHtml = contentHtml.replaceAll("top_button_title", readOrder.mFeePreInfo.mFeeButtons[0].mName);
						contentHtml = contentHtml.replaceAll(CHAPTER_ORDER_ACTION, readOrder.mFeePreInfo.mFeeButtons[0].mType +
							"@@" + readOrder.mFeePreInfo.mFeeButtons[0].mUrl);// 整章订购
					} else {
						contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "none");
					}
					// The second button fills the bottom "more" button. discountIsShow is replaced
					// before discountText so that the shorter token does not break the longer one.
					if (readOrder.mFeePreInfo.mFeeButtons.length >= 2) {
						if (readOrder.mFeePreInfo.mFeeButtons[1].isLight) {
							contentHtml = contentHtml.replaceAll("bottom_button_class", "light_button_style");
							contentHtml = contentHtml.replace("bbtc", builder.toString());
						} else {
							contentHtml = contentHtml.replaceAll("bottom_button_class", "normal_button_style");
							contentHtml = contentHtml.replace("bbtc", "#" + color);
						}
						contentHtml = contentHtml.replaceAll("more_chap_is_show", "block");
						contentHtml = contentHtml.replaceAll("fee_page_download_more", readOrder.mFeePreInfo.mFeeButtons[1].mName);
						contentHtml = contentHtml.replaceAll(BATCH_ORDER_ACTION, readOrder.mFeePreInfo.mFeeButtons[1].mType +
							"@@" + readOrder.mFeePreInfo.mFeeButtons[1].mUrl);
						// The discount badge appears only when the second button has a description
						// and a name of at most four characters. Its width is then 5em instead of
						// 100em.
						if (!TextUtils.isEmpty(readOrder.mFeePreInfo.mFeeButtons[1].mDesc) && readOrder.mFeePreInfo
							.mFeeButtons[1].mName != null && readOrder.mFeePreInfo.mFeeButtons[1].mName.length() <= 4) {
							contentHtml = contentHtml.replaceAll("discountIsShow", "block");
							contentHtml = contentHtml.replaceAll("discountText", readOrder.mFeePreInfo.mFeeButtons[1].mDesc);
							contentHtml = contentHtml.replaceAll("bottom2width", "5em");
						} else {
							contentHtml = contentHtml.replaceAll("discountIsShow", "none");
							contentHtml = contentHtml.replaceAll("bottom2width", "100em");
						}
					} else {
						contentHtml = contentHtml.replaceAll("more_chap_is_show", "none");
					}
				} else {
					contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "none");
					contentHtml = contentHtml.replaceAll("pre_price_is_show", "none");
				}
				contentHtml = contentHtml.replaceAll("left_right_margin", "3");
			} else {
				// Outside the 711 template, pack purchase shows two buttons with generic texts and
				// no server button data.
				contentHtml = contentHtml.replaceAll("pre_price_is_show", "none");
				contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "block");
				contentHtml = contentHtml.replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
				if (TextUtils.isEmpty(top_button_title)) {
					top_button_title = APP.getString(R.string.book_pre_read_download_chapter);
				} else {
					top_button_title += APP.getString(R.string.book_pre_read_buy_chapter);
				}
				contentHtml = contentHtml.replaceAll("top_button_title", top_button_title);
				contentHtml = contentHtml.replaceAll("more_chap_is_show", "block");
				contentHtml = contentHtml.replaceAll("left_right_margin", "3");
			}

		} else {
			contentHtml = contentHtml.replaceAll("bottom_button_container_is_show", "none");
			contentHtml = contentHtml.replaceAll("left_right_margin", "3");
			contentHtml = contentHtml.replaceAll("pre_price_is_show", "none");
		}

		// The discount line applies only outside the 711 template. discountTextIsShow must be
		// replaced before discountText, or the shorter token would be replaced inside the longer
		// one.
		if (!include711Html) {
			if (readOrder != null && readOrder.chargingInfo != null && !TextUtils.isEmpty(readOrder.chargingInfo
				.discountInfo)) {
				contentHtml = contentHtml.replaceAll("discountTextIsShow", "block");
				contentHtml = contentHtml.replaceAll("discountText", readOrder.chargingInfo.discountInfo);
			} else {
				contentHtml = contentHtml.replaceAll("discountTextIsShow", "none");
			}
		}
		return contentHtml;
	}

	/**
	 * Fetches the preview text for the chapter in readOrder and stores it for buildHtmlItem. It
	 * does nothing without a preview URL.
	 */
	public void loadPreReadContent(final String bookId, final ReadOrder readOrder) {
		if (readOrder == null || readOrder.downloadInfo == null || TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
			return;
		}
		final String url = readOrder.downloadInfo.chapterPreReadUrl;
		HttpRequest request = new HttpRequest();
		request.setListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(AbstractHttpRequest httpRequest, int msgType, Object obj) {
				switch (msgType) {
					case 0:
						// On a request error or an unusable body, message 90072 is sent with the
						// book id and chapter id. Integer.parseInt throws if bookId is not
						// numeric.
						APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
						break;
					case 5:
						if (obj == null || !(obj instanceof String) || READ_ORDER_MAP == null) {
							APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
							break;
						}
						// Formatted with first set to false, so every line becomes a body
						// paragraph with no heading and no ellipsis. buildHtmlItem later picks the
						// heading and trims the text.
						readOrder.mPreReadValue = formatParagraphs((String) obj, false);

						// The key is the book id plus downloadInfo.chapterId. After storing, the
						// view re-renders that chapter, which then shows the text.
						String key = bookId + readOrder.downloadInfo.chapterId;
						READ_ORDER_MAP.remove(key);
						READ_ORDER_MAP.put(key, readOrder);
						BookBrowserFragment fragment = getView();
						if (fragment != null) {
							fragment.refreshFeeChapter(readOrder.downloadInfo.chapterId);
						}
						break;
				}
			}
		});
		request.doGet(url);
	}

	/**
	 * Checks the detail part first. A detail with status 1 posts its content as a detail update.
	 * Otherwise the main status must be 1 to post the main content, and any other result, like
	 * null data, jumps the view to chapter 0.
	 */
	public void showFeeInfo(PageUpdateInfo chapterData) {
		if (getView() == null) {
			return;
		}

		if (chapterData == null) {
			getView().gotoChapter(0);
			return;
		}

		if (chapterData.detail != null && chapterData.detail.status == 1) {
			getView().postPageUpdate(true, chapterData.detail.content, chapterData.detail.link);
			return;
		}

		if (chapterData.status != 1) {
			getView().gotoChapter(0);
			return;
		}

		getView().postPageUpdate(false, chapterData.content, chapterData.link);
	}

	/**
	 * Always sends the "bk" event with book, chapter, source and tg. For books with mBookSrc 2 it
	 * also logs a bookshelf click that carries a limited-free flag.
	 */
	public void trackBookClick(BookItem item, int index, String tg) {
		String bid = String.valueOf(item.mBookID);
		String cid = String.valueOf(index);
		String src = String.valueOf(item.mBookSrc);
		String bookName = item.mName;
		ArrayMap<String, String> param = new ArrayMap<String, String>();
		param.put("bid", bid);
		param.put("cid", cid);
		param.put("src", src);
		param.put("bookname", bookName);
		param.put("tg", tg);
		BEvent.event("bk", param);
		if (item.mBookSrc == 2) {
			EventMapData data = new EventMapData();
			data.page_type = "bookshelf";
			data.page_name = "书架页";
			data.cli_res_type = "bk";
			data.cli_res_id = bid;
			data.cli_res_name = bookName;
			ArrayMap<String, String> data_ext = new ArrayMap<>();
			data_ext.put("book_type", "1");
			data_ext.put("activity_type", AudioSyncManager.getInstance().isLimitedFree(bid)?"限免":"");
			data.ext = data_ext;
			Util.clickEvent(data);
		}
	}

	/**
	 * index is 0-based, so the key and the refreshed chapter use index + 1; index 4 gives key
	 * bookId+"5" and refreshes chapter 5.
	 */
	public void refreshChapter(String bookId, int index) {
		if (READ_ORDER_MAP == null) {
			return;
		}
		String key = bookId + (index + 1);
		ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
		// Clearing the cached preview and re-rendering puts the processing hint back while the
		// text is fetched again.
		if (preReadOrder != null && !TextUtils.isEmpty(preReadOrder.mPreReadValue)) {
			preReadOrder.mPreReadValue = null;
			getView().refreshFeeChapter(index + 1);
		}
		// A paid chapter, with a non-zero feeUnit, gets its preview fetched again. Any other
		// chapter moves the reader to index instead.
		if (preReadOrder != null && preReadOrder.downloadInfo != null && preReadOrder.downloadInfo.feeUnit != 0) {
			loadPreReadContent(bookId, preReadOrder);
		} else {
			getView().setChapterIndex(index);
		}

	}

	/**
	 * 处理订购页中的链接命令
	 */
	public boolean handleH5Command(String cmd, final int index) {
		// Returns true when cmd was handled. index is used unchanged in map keys. A command that
		// matches no prefix, or an api_command with no URL, returns false.
		if (!isViewAttached()) {
			return false;
		}
		// The toggles change only the in-memory switch, and the chapter is re-rendered so that
		// fillHtmlTemplate shows the new state. Nothing is saved until a purchase with the switch
		// on.
		if (cmd.equals(AUTO_BUY_CHECK_ON)) {
			String key = this.getView().getBookId2() + index;
			ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
			if (preReadOrder != null && preReadOrder.mFeePreInfo != null) {
				preReadOrder.mFeePreInfo.mAutoBuySwitch = false;
				getView().refreshFeeChapter(index);
			}
			return true;
		} else if (cmd.equals(AUTO_BUY_CHECK_OFF)) {
			String key = this.getView().getBookId2() + index;
			ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
			if (preReadOrder != null && preReadOrder.mFeePreInfo != null) {
				preReadOrder.mFeePreInfo.mAutoBuySwitch = true;
				getView().refreshFeeChapter(index);
			}
			return true;
		}else if (cmd.startsWith(API_COMMAND_PREFIX)) {
			// Splitting on "@@" keeps the URL in element 1. Any text after a second "@@" is
			// dropped.
			String array[] = cmd.split("@@");
			// A logged-in user buys the chapter and gets a click event if order data exists. A
			// user who is not logged in is sent to login, and the command still counts as handled.
			if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
				if (Account.getInstance().hasToken() && Account.getInstance().isLogin()) {
					buyChapter(array[1], index);
					String key = this.getView().getBookId2() + index;
					ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
					if (preReadOrder != null && preReadOrder.mFeePreInfo != null) {
						EventMapData data = new EventMapData();
						data.page_type = "reading";
						data.page_key = this.getView().getBookId2();
						data.page_name = this.getView().getBookName();
						data.cli_res_type = "button";
						data.cli_res_name = "单章";
						ArrayMap<String, String> data_ext = new ArrayMap<>();
						data_ext.put("is_buy", preReadOrder.mFeePreInfo.mAutoBuySwitch?"1":"2");
						data_ext.put("type", "inset_page");
						data_ext.put("buy_type", "buy");
						data_ext.put("see_video", APP.mIsSeeVideo?"1":"2");
						FeeButton button = findFeeButtonByUrl(array[1], index);
						if (button != null) {
							data_ext.put("button_type", button.isLight?"selected":"unselected");
						}
						data.ext = data_ext;
						Util.clickEvent(data);
					}
				} else {
					LoginLauncher.openLoginActivity(this.getView().getActivity());
				}
				return true;
			}
		} else if (cmd.startsWith(API_POP_PREFIX)) {
			// Opens the activity dialog for logged-in users. It returns true even when the URL is
			// missing.
			String array[] = cmd.split("@@");
			if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
				if (Account.getInstance().hasToken() && Account.getInstance().isLogin()) {
					showActivityDialog(array[1], index);
				} else {
					LoginLauncher.openLoginActivity(this.getView().getActivity());
				}
			}
			return true;
		} else if (cmd.startsWith(HALF_H5_PREFIX)) {
			String array[] = cmd.split("@@");
			if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
				if (Account.getInstance().hasToken() && Account.getInstance().isLogin()) {
					// Opens the half-screen purchase page. It adds nextChapterAutoBuy as 1 or 0
					// from the switch when order data exists, so the page knows the auto-buy
					// choice.
					Intent intent = new Intent(this.getView().getActivity(), ActivityFee.class);
					String feeUrl = array[1];
					String key = this.getView().getBookId2() + index;
					ReadOrder preReadOrder = READ_ORDER_MAP.get(key);
					if (preReadOrder != null && preReadOrder.mFeePreInfo != null) {
						feeUrl = feeUrl + "&nextChapterAutoBuy=" + (preReadOrder.mFeePreInfo.mAutoBuySwitch ? 1 : 0);
					}
					intent.putExtra("feeUrl", feeUrl);
					intent.putExtra("start_from", 1);
					// Started for a result with request code 4096, and it slides in from the
					// bottom.
					this.getView().startActivityForResult(intent, 4096);
					Util.overridePendingTransition(this.getView().getActivity(), R.anim.slide_in_bottom_500, 0);
					if (preReadOrder != null && preReadOrder.mFeePreInfo != null) {
						FeeButton button = findFeeButtonByUrl(array[1], index);
						// The analytics type is chosen by matching the button's display name
						// exactly against two fixed labels. Any other name logs nothing.
						if (button != null && "批量购买".equals(button.mName)) {
							EventMapData data = new EventMapData();
							data.page_type = "reading";
							data.page_key = this.getView().getBookId2();
							data.page_name = this.getView().getBookName();
							data.cli_res_type = "button";
							data.cli_res_name = "批量购买";
							ArrayMap<String, String> data_ext = new ArrayMap<>();
							data_ext.put("type", "inset_page");
							data_ext.put("see_video", APP.mIsSeeVideo?"1":"2");
							data_ext.put("button_type", button.isLight?"selected":"unselected");
							data.ext = data_ext;
							Util.clickEvent(data);
						}
						if(button != null && "充值购买本章".equals(button.mName)) {
							EventMapData data = new EventMapData();
							data.page_type = "reading";
							data.page_key = this.getView().getBookId2();
							data.page_name = this.getView().getBookName();
							data.cli_res_type = "button";
							data.cli_res_name = "单章";
							ArrayMap<String, String> data_ext = new ArrayMap<>();
							data_ext.put("is_buy", preReadOrder.mFeePreInfo.mAutoBuySwitch ? "1" : "2");
							data_ext.put("type", "inset_page");
							data_ext.put("buy_type", "recharge");
							data_ext.put("see_video", APP.mIsSeeVideo?"1":"2");
							data_ext.put("button_type", button.isLight?"selected":"unselected");
							data.ext = data_ext;
							Util.clickEvent(data);
						}
					}
				} else {
					LoginLauncher.openLoginActivity(this.getView().getActivity());
				}
			}
			return true;

		} else if (cmd.startsWith(FULL_H5_PREFIX)) {
			String array[] = cmd.split("@@");
			if (array.length > 1 && !TextUtils.isEmpty(array[1])) {
				// Opens the URL in the full-page plugin. An inset-page click is logged only when
				// the URL equals the decoded URL of the ad button and the button has a name.
				PluginLauncher.openUrl(true, getView().getActivity(), array[1],
					null, -1,true);
				try {
					String key1 = this.getView().getBookId2() + index;
					ReadOrder preReadOrder1 = READ_ORDER_MAP.get(key1);
					if (preReadOrder1 != null && preReadOrder1.mFeePreInfo != null && preReadOrder1.mFeePreInfo
						.mAdInfo != null) {
						String sourceName = preReadOrder1.mFeePreInfo.mAdInfo.mName;

						if (!TextUtils.isEmpty(sourceName) && array[1].equals(URLDecoder.decode(preReadOrder1.mFeePreInfo
							.mAdInfo.mUrl, "utf-8"))) {
							EventMapData data = new EventMapData();
							data.page_type = "reading";
							data.page_key = this.getView().getBookId2();
							data.page_name = this.getView().getBookName();
							data.cli_res_type = "inset_page";
							data.cli_res_name = sourceName;
							ArrayMap<String, String> data_ext = new ArrayMap<>();
							data_ext.put("type", "inset_page");
							data.ext = data_ext;
							Util.clickEvent(data);
						}
					}
				} catch (Throwable e) {
					LOG.E("log", e.getMessage());
				}
			}
			return true;
		} else if (cmd.startsWith(VIDEO_AD_PREFIX)) {//激励视频
			// Asks the ad module for a reward video, passing the book and the 1-based chapter. If
			// no proxy is available, nothing happens and the command still counts as handled.
			Proxy proxy = (AdProxy) ProxyFactory.createProxy(AdProxy.class);
			if (proxy != null) {
				Bundle params = new Bundle();
				params.putInt("reward_video_action", 100);
				params.putString("reward_video_position", "video_book");
				params.putString("reward_video_book_id", getBookKey());
				params.putString("reward_video_book_name", getBookName());
				params.putString("reward_video_chapter_index", String.valueOf(getChapterIndex()));
				proxy.transact(params, new Callback() {
					@Override
					public void onReply(Bundle result, Object... objects) {
						if (isViewAttached()) {
							BookBrowserFragment fragment = getView();
							if (fragment.curBook != null) {
								// After the reply, the video is marked as watched and the current
								// chapter is set again. The page is laid out again after DELAY_MS
								// if the view is still attached.
								APP.mIsSeeVideo = true;
								fragment.setChapterIndex(fragment.curBook.getCurChapIndex());
								IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (isViewAttached()) {
											try {
												getView().relayoutPage();
											} catch (Exception e) {
											}
										}
									}
								}, DELAY_MS);
							}
						}
					}
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks the tapped row and records its channel. An apiUrl A and key "k" give A, plus the
	 * common parameters, plus "&rechargeKey=k".
	 */
	private void selectPayType(TextView v, Drawable right2, JSONObject payTypeData, String apiUrl) {
		v.setCompoundDrawables(right2, null, null, null);
		String rechargeKey = payTypeData.optString("recharge_key");
		rechargeUrl = URL.appendURLParam(apiUrl) + "&rechargeKey=" + rechargeKey;
		rechargeName = payTypeData.optString("show_name");
	}

	/**
	 * Sends the reward request to apiUrl as given and handles the reply according to type. A
	 * request error shows a toast and closes both the progress dialog and the offer dialog.
	 */
	private void requestReceiveReward(String apiUrl, final ZYDialog dialog, final int index, final int type) {
		if (!isViewAttached()) {
			return;
		}
		final HttpRequest request = new HttpRequest();
		APP.showProgressDialog(APP.getString(R.string.read_fee_receiving), new APP.ProgressCallback() {
			@Override
			public void onCancel(Object msg) {
				request.cancel();
			}
		});
		request.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest httpRequest, int msgType, Object parm) {
				switch (msgType) {
					case 0:
						APP.showToast(R.string.read_fee_receive_error);
						APP.hideProgressDialog();
						dialog.cancel();
						break;
					case 5: {
						if (parm == null || !(parm instanceof String)) {
							APP.hideProgressDialog();
							break;
						}
						try {
							final JSONObject all = new JSONObject((String) parm);
							// For the discount type the code field is not checked. The body's
							// command is run, the dialog closes, and JS_COMMAND_DONE is set after
							// DELAY_MS.
							if (type == ACTIVITY_TYPE_DISCOUNT) {
								Handler handler = IreaderApplication.getInstance().getHandler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (!isViewAttached()) {
											return;
										}
										JSONObject body = all.optJSONObject("body");
										if (body != null) {
											String command = body.optString("command");
											JavascriptAction action = new JavascriptAction();
											action.do_command(command);
											dialog.cancel();
											Handler handler = IreaderApplication.getInstance().getHandler();
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													JS_COMMAND_DONE = true;
												}
											}, DELAY_MS);
										}
										APP.hideProgressDialog();
									}
								});
							} else if (type == ACTIVITY_TYPE_RECHARGE) {
								// For the recharge type, code 0 waits DELAY_MS, then shows msg,
								// closes the dialog and downloads the chapter, sending 90073 or
								// 90072 as buyChapter does. Any other code only shows msg and
								// closes the dialog.
								final int code = all.optInt("code");
								final String msg = all.optString("msg");
								if (code == 0) {
									Handler handler = IreaderApplication.getInstance().getHandler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!isViewAttached()) {
												return;
											}
											APP.hideProgressDialog();
											if (!TextUtils.isEmpty(msg)) {
												APP.showToast(msg);
											}
											dialog.cancel();
											ChapterDownloadManager.getInstance().downloadChapter(getView().getBookId3(), index, new Observer() {
												@Override
												public void onEvent(Observable2 observable, boolean success, Object data) {
													APP.hideProgressDialog();
													if (success) {
														APP.sendMessage(90073, index);
													} else {
														APP.sendMessage(90072, getView().getBookId3(), index);
													}
												}
											}, true);
										}
									}, DELAY_MS);
								} else {
									Handler handler = IreaderApplication.getInstance().getHandler();
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (!isViewAttached()) {
												return;
											}
											APP.hideProgressDialog();
											if (!TextUtils.isEmpty(msg)) {
												APP.showToast(msg);
											}
											dialog.cancel();
										}
									});
								}
							}
						} catch (Exception e) {
							APP.hideProgressDialog();
						}
					}
					break;
				}
			}
		});
		request.doGet(apiUrl);
	}

	/**
	 * Sends one exposure event for each of the first two fee buttons that has a name. It sends a
	 * separate activity exposure when the ad button has a name.
	 */
	private void reportOrderExposure(ReadOrder readOrder) {
		if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null) {
			if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
				FeeButton feeButton = readOrder.mFeePreInfo.mFeeButtons[0];
				if (feeButton != null && !TextUtils.isEmpty(feeButton.mName)) {
					String name = feeButton.mName;
					String type = feeButton.mType;
					reportButtonExposure(name, feeButton.isLight, type);
				}
			}
			if (readOrder.mFeePreInfo.mFeeButtons.length >= 2) {
				FeeButton feeButton = readOrder.mFeePreInfo.mFeeButtons[1];
				if (feeButton != null && !TextUtils.isEmpty(feeButton.mName)) {
					String name = feeButton.mName;
					String type = feeButton.mType;
					reportButtonExposure(name, feeButton.isLight, type);
				}
			}
			FeeButton feeButton = readOrder.mFeePreInfo.mAdInfo;
			if (feeButton != null && !TextUtils.isEmpty(feeButton.mName)) {
				EventMapData data = new EventMapData();
				data.page_type = "reading";
				data.page_name = this.getView().getBookName();
				data.page_key = this.getView().getBookId2();
				data.cli_res_type = "expose";
				ArrayList<ExposeBlock> exposeBlocks = new ArrayList<>();
				ExposeBlock block = new ExposeBlock();
				block.id = "";
				block.name = "充值活动";
				block.type = "activity";
				block.pos = "";
				exposeBlocks.add(block);
				data.blocks = exposeBlocks;
				ArrayMap<String, String> data_ext = new ArrayMap<>();
				data_ext.put("type", "inset_page");
				data.ext = data_ext;
				Util.showEvent(data);
			}
		}
	}

	/**
	 * Builds a single-block exposure event for one button, marked selected or unselected by its
	 * light flag.
	 */
	private void reportButtonExposure(String name, boolean light, String type) {
		EventMapData data = new EventMapData();
		data.page_type = "reading";
		data.page_name = this.getView().getBookName();
		data.page_key = this.getView().getBookId2();
		data.cli_res_type = "expose";
		ArrayList<ExposeBlock> exposeBlocks = new ArrayList<>();
		ExposeBlock block = new ExposeBlock();
		block.id = "";
		block.name = name;
		block.type = "button";
		block.pos = "";
		exposeBlocks.add(block);
		data.blocks = exposeBlocks;
		ArrayMap<String, String> data_ext = new ArrayMap<>();
		data_ext.put("type", "inset_page");
		data_ext.put("button_type", light?"selected":"unselected");
		data.ext = data_ext;
		Util.showEvent(data);
	}

	/**
	 * 加载关联的听书信息
	 */
	public void playChapter(final String bookID, final boolean playNow) {
		// Loads the audio book linked to bookID. It shows the audio section only if the view is
		// still attached and has a handler, and failures are ignored.
		RelatedBookLoader.getInstance().loadRelated(bookID, new RelatedBookLoader.RelatedListener() {
			@Override
			public void onSuccess(final TingBookInfo tingBook) {
				if (isViewAttached() && getView().getHandler() != null) {
					getView().showAudioClub(tingBook, playNow);
				}
			}

			@Override
			public void onFail() {
			}
		});

	}

	/**
	 * bookInfo.bookId must be numeric, because Integer.parseInt throws otherwise. The chapter list
	 * is requested with cache-then-network mode.
	 */
	public void loadPlaylist(final TingBookInfo bookInfo, final boolean playNow) {
		final int bookId = Integer.parseInt(bookInfo.bookId);
		PluginRely.OnChapterLoadListener loadListener = new PluginRely.OnChapterLoadListener() {
			@Override
			public void onError(Exception e) {
				PluginRely.showToast("加载失败，请稍后再试");
			}

			@Override
			public void onFinish(int loadType, int loadedBookId, String loadedBookName, List chapterList) {
				// An empty or missing list, or a detached view, does nothing.
				if (isViewAttached() && chapterList != null && !chapterList.isEmpty()) {
					Object chapter = chapterList.get(0);
					// With playNow set, it plays the first chapter and then installs the whole
					// list as the playlist.
					if (playNow && chapter instanceof ChapterBean) {
						ChapterBean c = (ChapterBean)chapter;
						PluginRely.play(c.mBookId, c.mBookName, c.mChapterId, c.mChapterName, c.mType);
						PluginRely.setPlaylist(chapterList, bookInfo.bookName);
					} else {
						// Without playNow, it replaces the playlist only when the player's current
						// task is this same book, so another book's queue is left alone.
						Bundle curTasker = PluginRely.getCurPlayTaskerClub();
						if (curTasker != null && curTasker.getInt("mBookId") == bookId) {
							PluginRely.setPlaylist(chapterList, bookInfo.bookName);
						}
					}
				}
			}
		};
		EventLogger.loadChapterList(26, bookId, -1, 0, loadListener,
			HttpRequest.CacheMode.CACHE_THEN_NET.getValue());
	}

	/**
	 * Logs one exposure block for the audio-book entry on the reading page.
	 */
	public void reportListenBookExpose(String page_key, String page_name, String block_id) {
		EventMapData data = new EventMapData();
		data.page_type = "reading";
		data.page_key = page_key;
		data.page_name = page_name;
		data.cli_res_type = "expose";
		ArrayList<ExposeBlock> exposeBlocks = new ArrayList<>();
		ExposeBlock block = new ExposeBlock();
		block.id = block_id;
		block.name = "听书";
		block.type = "listen_book";
		block.pos = "";
		exposeBlocks.add(block);
		data.blocks = exposeBlocks;
		Util.showEvent(data);
	}

	/**
	 * Logs a click on the audio-book block. The clicked resource id is used as the block id too.
	 */
	public void reportListenBookClick(String page_key, String page_name, String cli_res_id, String cli_res_name, String cli_res_type) {
		EventMapData data = new EventMapData();
		data.page_type = "reading";
		data.page_key = page_key;
		data.page_name = page_name;
		data.cli_res_type = cli_res_type;
		data.cli_res_id = cli_res_id;
		data.cli_res_name = cli_res_name;
		data.block_type = "earclub";
		data.block_id = cli_res_id;
		data.block_name = "听书";
		Util.clickEvent(data);
	}
}
