/*
 * Builds and shows the bookshelf's modal dialogs: naming a new folder, confirming the removal of
 * folders or books, the notebook-open failure notice, the free-mode exit prompt and the free-mode
 * recommendation popup. The text-entry and delete dialogs run on the calling activity's
 * AlertDialogController. For each one, a footer listener is registered on it before the dialog is
 * shown. That listener drops button code 1 and hands the caller the entered text or the checkbox
 * state. The removal flow looks up each selected book in the database to decide whether to skip
 * the dialog, ask for a reason, or ask for a plain confirmation, and several dialogs send exposure
 * and click analytics events. The two free-mode dialogs build a ZYDialog instead, dismiss it
 * before invoking the caller's click listener, and return it.
 */
package app.bookshelf2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.SelectedTextView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.store.TmpBookPrefs;
import app.util2.BitmapUtil;
import app.util2.StringUtil;
import app.freemode.FreeEventTracker;
import book.BookInfo;
import ui.fragment.dialog.DialogQueue;

public class DialogHelper {

	/**
	 * 新建文件夹
	 */
	public static void showAddFolderDialog(final Activity activity, String title, final IDefaultFooterListener listener) {
		
		// Only ActivityBase supplies an AlertDialogController, so any other activity gets no
		// dialog and the listener is never called.
		if (!(activity instanceof ActivityBase)) {
			return ;
		}
		
		AlertDialogController alertDialogController = ((ActivityBase) activity).getAlertDialogController();
		// The same EditText is both the dialog content and the source of the folder name read in
		// the footer listener.
		final EditText editText = EditDialogHelper.getView(activity, APP.getString(R.string.add_new_folder_name_hint_text), 10);//最多10个字
		alertDialogController.setListenerResult(new IDefaultFooterListener() {
			
			@Override
			public void onEvent(int which, Object object) {
				// The keyboard is hidden for every button code, before any early return below.
				UiUtil.hideVirtualKeyboard(activity, editText);
				
				// Code 1 ends here without reaching the caller's listener.
				if (which == 1) {
					return;
				}
				
				String output = null;
				// For code 11 the trimmed text is required: an empty or whitespace-only name shows
				// a toast and returns, so the caller only sees 11 with a non-empty name. Any other
				// code is passed on with a null output.
				if (which == 11) {
                    String str = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(str)) {
                        APP.showToast(APP.getString(R.string.bksh_folder_name_cant_null));
                        return;
                    }
                    output = str;
				}
				
				if (listener != null) {
                    listener.onEvent(which,output);
                }
				
				
			}
		});
		alertDialogController.showDialog(activity, editText, title);
		// Setting the selection and requesting the keyboard are posted to the current handler, so
		// they run after showDialog has returned rather than inside this call.
		APP.getCurrHandler().post(new Runnable() {
			public void run() {
				editText.setSelection(0);
				UiUtil.requestVirtualKeyboard(activity, editText);
			}
		});
		
	}

	/**
	 * 删除文件夹，书籍等的对话框
	 * @param title 标题
	 * @param desription 描述
	 * @param cancel 取消按钮
	 * @param positive 确认按钮
	 * @param listener 回调
	 */
	public static void showDeleteConfirmDialog(Context context, String title, String desription, 
			String cancel, String positive, final IDefaultFooterListener listener) {
		// Same guard as for the folder dialog: contexts that are not ActivityBase return silently.
		if (!(context instanceof ActivityBase)) {
			return;
		}
		ActivityBase activityBase = (ActivityBase)context;
		AlertDialogController alertDialogController = activityBase.getAlertDialogController();
		LayoutInflater inflater = LayoutInflater.from(context);
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.alert_delete_base, null);
		Util.applyAlertDialogCenterMargin(view);
		// With an empty description, the layout's own text for this view is left in place.
		if (!TextUtils.isEmpty(desription))
			((TextView) view.findViewById(R.id.delete_source_show)).setText(desription);
		final CheckBox checkBox = view.findViewById(R.id.delete_source_checkbox);
		alertDialogController.setListenerResult(new IDefaultFooterListener() {
			public void onEvent(int which, Object object) {
				// The caller receives the checkbox state as a Boolean, and is never called for
				// code 1.
				if (which == 1)
					return;
				if (listener != null)
					listener.onEvent(which, checkBox.isChecked());
			}
		});
		alertDialogController.showDialog(context, view, title, cancel, positive, true);
	}
	
	/**
	 * 二次确认删除对话框
	 */
	public static void showConfirmDialog(Context context, String title, String description, final IDefaultFooterListener listener) {
		// Delegates to the delete dialog with the standard cancel and OK labels.
		showDeleteConfirmDialog(context, title, description,
				APP.getString(R.string.btn_cancel),
				APP.getString(R.string.btn_ok),
				listener);
	}
	
	/**
	 * 删除书籍对话框
	 */
	public static void showRemoveBooksDialog(Context context, final IDefaultFooterListener listener) {

		// Works on a snapshot of the bookshelf's selected books, keyed by book id.
		ConcurrentHashMap<Long, BookInfo> copyBooks = BookshelfManager.getInstance().copyBooks();
		
		// Starts true, so an empty selection, or one whose ids all lack a database row, counts as
		// all-recommended and gets the reason dialog with an empty id list.
		boolean allRecommend = true;
		StringBuilder bookIds = new StringBuilder();
		// 是否都是推荐书 如果推荐书是过期的推荐书，也走二次确认界面
		if (copyBooks != null && copyBooks.size() > 0) {
			Set<Map.Entry<Long, BookInfo>> bookId = copyBooks.entrySet();
			
			int index = 0;
			// The database adapter instance is locked for the whole loop, so the per-book queries
			// run as one block against other code synchronizing on it.
			synchronized (DBAdapter.getInstance()) {
				for(Map.Entry<Long, BookInfo> bookInfo : bookId) {
					Long id = bookInfo.getKey();
					BookItem item = DBAdapter.getInstance().queryBook(id);
					// Ids with no database row are skipped and left out of bookIds.
					if (item == null) {
						continue;
					}
					// Only source 2 books are tested against the recommendation window; a book
					// from any other source makes the whole selection not all-recommended.
					if (item.mBookSrc == 2) {
						long time = TmpBookPrefs.getInstance().getLong(FileDownloadManager.getRecommendSpKey(item.mType, item.mBookID), 0);
						// 推荐时间为0或未超过一天
						boolean reco = (time == 0 || (System.currentTimeMillis() - time) < 86400000L);
						// A stored time of 0, or an age under 86400000 ms (24 × 60 × 60 × 1000),
						// keeps the flag. For example, a book recommended 3 hours ago keeps it
						// true, while one recommended 2 days ago turns it false for the whole
						// selection.
						allRecommend &= reco;
					} else {
						 allRecommend = false;
					}
					// Builds a comma-joined id list such as "101,205" for the analytics events.
					bookIds.append(index == 0 ? "" : ",");
					bookIds.append(item.mBookID);
					index++;
				}
			}
		}
		
		//是否都是专题图书
		boolean allSpecialTypeBooks = BookshelfManager.getInstance().allSpecialTypeBooks();
		
		// When every book is a special-type book and at least one is not a fresh recommendation,
		// no dialog is shown and the listener gets confirm code 11 at once.
		if (!allRecommend && allSpecialTypeBooks) {//都是专题图书且并非全是推荐书，直接确认删除
			listener.onEvent(11, true);// 目前“删除书籍”不显示原文件复选框，直接传true
			return;
		}
		
		// 推荐书
		if (allRecommend) {
			// allRecommend both picks the title and switches on the reason block. The description
			// passed is empty.
			showRecommendDeleteDialog(context, allRecommend, APP.getString(R.string.remove_book_reson), "",
					APP.getString(R.string.btn_cancel),
					APP.getString(R.string.btn_ok), bookIds.toString(), listener);
		} else {
			showRecommendDeleteDialog(context, allRecommend, APP.getString(R.string.remove_book), "",
					APP.getString(R.string.btn_cancel),
					APP.getString(R.string.btn_ok), bookIds.toString(), listener);
		}
		
	}
	
	/**
	 * 删除书籍对话框，推荐书可选择删除原因
	 */
	public static void showRecommendDeleteDialog(Context context,  
            final boolean showReason,
            String title, String desription, 
			String cancel, String positive,
            final String bookIds,
			final IDefaultFooterListener listener) {
		// Contexts that are not ActivityBase return without showing a dialog.
		if (!(context instanceof ActivityBase)) {
			return;
		}
		ActivityBase activityBase = (ActivityBase) context;
		AlertDialogController alertDialogController = activityBase.getAlertDialogController();
		LayoutInflater inflater = LayoutInflater.from(context);
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.alert_delete_base, null);
		Util.applyAlertDialogCenterMargin(view);
		// The reason options exist only after the ViewStub is inflated here. The listener's
		// lookups of the three reason views depend on this whenever showReason is true.
		if (showReason) {
            ViewStub stubBox = view.findViewById(R.id.shelf_delete_reason_stub);
            stubBox.setLayoutResource(R.layout.shelf_delete_reason_layout);
            stubBox.inflate();
            // Exposure event for the reason dialog, tagged with the selected ids.
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "expose";
            data.cli_res_id = bookIds;
            data.block_type = "window";
            data.block_name = "推荐删除弹窗";
			ArrayMap<String, String> em = new ArrayMap<>();
			em.put("book_type", "1");
			data.ext = em;
            Util.showEvent(data);
            View delSourceBox = view.findViewById(R.id.delete_source_id);
            // With an empty description the delete-source row is hidden; otherwise it is placed
            // below the inflated reason block.
            if (StringUtil.isEmpty(desription)) {
                delSourceBox.setVisibility(View.GONE);
			} else {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) delSourceBox.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, R.id.shelf_delete_reason_layout);
            }
        }
		if (!TextUtils.isEmpty(desription))
			((TextView) view.findViewById(R.id.delete_source_show)).setText(desription);
        // Whatever the branch above did, the delete-source row ends up hidden here.
        view.findViewById(R.id.delete_source_id).setVisibility(View.GONE);
		final CheckBox checkBox = view.findViewById(R.id.delete_source_checkbox);
		// Pre-checked. With its row hidden, the value passed to the listener stays true unless
		// other code changes the box.
		checkBox.setChecked(true);

		alertDialogController.setListenerResult(new IDefaultFooterListener() {
			public void onEvent(int which, Object object) {
                // Code 1 returns before any click event is sent or the caller is called back.
                if (which == 1) {
                    return;
                }
                switch (which) {
                    // On confirm, with reasons shown, each selected option and the checkbox add a
                    // code to a comma-joined list. For example, the first and third options
                    // selected with the box checked give "1,3,4", and no option selected with the
                    // box checked gives "4".
                    case 11:
                        if (showReason) {
                            final View readed = (SelectedTextView) view.findViewById(R.id.recommend_reason_readed);
                            final View noInterest = (SelectedTextView) view.findViewById(R.id.recommend_reason_no_interest);
                            final View frecDecrease = (SelectedTextView) view.findViewById(R.id.recommend_reason_frec_decrease);
                            StringBuilder reason = new StringBuilder();
                            boolean hasReason = false;
                            if (readed.isSelected()) {
                                reason.append("1");
                                hasReason = true;
                            }
                            if (noInterest.isSelected()) {
                                reason.append(hasReason ? ",2" : "2");
                                hasReason = true;
                            }
                            if (frecDecrease.isSelected()) {
                                reason.append(hasReason ? ",3" : "3");
                                hasReason = true;
                            }
							// This entry is appended without setting hasReason, because nothing is
							// appended after it.
							if (checkBox.isChecked()) {
								reason.append(hasReason ? ",4" : "4");
							}
                            EventMapData data = new EventMapData();
                            data.page_type = "bookshelf";
                            data.page_name = "书架页";
                            data.cli_res_type = "delete";
                            data.cli_res_id = bookIds;
                            data.block_type = "window";
                            data.block_name = "推荐删除弹窗";
							ArrayMap<String, String> em = new ArrayMap<>();
							em.put("option", reason.toString());
							em.put("book_type", "1");
							data.ext = em;
                            Util.clickEvent(data);
                        }
                        break;

                    // Cancel sends a click event only when the reason block was shown.
                    case 12:
                        if (showReason) {
                            EventMapData data = new EventMapData();
                            data.page_type = "bookshelf";
                            data.page_name = "书架页";
                            data.cli_res_type = "cancel";
                            data.cli_res_id = bookIds;
                            data.block_type = "window";
                            data.block_name = "推荐删除弹窗";
							ArrayMap<String, String> em = new ArrayMap<>();
							em.put("book_type", "1");
							data.ext = em;
                            Util.clickEvent(data);
                        }
                        break;
                }
                // Every code other than 1, including codes the switch does not match, reaches the
                // caller with the checkbox state.
                if (listener != null) {
                    listener.onEvent(which, checkBox.isChecked());
				}
            }
		});
		alertDialogController.showDialog(context, view, title, cancel, positive, true);

	}
	
	public static void showNotebookOpenFailDialog(
			ActivityBase activity,
			final String page_type,
			final String page_id,
			final String page_name) {
		String title = APP.getString(R.string.title_notebook_open_fail);
		String desription = APP.getString(R.string.title_notebook_open_fail_detail);
		AlertDialogController alertDialogController = activity.getAlertDialogController();
		// Every footer callback records a "know" click with the given page fields. The caller
		// receives no callback.
		alertDialogController.setListenerResult(new IDefaultFooterListener() {
			public void onEvent(int which, Object object) {
				EventMapData data = new EventMapData();
				data.page_type = "reading";
				data.page_name = page_name;
				data.page_key = page_id;
				data.cli_res_type = "know";
				Util.clickEvent(data);
			}
		});
		alertDialogController.showDialog(activity, desription, title, R.array.open_notebook_error_i_know, true);
		// The exposure event is sent right after the dialog is shown, with a single window block.
		ExposeBlock dialog_event = new ExposeBlock();
		dialog_event.id = "";
		dialog_event.name = "书籍打开失败";
		dialog_event.type = "window";
		dialog_event.pos = "";
		List<ExposeBlock> blocks = new ArrayList<ExposeBlock>();
		blocks.add(dialog_event);
		EventMapData data = new EventMapData();
		data.page_type = "reading";
		data.page_name = page_name;
		data.page_key = page_id;
		data.cli_res_type = "expose";
		data.blocks = blocks;
		Util.showEvent(data);
	}

	/**
	 * 免费退出的提醒弹窗
	 * @param context Context
	 * @param clickListener View.OnClickListener
	 */
	public static ZYDialog showExitDialog(Context context, View.OnClickListener clickListener) {
		final View contentView = View.inflate(context, R.layout.bookshelf_exit_dialog,null);
		final TextView mTextView = contentView.findViewById(R.id.forever_free);
		final Button openBt = contentView.findViewById(R.id.open_free_bt);
		final Button exitBt = contentView.findViewById(R.id.exit_bt);
		final String exitDialogStr = APP.getString(R.string.exit_dialog_recommend_freeforever);
		// 高亮加粗部分文字
		SpannableString spanString = new SpannableString(exitDialogStr);
		// Characters 4 through 11 (the end index 12 is exclusive) get the red colour and bold
		// style. The string resource must therefore have at least 12 characters, or setSpan
		// throws.
		spanString.setSpan(new ForegroundColorSpan(0xFFE8554D), 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(spanString);

		ZYDialog.setTagOnZYClick(openBt);
		ZYDialog.setTagOnZYClick(exitBt);
		final ZYDialog exitDialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).
				setContent(contentView).create();
		openBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons dismiss the dialog before calling back.
				exitDialog.dismiss();
				// The open-click event is recorded only when a listener is supplied. The quit
				// event below, by contrast, is recorded on every click.
				if (clickListener != null) {
					FreeEventTracker.clickExitDialogOpen();
					clickListener.onClick(v);
				}
			}
		});
		exitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				FreeEventTracker.clickFreeQuit();
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		if (!exitDialog.isShowing()) {
			exitDialog.show();
		}
		// 曝光退出弹窗
		FreeEventTracker.exposeExitDialog();
		return exitDialog;
	}

	/**
	 * 免费推荐首页弹窗
	 * @param context Context
	 * @param bitmap Bitmap
	 * @param listener View.OnClickListener
	 */
	public static ZYDialog showFreeRecommendDialog(Context context, final Bitmap bitmap, View.OnClickListener listener) {
        // 挂起弹窗队列
		DialogQueue.getInstance().setSuspended(true);
		// The dialog queue was suspended on the line above, and it is resumed only by the dismiss
		// listener attached further down.
		final View contentView = View.inflate(context, R.layout.free_recommend_dialog,null);
		final ImageView closeView = contentView.findViewById(R.id.free_close);
		final ImageView bgView = contentView.findViewById(R.id.iv_background);
		// 本地读取背景图失败直接用drawable资源
		if (BitmapUtil.isBitmapInvalid(bitmap)) {
			bgView.setImageResource(R.drawable.free_recomend_bg);
		} else {
			bgView.setImageBitmap(bitmap);
		}
		// 计算背景图尺寸
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bgView.getLayoutParams();
		// The width is the screen width minus 90 dp, and the height keeps a 270.67 : 228.67 aspect
		// ratio. For example, on a 1080 px screen where 90 dp converts to 270 px, width = 810 and
		// height = 810 × 228.67 / 270.67 ≈ 684.
		int width = PluginRely.getDisplayWidth() - Util.dipToPixel2(90);
		int height = (int) ((float)width * 228.67f / 270.67f);
		layoutParams.width = width;
		layoutParams.height = height;
		bgView.setLayoutParams(layoutParams);
		final Button oneOpenBt = contentView.findViewById(R.id.one_bt_open);
		final Button forDetailBt = contentView.findViewById(R.id.for_detail);
		ZYDialog.setTagOnZYClick(closeView);
		ZYDialog.setTagOnZYClick(oneOpenBt);
		ZYDialog.setTagOnZYClick(forDetailBt);
		final ZYDialog freeDialog = ZYDialog.newDialog(context).setGravity(Gravity.CENTER).
				setContent(contentView).create();
		// Close only dismisses and forwards the click; the other two buttons also log tracker
		// events first.
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freeDialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		oneOpenBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freeDialog.dismiss();
				FreeEventTracker.clickFreeOpen();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		forDetailBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freeDialog.dismiss();
				FreeEventTracker.clickFreeMore();
				FreeEventTracker.exposeSwitchFreeLanding("window");
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		if (!freeDialog.isShowing()) {
			freeDialog.show();
		}
		// Any dismissal, from a button or otherwise, lifts the queue suspension set at the top of
		// this method.
		freeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogQueue.getInstance().setSuspended(false);
			}
		});
		FreeEventTracker.exposeFreeDialog();
		return freeDialog;
	}

}
