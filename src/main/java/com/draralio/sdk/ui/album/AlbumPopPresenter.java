/*
 * Drives the album pop-up fragment: it gets the AlbumDataModel scoped to the host activity,
 * registers itself as an observer and passes the model to AlbumPopModel. Setup runs in a fixed
 * order. initIntentData reads the current item and style from the fragment arguments and seeds the
 * list with that item. initData then requests one page before and one page after it. Data model
 * callbacks become UI tasks that refresh the changed range, realign the scroll, or post an
 * AlbumItemClickEvent when the current item changes.
 */
package com.draralio.sdk.ui.album;

import androidx.lifecycle.ViewModelProvider;

import com.draralio.sdk.common.event.YLEventEngine;
import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.album.event.AlbumItemClickEvent;

import java.util.List;

public class AlbumPopPresenter extends YLPresenter<AlbumPopFragment, AlbumPopModel> implements AlbumDataObserver {

    AlbumDataModel albumDataModel;

    private int style;


    @Override
    protected void initIntentData() {
        super.initIntentData();
        initAlbumDataModel();
        // Without arguments, the current item stays as it is in the shared data model, and style
        // keeps 0, which is neither style constant.
        if (ui.get().getArguments() != null) {
            model.setCurrentMediaInfo((MediaInfo) ui.get().getArguments().getSerializable("current_media"));
            style = ui.get().getArguments().getInt("style");
        }
        model.initMediaListIfNeed(model.getCurrentMediaInfo());
    }

    @Override
    protected void initData() {
        super.initData();
        loadPrePageData();
        loadNextPageData();
    }

    private void initAlbumDataModel(){
        doUITask(new Runnable() {
            @Override
            public void run() {
                // With the activity as owner, every fragment or presenter that asks the same
                // activity gets this one instance, with its list and current item.
                ViewModelProvider modelProvider = new ViewModelProvider(ui.get().requireActivity(), ViewModelProvider.AndroidViewModelFactory.getInstance(ui.get().requireActivity().getApplication()));
                albumDataModel = modelProvider.get(AlbumDataModel.class);
                albumDataModel.registerDataObserver(AlbumPopPresenter.this);
                model.setDataModel(albumDataModel);
            }
        });
    }

    public MediaInfo getCurrentMediaInfo() {
        return model.getCurrentMediaInfo();
    }

    public void setCurrentMediaInfo(MediaInfo data) {
        model.setCurrentMediaInfo(data);
    }

    public int getStyle() {
        return style;
    }

    /**
     * Does nothing on an empty list; otherwise the first item is the boundary for the earlier
     * page.
     */
    public void loadPrePageData() {
        List<MediaInfo> mediaList = model.getMediaList();
        if (mediaList != null && mediaList.size() > 0) {
            model.loadPrePageData(mediaList.get(0));
        }
    }

    public void loadNextPageData() {
        List<MediaInfo> mediaList = model.getMediaList();
        if (mediaList != null && mediaList.size() > 0) {
            model.loadNextPageData(mediaList.get(mediaList.size() - 1));
        }
    }

    public void notifyDataChange(final int start, final int count) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().updateLoadingState();
                ui.get().notifyDataChanged(start, count);
            }
        });
    }

    public void onError(final Throwable t) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().resetLoadingState();
                ui.get().showError(t.getMessage());
            }
        });
    }


    public List<MediaInfo> getMediaList() {
        return model.getMediaList();
    }


    public boolean upHasMore() {
        return model.upHasMore();
    }

    public boolean downHasMore() {
        return model.downHasMore();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        model.onDestroy();
    }

    /**
     * indexOf returns -1 when the current item is not in the list; that is clamped to 0, the same
     * result as having no current item.
     */
    public int getCurrentPosition() {
        int cp = 0;
        if (model.getCurrentMediaInfo() != null) {
            cp = getMediaList().indexOf(model.getCurrentMediaInfo());
        }
        return Math.max(cp, 0);
    }

    public void fixScrollPosition() {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().fixScrollPosition();
            }
        });

    }

    /**
     * Runs synchronously inside AlbumDataModel.setCurrentMediaInfo. The scroll fix is queued as a
     * UI task, and the click event is posted through the event engine.
     */
    @Override
    public void notifyCurrentMediaChanged(MediaInfo data) {
        fixScrollPosition();
        YLEventEngine.getDefault().post(new AlbumItemClickEvent(data));
    }

    @Override
    public void notifyMediaListChanged(int loadType, List<MediaInfo> data, int start, int count) {
        notifyDataChange(start, count);
    }

    public AlbumDataModel getAlbumDataModel() {
        return albumDataModel;
    }

    public void setCurrentMediaAndNotify(MediaInfo data) {
        model.setCurrentMediaAndNotify(data);
    }
}
