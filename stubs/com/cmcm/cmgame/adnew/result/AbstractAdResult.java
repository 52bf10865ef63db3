// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.result;

import android.view.View;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.listener.IAdOperationListener;
import com.cmcm.cmgame.adnew.source.AdSource;

/** 一条已加载的广告; 事件经代理转给使用方设置的监听 */
public abstract class AbstractAdResult<T> {
    protected final T ad;
    protected final AdConfig adConfig;
    protected final AdSource adSource;
    private IAdOperationListener mOperationListener;

    private final IAdOperationListener mProxy = new IAdOperationListener() {
        @Override
        public void onAdShowed() {
            if (mOperationListener != null) mOperationListener.onAdShowed();
        }

        @Override
        public void onAdClicked() {
            if (mOperationListener != null) mOperationListener.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            if (mOperationListener != null) mOperationListener.onAdClosed();
        }
    };

    public AbstractAdResult(T ad, AdConfig adConfig, AdSource adSource) {
        this.ad = ad;
        this.adConfig = adConfig;
        this.adSource = adSource;
    }

    /** 广告本身是视图时返回它, 否则无视图 */
    public View getView() {
        return ad instanceof View ? (View) ad : null;
    }

    public void setAdOperationListener(IAdOperationListener listener) {
        mOperationListener = listener;
    }

    public IAdOperationListener getAdOperationListenerProxy() {
        return mProxy;
    }
}
