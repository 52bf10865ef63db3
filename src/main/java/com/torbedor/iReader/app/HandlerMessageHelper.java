/*
 * Handles the message codes an activity's Handler receives, offering each message to the wrapped
 * callback first. Activity, callback and controller are held weakly: if the callback is gone the
 * message counts as handled, and if the activity is gone it is dropped. Unless isWebPage is set, a
 * payment block handles install prompts, Alipay results and WX/QQ broadcasts. It posts follow-up
 * codes through APP and shows a result toast through the owning activity's handler. General codes
 * then drive toasts, progress and alert dialogs and float views, while mFeePurpose and
 * mIsFullOrder carry payment state between start codes, onActivityResult and result codes.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import opener.BookItemOpener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.pay.AlipayPayer;
import app.pay.AlipayServiceClient;
import app.core.SmsSender;
import bookshelf.ToastUtil2;
import app.util2.PackageUtil;
import app.util2.StorageUtils;
import app.util2.StringUtil;

/**
 * ActivityBase中Handler.Callback实现的辅助类
 */

public class HandlerMessageHelper<T> implements Handler.Callback {

	/**
	 * Weak references, so the helper does not keep the activity, callback or controller alive;
	 * each is read through get() when used.
	 */
	public WeakReference<T> mControler;
	/**
	 * When true, the payment switch in handleMessage is skipped and only the general codes run.
	 */
	public boolean isWebPage = false;
	public WeakReference<Activity> mActivity = null;
	public WeakReference<Handler.Callback> mCallback = null;
	/**
	 * Set by the payment start codes and onActivityResult, and passed with the 614/615 result
	 * messages.
	 */
	public int mFeePurpose;
	public int mIsFullOrder;
	/**
	 * Stays -1 until onActivityResult sees a pay_result extra; it is then 0, or 1 when the extra
	 * equals success ignoring case.
	 */
	public int mFeeResult = -1;
	/**
	 * Sends its messages back into handleMessage below, so codes posted here, such as 629 and 630
	 * from the receiver, go through the same dispatch.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			HandlerMessageHelper.this.handleMessage(msg);
		}
	};
	/**
	 * Codes understood by getPayResultJson: -9000 and -9001 map to string resources, and -8000
	 * maps to an empty message.
	 */
	public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
	public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
	public static final int PAY_RESULT_CODE_UNHANDLE = -8000;

	public HandlerMessageHelper(Activity activity, Handler.Callback callback, T controler) {
		mActivity = new WeakReference<>(activity);
		mCallback = new WeakReference<>(callback);
		mControler = new WeakReference<>(controler);
	}

	public static void installFromAssets(HandlerMessageHelper helper, String apkName) {
		helper.copyAndInstallApk(apkName);
	}

	public static String getPayResultDefaultJson() {
		return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
	}

	public WxBroadcastReceiver mWxBroadcastReceiver;

	/**
	 * Any other code keeps msg empty, so getPayResultJson(5) gives code 5 with msg "".
	 */
	public static String getPayResultJson(int code) {
		JSONObject obj = new JSONObject();
		String msg = "";
		switch (code) {
			case PAY_RESULT_CODE_USER_CANCEL: {
				msg = APP.getString(R.string.pay_result_fail_user_cancel);
				break;
			}
			case PAY_RESULT_CODE_NET_ERROR: {
				msg = APP.getString(R.string.pay_result_fail_net_error);
				break;
			}
			case PAY_RESULT_CODE_UNHANDLE: {
				msg = "";
				break;
			}
		}
		try {
			obj.put("code", code);
			obj.put("msg", msg);

		} catch (JSONException e) {
			LOG.e(e);
		}
		return obj.toString();
	}


	/**
	 * The dialog carries apkName as its payload and the listener reads the name back from obj,
	 * doing nothing if it is null. Event 11 copies the asset and starts the install. Any other
	 * event posts 615 for alipay.apk and 603 for other names.
	 */
	public void apkInstallConfirm(String msg, final String apkName) {

		APP.showDialog(msg, new IDefaultFooterListener() {

			@Override
			public void onEvent(int eventCode, Object obj) {
				if (obj == null) {
					return;
				}
				String apkName = (String) obj;
				switch (eventCode) {
					case 11:
						installFromAssets(HandlerMessageHelper.this, apkName);
						break;
					default:
						if (apkName.equals("alipay.apk")) {
							APP.sendEmptyMessage(615);
						} else {
							APP.sendEmptyMessage(603);
						}
						break;
				}

			}
		}, apkName);
	}

	/**
	 * Null when no activity was given or it has been garbage collected.
	 */
	public Activity getActivity() {
		if (mActivity == null || mActivity.get() == null) {
			return null;
		}
		return mActivity.get();
	}

	public Handler getHandler() {
		return mHandler;
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (mCallback != null && mCallback.get() != null) {
			if (mActivity == null || mActivity.get() == null)
				return true;
			// The callback gets first refusal; if it returns true, nothing below runs.
			if (mCallback != null && mCallback.get() != null
					&& mCallback.get().handleMessage(msg)) {
				return true;
			}
			// Dialogs are shown on the parent activity when there is one.
			Activity mainActivity = mActivity.get();
			if (mActivity.get().getParent() != null) {
				mainActivity = mActivity.get().getParent();
			}
			if (!isWebPage) {
				switch (msg.what) {
					case 612: {// 显示提示支付宝安装的dialog
						hideProgressDialog();
						// Without external storage, a toast replaces the install prompt and false
						// is returned.
						if(!StorageUtils.isExternalStorageAvailable()){
							APP.showToast(R.string.zhifubao_install_error_no_sdcard);
							return false;
						}
						apkInstallConfirm(APP
								.getString(R.string.zhifubao_install_tip),
								"alipay.apk");
						return true;
					}
					case 613: {
						// msg.obj is a semicolon-separated result, and success needs a ';' with
						// the first field containing 9000. For example, "9000;ok" posts 614, while
						// "9000" alone (no ';') or "4000;x" posts 615.
						String reslut = (String) msg.obj;
						String[] resultStrs = null;
						if (reslut == null
								|| reslut.indexOf(";") < 0
								|| (resultStrs = reslut.split(";")) == null
								|| resultStrs.length <= 0
								|| resultStrs[0].indexOf("9000") < 0) {
							APP.sendMessage(615, mFeePurpose, mIsFullOrder);
						} else {
							APP.sendMessage(614, mFeePurpose, mIsFullOrder);
						}
						return false;
					}
					case 611: {
						APP.hideProgressDialog();
						// Each start path (611, 617, 616) sets mFeePurpose to 2 and mIsFullOrder
						// to 0 before handing msg.obj to the payment client. Later 614/615
						// messages carry these values.
						mFeePurpose = 2;
						mIsFullOrder = 0;

						AlipayServiceClient.getInstance().bindGphone((String)msg.obj);
						return true;
					}
					case 617: {
						APP.hideProgressDialog();
						mFeePurpose = 2;
						mIsFullOrder = 0;

						AlipayPayer payer = new AlipayPayer();
						payer.pay2(APP.getCurrActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
						return true;
					}
					case 616: {
						APP.hideProgressDialog();
						mFeePurpose = 2;
						mIsFullOrder = 0;

						AlipayServiceClient.getInstance().bindAlixPay((String)msg.obj);
						return true;
					}
					// Success shows the success toast through the activity's handler and hides the
					// progress dialog by posting code 4.
					case 614: {
						sendPayResultMessage(true);
						hideProgressDialog();
						return true;
					}
					// Failure path reached from the 613 parse, the install dialog and
					// onActivityResult; it shows the failure toast.
					case 615: {
						String payResultJson = "";
						Object objK = msg.obj;
						if (objK == null) {
							payResultJson = getPayResultDefaultJson();
						} else {
							payResultJson = String.valueOf(objK);
						}
						sendPayResultMessage(false);
						hideProgressDialog();
						return true;
					}
					// 626 and 631 start listening for the WX/QQ result broadcasts. The 624/625 and
					// 629/630 codes posted by WxBroadcastReceiver unregister it before reporting.
					case 626: {
						APP.hideProgressDialog();
						registerWxReceiver();
						return true;
					}
					case 624: {
						unregisterWxReceiver();
						hideProgressDialog();
						sendPayResultMessage(true);
						return true;
					}
					case 625: {
						String payResultJson = "";
						Object objK = msg.obj;
						if (objK == null) {
							payResultJson = getPayResultDefaultJson();
						} else {
							payResultJson = String.valueOf(objK);
						}
						unregisterWxReceiver();
						hideProgressDialog();
						sendPayResultMessage(false);
						return true;
					}
					case 631: {
						APP.hideProgressDialog();
						registerWxReceiver();
						return true;
					}
					case 629: {
						unregisterWxReceiver();
						hideProgressDialog();
						sendPayResultMessage(true);
						return true;
					}
					case 630: {
						String payResultJson = "";
						Object objK = msg.obj;
						if (objK == null) {
							payResultJson = getPayResultDefaultJson();
						} else {
							payResultJson = String.valueOf(objK);
						}
						unregisterWxReceiver();
						hideProgressDialog();
						LOG.I("GlobalPay", "qq fail : " + payResultJson);
						sendPayResultMessage(false);
						return true;
					}
				}
			}
			// General codes, handled whether or not isWebPage is set.
			switch (msg.what) {
				case 2:
					ToastUtil2.showText((String)msg.obj);
					return true;
				// Opens the book described by the Bundle only when a current activity exists and
				// is not already the TXT reader. Otherwise it returns false and opens nothing.
				case 110: {
					if(getActivity() instanceof ActivityBase){
						((ActivityBase)getActivity()).hideProgressDialog();
					}
					if( APP.getCurrActivity()!=null && 
					!(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)){
						Activity_BookBrowser_TXT.isLastChapMark = true;
						BookItemOpener.openBook(msg.getData().getString("BookPathName"), msg
								.getData().getInt("BookId"), msg.getData()
								.getInt("ChapID"), msg.getData().getBoolean(
								"OnlineRead"), false, msg.getData().getBoolean(
								"FromWeb"));
						APP.clearBookStatus();
						return true;
					}
					return false;
				}
				case 20:
					ToastUtil2.showSpanned((Spanned)msg.obj);
					return true;
				// msg.obj is the text shown in the progress dialog.
				case 3:
					String wifi = (String) msg.obj;
					if (mActivity.get() instanceof ActivityBase) {
						((ActivityBase) mActivity.get())
								.showProgressDialog(wifi);
					}
					return true;
				case 4:
					if (mActivity.get() instanceof ActivityBase) {
						((ActivityBase) mActivity.get()).hideProgressDialog();
					}
					return true;
				case 9:
					ToastUtil2.showStringRes(((Integer) msg.obj).intValue());

					return true;
				case 5:
					if (mActivity.get() instanceof ActivityBase) {
						((ActivityBase) mActivity.get())
								.cancelProgressDialog();
					}
					return true;
				case 6:
					SmsSender.notifyFailure();
					return true;
				// Both pairs of codes expect msg.obj to be a file path; FILE.getNameNoPostfix of
				// it is prefixed to the fail or complete text.
				case 120:
				case 920023:
					APP.hideProgressDialog();
					APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
							+ mActivity.get().getResources().getString(R.string.download_fail));
					return true;
				case 123:
				case 920026:
					APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
							+ mActivity.get().getResources().getString(R.string.download_complete));
					return true;
				default:

					break;
			}
			// For the alert codes, msg.obj is a String array whose elements 1 and 0 are passed to
			// showDialog in that order. 3102 adds the btn_cancel button set and 3101 adds btn_ok.
			switch (msg.what) {
				case 3100:
					if (mActivity.get() instanceof ActivityBase) {
						String[] myMsgStrings = (String[]) msg.obj;
						AlertDialogController dialog = ((ActivityBase) mActivity
								.get()).getAlertDialogController();
						if (dialog != null)
							dialog.showDialog(mainActivity, myMsgStrings[1],
									myMsgStrings[0]);
					}
					return true;
				case 3102:
					if (mActivity.get() instanceof ActivityBase) {
						String[] myMsgStrings = (String[]) msg.obj;
						AlertDialogController dialog = ((ActivityBase) mActivity
								.get()).getAlertDialogController();
						if (dialog != null)
							dialog.showDialog(mainActivity,
									myMsgStrings[1], myMsgStrings[0],
									R.array.btn_cancel);
					}
					return true;
				case 3101:
					if (mActivity.get() instanceof ActivityBase) {
						String[] myMsgStrings = (String[]) msg.obj;
						AlertDialogController dialog = ((ActivityBase) mActivity
								.get()).getAlertDialogController();
						if (dialog != null)
							dialog.showDialog(mainActivity,
									myMsgStrings[1], myMsgStrings[0],
									R.array.btn_ok);
					}
					return true;
				case 3103:
					if (mActivity.get() instanceof ActivityBase) {
						// deny is true when arg2 is zero or negative: arg2 = 0 gives true and arg2
						// = 1 gives false. arg1 is passed through unchanged.
						boolean deny = msg.arg2 <= 0;
						String[] myMsgStrings = (String[]) msg.obj;
						AlertDialogController dialog = ((ActivityBase) mActivity
								.get()).getAlertDialogController();
						if (dialog != null)
							dialog.showDialog(mainActivity,
									myMsgStrings[1], myMsgStrings[0],
									msg.arg1, deny);
					}
					return true;
				// These codes act only when the controller is a BaseFragment. 920010 and 920013
				// ask GlobalDialogMgr to check by class simple name and fragment key; 920011 and
				// 920012 hide or show its float view. They break rather than return, so false
				// follows.
				case 920010:
					if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
						GlobalDialogMgr.getInstance().checkToShowFloat(((BaseFragment) mControler.get()),
								mControler.get().getClass().getSimpleName(),
								((BaseFragment) mControler.get()).getFragmentKey(), true);
					}
					break;
				case 920011:
					if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
						FloatViewGroup floatView = ((BaseFragment) mControler.get()).mFloatView;
						if (floatView != null) {
							floatView.setShown(false);
						}
					}
					break;
				case 920012:
					if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
						FloatViewGroup floatView = ((BaseFragment) mControler.get()).mFloatView;
						if (floatView != null) {
							floatView.setShown(true);
						}
					}
					break;
				case 920013:
					if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
						GlobalDialogMgr.getInstance().checkToShowDialog(
								mControler.get().getClass().getSimpleName(),
								((BaseFragment) mControler.get()).getFragmentKey());
					}
					break;
				default:

					break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Hides the dialog by posting code 4 through APP rather than calling the activity; code 4 in
	 * handleMessage is what hides an ActivityBase's dialog.
	 */
	public void hideProgressDialog() {
		APP.sendEmptyMessage(4);

	}

	/**
	 * Lifecycle hooks with no body; of these, only onDestroy does work.
	 */
	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	/**
	 * Drops pending dialog and progress messages so none fire after destruction, then unregisters
	 * the receiver.
	 */
	public void onDestroy() {
		mHandler.removeMessages(3102);
		mHandler.removeMessages(3101);
		mHandler.removeMessages(3100);
		mHandler.removeMessages(3103);
		mHandler.removeMessages(3);
		mHandler.removeMessages(4);
		unregisterWxReceiver();

	}
	/**
	 * Needs both data and its extras. When the action is empty or does not contain
	 * com.alipay.android.app.pay, only the pay_result extra is recorded and nothing is posted.
	 * Otherwise ACTION_PAY_SUCCESS posts 614 and any other such action posts 615.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Bundle myBudle = data.getExtras();
			if (myBudle != null) {
				String act = data.getAction();
				if (StringUtil.isEmpty(act)
						|| act.indexOf("com.alipay.android.app.pay") <= -1) {

					// 支付宝返回
					if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
						String temp = data.getExtras().getString("pay_result");
						mFeeResult = 0;
						mFeePurpose = 2;
						if (temp.equalsIgnoreCase("success")) {
							mFeeResult = 1;
						}

					}
					return;
				}
				if (act.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
					APP.sendMessage(614, mFeePurpose, mIsFullOrder);
				} else {
					APP.sendMessage(615, mFeePurpose, mIsFullOrder);
				}
			}
		}
	}

	/**
	 * Unregisters any earlier receiver before creating a new one, so repeated 626/631 messages do
	 * not stack receivers.
	 */
	public void registerWxReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
		intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
		intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
		intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
		unregisterWxReceiver();
		mWxBroadcastReceiver = new WxBroadcastReceiver();
		getActivity().registerReceiver(mWxBroadcastReceiver, intentFilter);
	}

	/**
	 * Exceptions are swallowed, which covers unregistering when nothing is registered, as in
	 * onDestroy without a prior register.
	 */
	public void unregisterWxReceiver() {
		try {
			getActivity().unregisterReceiver(mWxBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * The toast, code 2, goes to the owning ActivityBase's handler rather than mHandler; its text
	 * is a fixed success or failure string.
	 */
	private void sendPayResultMessage(final boolean success) {
		Message message = getHandler().obtainMessage();
		message.what = 2;
		message.obj = success ? "支付成功" : "充值失败";
		((ActivityBase)getActivity()).getHandler().sendMessage(message);
	}


	/**
	 * Copies the named asset into the cache directory under the same name, then asks PackageUtil
	 * to install it. An asset that fails to open is logged and nothing is copied.
	 */
	private void copyAndInstallApk(String apkName) {
		InputStream inputStream;
		try {
			inputStream = APP.getAppContext().getAssets().open(apkName);
		} catch (Exception e) {
			LOG.E("ireader2", "huaFuBaoInstall error");
			return;
		}
		String tempFile = PATH.getCacheDir() + apkName;
		FILE.copy(inputStream, tempFile);
		PackageUtil.installApk(getActivity().getApplicationContext(), tempFile);
	}

	/**
	 * Turns the four result broadcasts into handler codes: WX ok and fail go to the activity's
	 * handler as 624 and 625, and QQ ok and fail go to mHandler as 629 and 630. Fail messages
	 * carry the KEY_PAY_RESULT_JSON extra as msg.obj.
	 */
	public class WxBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
				((ActivityBase)getActivity()).getHandler().sendEmptyMessage(624);
			} else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
				Message message = getHandler().obtainMessage();
				message.what = 625;
				message.obj = intent.getStringExtra("KEY_PAY_RESULT_JSON");
				((ActivityBase)getActivity()).getHandler().sendMessage(message);
			} else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
				getHandler().sendEmptyMessage(629);
			} else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
				Message message = getHandler().obtainMessage();
				message.what = 630;
				message.obj =intent.getStringExtra("KEY_PAY_RESULT_JSON");
				getHandler().sendMessage(message);
			}
		}
	}
}
