/*
 * Runs an Alipay payment on a background thread with the SDK's PayTask and parses the returned
 * string into an AlipayResult. It then reports the outcome to the app. A success status sends
 * message 614 plus an OK broadcast. Any other outcome, including a result that fails to parse,
 * sends message 615 with an error JSON through the current handler plus a FAIL broadcast. The two
 * caller-supplied ints are stored on the instance and copied into every outgoing message.
 */
package app.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

public class AlipayPayer{
	public static final String RESULT_SUCCESS_CODE = "9000";
	public static final String ALIPAY_PAY_PACKAGE = "com.alipay.android.app.pay";
	public static final String ALIPAY_WALLET_PACKAGE="com.alipay.mobilepay.android";
	public static final String ACTION_PAY_SUCCESS="com.alipay.android.app.pay.ACTION_PAY_SUCCESS";
	/**
	 * Overwritten by each pay2 call, so overlapping payments all report the latest pair.
	 */
	private int messageArg1;
	private int messageArg2;

	public void pay2(final Activity activity, final String orderInfo, int arg1, int arg2) {
		this.messageArg1 = arg1;
		this.messageArg2 = arg2;
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口
				String result = alipay.pay(orderInfo, true);
				
				AlipayResult payResult = null;
				try {
					// 对支付结果进行解析
					payResult = new AlipayResult(result);
				} catch (Exception e) {
					LOG.e(e);
				}
				
				// Starts as 615 and becomes 614 only when the parsed status equals
				// RESULT_SUCCESS_CODE; a null parse result keeps 615.
				int msgType = 615;
				String pResult = null, pStatus = null;
				if (payResult != null) {
					pStatus = payResult.getResultStatus();
					pResult = payResult.getResult();
					if (TextUtils.equals(payResult.getResultStatus(), RESULT_SUCCESS_CODE)) {
						msgType = 614;
					}
				}
				
				if (msgType == 614) {
					APP.sendMessage(msgType, getArg1(),getArg2());
					
					Intent p_Intent = new Intent(
							"com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_OK");
					p_Intent.putExtra("status", pStatus);
					p_Intent.putExtra("result", pResult);
					APP.getAppContext().sendBroadcast(
							p_Intent);
				} else {
					// With no current handler, neither the message nor the FAIL broadcast is sent.
					if (APP.getCurrHandler() != null) {
						Message msg = APP.getCurrHandler().obtainMessage();
						msg.what = msgType;
						msg.arg1 = getArg1();
						msg.arg2 = getArg2();

						String status = payResult != null ? payResult.getResultStatus() : null;
						// Status 6001 maps to -9000, 6002 to -9001, and anything else, including
						// null, to -8000, before OnlineHelper turns it into the message's JSON.
						int error = -8000;
						if ("6001".equals(status)) {
							error = -9000;
						} else if ("6002".equals(status)) {
							error = -9001;
						}
						String jsonString = OnlineHelper.getPayResultJson(error);
						msg.obj = jsonString;
						APP.sendMessage(msg);
						
						Intent p_Intent = new Intent(
								"com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_FAIL");
						p_Intent.putExtra("status", pStatus);
						p_Intent.putExtra("result", pResult);
						APP.getAppContext().sendBroadcast(
								p_Intent);
					}
				}
				

			}

		};

		// 异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}


	private int getArg1() {
		return this.messageArg1;
	}

	private int getArg2() {
		return this.messageArg2;
	}
}
