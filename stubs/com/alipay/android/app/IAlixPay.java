// Stand-in for the Alipay service's AIDL pay interface. No Alipay service runs here; an interface
// got from a binder that is not a local IAlixPay answers every payment "user cancelled" (or what
// a test set through PayTask.setResultForTest).
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.alipay.sdk.app.PayTask;

public interface IAlixPay extends IInterface {

    String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

    String Pay(String orderInfo) throws RemoteException;

    void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAlixPay {

        public static IAlixPay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAlixPay) {
                return (IAlixPay) local;
            }
            return new Stub() {
                @Override
                public String Pay(String orderInfo) {
                    return PayTask.currentResult();
                }

                @Override
                public void registerCallback(IRemoteServiceCallback callback) {
                }

                @Override
                public void unregisterCallback(IRemoteServiceCallback callback) {
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
