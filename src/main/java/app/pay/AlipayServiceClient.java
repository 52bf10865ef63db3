/*
 * Pays through a remote Alipay service over AIDL. It binds to the service by intent action, then a
 * background thread waits until the binder arrives and calls Pay with the order string. It then
 * unbinds and posts message 613 with the result, or with an empty string if anything throws. The
 * paying flag rejects a second payment while one runs, and the lock object hands the IAlixPay
 * proxy from the ServiceConnection callback to the waiting thread. The registered callback lets
 * the service start activities through the app.
 */
package app.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

public class AlipayServiceClient {
	public static final String ALIPAY_SERVICE_ACTION = "com.alipay.android.app.IAlixPay";
	public static final String ALIPAY_SERVICE_ACTION_GPHONE = "com.eg.android.AlipayGphone.IAlixPay";
	private boolean paying;
	private static AlipayServiceClient instance;
	private IAlixPay alixPay;
	private Object lock;

	public AlipayServiceClient() {
		super();
		this.lock = new Object();
		this.paying = false;
	}

	/**
	 * Lazily creates one shared instance on first call; the constructor stays public, so other
	 * instances can also be made.
	 */
	public final static AlipayServiceClient getInstance() {
		if (instance == null) {
			instance = new AlipayServiceClient();
		}
		return instance;
	}

	public boolean bindAlixPay(String orderInfo) {
		Intent intent = new Intent(ALIPAY_SERVICE_ACTION);
		return connectAndPay(orderInfo, intent);
	}
	
	public boolean bindGphone(String orderInfo) {
		Intent intent = new Intent(ALIPAY_SERVICE_ACTION_GPHONE);
		return connectAndPay(orderInfo, intent);
	}

	private boolean connectAndPay(final String orderInfo, Intent intent) {
		LOG.E("LOG", "OrderInfo:"+orderInfo);
		// Returns false without binding while a payment is in progress; otherwise returns true at
		// once, and the result arrives later as message 613.
		if (this.paying) {
			return false;
		} else {
			this.paying = true;
			// Binding is skipped while a proxy is still held, so the worker can use it without
			// waiting.
			if (this.alixPay == null)
				APP.bindService(intent, this.connection,
						Context.BIND_AUTO_CREATE);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						
						synchronized (lock) {
							if (alixPay == null) // 当Remote
							//Service还没有连接成功的时候，这里会等待。Service连接成功后，会自动通知这里的。
							{
								// Woken by notify in onServiceConnected, which sets alixPay under
								// the same lock before waking this thread.
								lock.wait();
							}
						}
						alixPay.registerCallback(callback);
						// 调用支付接口，获取支付结果
						String result = alixPay.Pay(orderInfo);
						// Cleared before unbinding and before the result message, and also in the
						// catch block, so a failed call still allows the next payment.
						AlipayServiceClient.this.paying = false;
						alixPay.unregisterCallback(callback);
						APP.unbindService(connection);
						alixPay = null;
						APP.sendMessage(613, result);

					} catch (Exception e) {
						AlipayServiceClient.this.paying = false;
						LOG.e(e);
						APP.sendMessage(613, "");
					}
				}
			}).start();
		}
		return true;
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			/**
			 * 将 obj 转换为你想要的格式
			 */
			synchronized (lock) {
				alixPay = IAlixPay.Stub.asInterface(service);
				lock.notify();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			alixPay = null;
		}
	};
	private IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {

		@Override
		public boolean isHideLoadingScreen() throws RemoteException {
			return false;
		}

		@Override
		public void payEnd(boolean arg0, String arg1) throws RemoteException {

		}

		@Override
		public void startActivity(String pkgName, String className, int iCallingPid, Bundle bundle)
				throws RemoteException {

			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			// The CallingPid extra needs a bundle to go into, so a null bundle is replaced by an
			// empty one.
			if (bundle == null) { // empty bundle needed
				bundle = new Bundle();
			}
			try {
				bundle.putInt("CallingPid", iCallingPid);
				intent.putExtras(bundle);
			} catch (Exception e) {
				LOG.e(e);
			}
			intent.setClassName(pkgName, className);
			APP.startActivity(intent);

		}
	};
}
