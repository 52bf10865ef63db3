/*
 * Holds the shared state of one album's playlist: the current item, the items loaded so far in
 * order, and whether more exist before and after them. Batches fetched elsewhere enter through
 * add, which prepends or appends them and then tells every registered AlbumDataObserver which
 * index range changed. Setting the current item notifies the observers too. Observers are called
 * synchronously, in registration order, on the thread that made the change.
 */
package com.draralio.sdk.ui.album;

import androidx.lifecycle.ViewModel;

import com.draralio.sdk.data.entity.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class AlbumDataModel extends ViewModel {

    public static final int REFRESH_TYPE_UP = 0;
    public static final int REFRESH_TYPE_DOWN = 1;

    public MediaInfo currentMedia;

    // 当前专辑的列表数据
    public List<MediaInfo> mediaList;


    private List<AlbumDataObserver> observers = new ArrayList<>();

    /**
     * Both flags stay true until a batch in their direction comes back with fewer than 8 items.
     */
    public boolean upHasMore = true;
    public boolean downHasMore = true;

    public AlbumDataModel() {
        mediaList = new ArrayList<>();
    }

    /**
     * Resets the list to hold only the current item; while currentMedia is null it does nothing,
     * so the old list survives.
     */
    public void initMediaList() {
        if (currentMedia != null) {
            getMediaList().clear();
            getMediaList().add(currentMedia);
        }
    }

    public void registerDataObserver(AlbumDataObserver observer) {
        if (this.observers == null) {
            this.observers = new ArrayList<>();
        }
        this.observers.add(observer);
    }

    public void unRegisterDataObserver(AlbumDataObserver observer) {
        if (this.observers != null && this.observers.contains(observer)) {
            this.observers.remove(observer);
        }
    }

    /**
     * The observer list is nulled afterwards, and registerDataObserver recreates it, so observers
     * can still be added later.
     */
    public void unRegisterAllObserver() {
        if (this.observers != null) {
            this.observers.clear();
            this.observers = null;
        }
    }

    public void setCurrentMediaInfo(MediaInfo data) {
        this.currentMedia = data;
        tryNotifyObserversInner(data);
    }

    /**
     * Returns without notifying when the new current item is null.
     */
    private void tryNotifyObserversInner(MediaInfo data){
        if (currentMedia == null) {
            return;
        }
        if (observers != null && observers.size() > 0) {
            for (AlbumDataObserver observer : observers) {
                observer.notifyCurrentMediaChanged(data);
            }
        }
    }

    public List<MediaInfo> getMediaList() {
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        return mediaList;
    }

    public MediaInfo getFirstMediaInfo() {
        if (mediaList != null && !mediaList.isEmpty()) {
            return mediaList.get(0);
        }

        return null;
    }

    public MediaInfo getLastMediaInfo() {
        if (mediaList != null && !mediaList.isEmpty()) {
            return mediaList.get(mediaList.size() - 1);
        }

        return null;
    }

    /**
     * 添加数据
     *
     * @param load_type
     */
    public void add(int load_type, List<MediaInfo> data) {
        // Prepended items take indexes 0 to data.size()-1, so that range always starts at 0.
        // Appended items start at the old size: 3 items plus a batch of 8 reports start 3, count 8
        // and keeps downHasMore true. data must be non-null. An empty batch sets the flag false
        // and still notifies with count 0. Any other load_type value is ignored.
        if (load_type == REFRESH_TYPE_UP) {
            upHasMore = !(data.size() < 8);
            getMediaList().addAll(0, data);
            notifyObserversInner(load_type, data, 0, data.size());
        } else if (load_type == REFRESH_TYPE_DOWN) {
            downHasMore = !(data.size() < 8);
            int start = getMediaList().size();
            getMediaList().addAll(data);
            notifyObserversInner(load_type, data, start, data.size());
        }
    }


    private void notifyObserversInner(int load_type, List<MediaInfo> data, int start, int count) {
        if (observers != null && observers.size() > 0) {
            for (AlbumDataObserver observer : observers) {
                observer.notifyMediaListChanged(load_type, data, start, count);
            }
        }
    }
}
