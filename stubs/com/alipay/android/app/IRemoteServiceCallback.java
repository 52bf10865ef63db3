// Stand-in for the Alipay service's AIDL callback interface (no Alipay service here).
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

    boolean isHideLoadingScreen() throws RemoteException;

    void payEnd(boolean success, String result) throws RemoteException;

    void startActivity(String pkgName, String className, int callingPid, Bundle bundle) throws RemoteException;

    /**
     * Unlike an AIDL-generated stub, this has no onTransact or asInterface, so incoming binder
     * calls never reach these methods.
     */
    abstract class Stub extends Binder implements IRemoteServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
