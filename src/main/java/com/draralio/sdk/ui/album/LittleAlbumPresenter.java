/*
 * Gets the AlbumDataModel scoped to LittleAlbumActivity and seeds it from the launching intent:
 * the passed item becomes current and the list is reset to hold only that item. On destroy it
 * empties that shared model and drops all of its observers.
 */
package com.draralio.sdk.ui.album;

import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.data.entity.MediaInfo;

import java.util.List;

public class LittleAlbumPresenter extends YLPresenter<LittleAlbumActivity, LittleAlbumModel> {

    AlbumDataModel albumDataModel;

    @Override
    protected void initIntentData() {
        super.initIntentData();
        initAlbumDataModel();
        doUITask(new Runnable() {
            @Override
            public void run() {
                Intent intent = ui.get().getIntent();
                if (intent != null) {
                    // The current item must be set first because initMediaList copies currentMedia
                    // into the list. Setting it also notifies any observers already registered.
                    albumDataModel.setCurrentMediaInfo((MediaInfo) intent.getSerializableExtra("data"));
                    albumDataModel.initMediaList();
                }
            }
        });

    }

    protected void initAlbumDataModel(){
        super.initData();
        doUITask(new Runnable() {
            @Override
            public void run() {
                ViewModelProvider modelProvider = new ViewModelProvider(ui.get(), ViewModelProvider.AndroidViewModelFactory.getInstance(ui.get().getApplication()));
                albumDataModel = modelProvider.get(AlbumDataModel.class);
            }
        });
    }

    public List<MediaInfo> getMediaList() {
        return albumDataModel.getMediaList();
    }

    public MediaInfo getCurrentMediaInfo(){
        return albumDataModel.currentMedia;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (albumDataModel != null) {
            // The same ViewModel store can hand this instance out again, so its list, current item
            // and observers are cleared here. getMediaList and registerDataObserver recreate the
            // lists if they are used later.
            if (albumDataModel.mediaList != null) {
                albumDataModel.mediaList.clear();
                albumDataModel.mediaList = null;
            }
            albumDataModel.currentMedia = null;
            albumDataModel.unRegisterAllObserver();
        }
        albumDataModel = null;

    }
}
