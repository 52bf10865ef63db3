/*
 * Fetches further pages of an album for the pop-up and keeps the results in the shared
 * AlbumDataModel. A page is requested relative to a boundary item, using its album id and order
 * number plus a direction. A successful response goes to AlbumDataModel.add, which notifies the
 * observers; failures go to the presenter's onError instead. setDataModel has to be called first,
 * because several methods use the data model without a null check.
 */
package com.draralio.sdk.ui.album;

import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.data.entity.MediaAlbumInfo;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;

import java.util.HashMap;
import java.util.List;

public class AlbumPopModel extends YLModel<AlbumPopPresenter> {

    private AlbumDataModel albumDataModel;

    public void setDataModel(AlbumDataModel albumDataModel) {
        this.albumDataModel = albumDataModel;
    }

    /**
     * Seeds an empty list with the given item so the first page loads have a boundary to start
     * from; a non-empty list is left as it is.
     */
    public void initMediaListIfNeed(MediaInfo currentMediaInfo) {
        if (albumDataModel != null) {
            List<MediaInfo> mediaList = albumDataModel.getMediaList();
            if (mediaList.isEmpty()) {
                mediaList.add(currentMediaInfo);
            }
        }
    }

    public MediaInfo getCurrentMediaInfo() {
        return albumDataModel.currentMedia;
    }

    /**
     * Writes the field directly, so unlike setCurrentMediaAndNotify it notifies no observer.
     */
    public void setCurrentMediaInfo(MediaInfo data) {
        albumDataModel.currentMedia = data;
    }

    public void setCurrentMediaAndNotify(MediaInfo data) {
        if (albumDataModel != null) {
            albumDataModel.setCurrentMediaInfo(data);
        }
    }

    public void loadPrePageData(MediaInfo firsetMedia) {
        loadData(firsetMedia, AlbumDataModel.REFRESH_TYPE_UP);
    }

    public void loadNextPageData(MediaInfo lastMedia) {
        loadData(lastMedia, AlbumDataModel.REFRESH_TYPE_DOWN);
    }


    private void loadData(MediaInfo data, final int load_type) {
        // Items without album info carry no album id or order number, so no request is made and no
        // callback fires.
        if (data == null || data.getAlbumInfo() == null) {
            return;
        }
        MediaAlbumInfo albumInfo = data.getAlbumInfo();
        getAlbumVideos(albumInfo.getAlbum_id(), albumInfo.getOrder_num(), load_type);
    }


    private void getAlbumVideos(String album_id, int order_num, final int load_type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("album_id", album_id);
        params.put("order_num", String.valueOf(order_num));
        params.put("load_type", String.valueOf(load_type));
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.VIDEO_UGC_ALBUM), params, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList entity) {
                // A missing body or data list is reported as a format error rather than added as
                // an empty batch, so the hasMore flags stay unchanged.
                if (entity == null || entity.getData() == null) {
                    presenter.onError(new Throwable("Json 格式错误"));
                } else {
                    albumDataModel.add(load_type, entity.getData());
                }
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                presenter.onError(new Throwable("网络错误，请稍后再试"));
            }
        });
    }

    public List<MediaInfo> getMediaList() {
        return albumDataModel.getMediaList();
    }

    public boolean upHasMore() {
        return albumDataModel.upHasMore;
    }

    public boolean downHasMore() {
        return albumDataModel.downHasMore;
    }

    @Override
    public void onDestroy() {
    }

}
