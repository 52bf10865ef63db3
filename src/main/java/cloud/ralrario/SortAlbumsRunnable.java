/*
 * On the worker thread, copies manager.albums into a new list, sorts it with
 * AlbumDateOrPinyinComparator and posts it through SortedAlbumsCallbackRunnable. With
 * SORT_NOT_ON_SHELF only albums without a DBAdapter book ID are kept. The comparator reads
 * sortType from this object, and sorting the copy leaves manager.albums in its stored order.
 */
package cloud.ralrario;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sync.model.BookEntry;

class SortAlbumsRunnable implements Runnable {
    final AlreBexManager manager;
    final int sortType;
    final AlreBexManager.AlbumListCallback callback;

    public SortAlbumsRunnable(AlreBexManager manager, int sortType, AlreBexManager.AlbumListCallback callback) {
        this.manager = manager;
        this.sortType = sortType;
        this.callback = callback;
    }

    public void run() {
        List<BookEntry> result = new ArrayList();
        // albums is read when the task runs, not when loadAlbums checked it was non-empty.
        if (sortType == CloudFragment.SORT_NOT_ON_SHELF) {
            for (int i = 0; i < manager.albums.size(); i++) {
                Album album = manager.albums.get(i);
                if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                    result.add(album);
                }
            }
        } else {
            result.addAll(manager.albums);
        }
        Collections.sort(result, new AlbumDateOrPinyinComparator(this));
        manager.mainHandler.post(new SortedAlbumsCallbackRunnable(this, result));
    }
}
