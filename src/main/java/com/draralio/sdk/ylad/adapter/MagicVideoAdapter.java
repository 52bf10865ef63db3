/*
 * Hands an ad's video to a render callback instead of drawing views, first attaching a magic-card
 * engine to that video. onRender needs an entity with extra data and a video; it asks the engine
 * service for a MAGIC_CARD engine, binds the entity to it, stores it on the video under the
 * MAGIC_CARD key, and then passes the video to the callback. setRenderListener must be called
 * before onRender for the callback to fire.
 */
package com.draralio.sdk.ylad.adapter;

import android.view.ViewGroup;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.MagicEngine;
import com.draralio.sdk.ylad.engine.MagicVideoEngine;
import com.draralio.sdk.ylad.entity.ExtraData;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.service.AdEngineService;

public class MagicVideoAdapter extends RenderAdAdapter {

    public void setRenderListener(MagicVideoEngine.OnMagicVideoRenderListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the inherited listener inside this class, so listener here always means this render
     * callback.
     */
    private MagicVideoEngine.OnMagicVideoRenderListener listener;

    public MagicVideoAdapter(YLInnerAdListener listener) {
        super(listener);
    }

    @Override public void onRender(ViewGroup container, YLAdEntity entity) {
        if (entity == null) return;
        ExtraData extraData = entity.getExtraData();
        if (extraData == null) return;
        MediaInfo video = extraData.getVideo();
        if (video == null) return;
        IAdEngine engine = AdEngineService.instance.createEngine(YLAdConstants.AdName.MAGIC_CARD);
        // When the service returns some other engine type or null, the video is still passed on,
        // just without an engine attached.
        if (engine instanceof MagicEngine) {
            MagicEngine magicEngine = (MagicEngine) engine;
            magicEngine.setAdEntity(entity);
            video.setAdEngine(YLAdConstants.AdName.MAGIC_CARD.value, magicEngine);
        }
        if (listener!=null) listener.onRender(video);
    }



}
