// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.listener;

import com.cmcm.cmgame.adnew.result.AbstractAdResult;

import java.util.List;

public interface IAdLoadListener {
    void onAdLoaded(List<AbstractAdResult<?>> results);

    void onAdFailed(String stage, int code, String msg);
}
