/*
 * Runs on its own thread and walks a list of albums inside one database transaction. It logs an
 * added-album event for each album that is selected and not yet on the shelf. The callback gets 0
 * before the loop, 1 if cancel() stops the loop and 2 after a finished run. cancel() may be called
 * from another thread.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;

import app.event.EventLogger;

import java.util.HashMap;
import java.util.List;

public class AlbumAddTask extends Thread {

    public CloudFragment.SelectActionListener callback;
    public List<Album> albums;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop at its next check.
     */
    public volatile boolean cancelled = false;

    public AlbumAddTask(CloudFragment.SelectActionListener callback, List<Album> albums) {
        this.callback = callback;
        this.albums = albums;
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();

        if (callback != null) {
            callback.onActionSelected(0);
        }

        // 事务处理
        try {
            DBAdapter.getInstance().beginTransaction();
            int size = albums == null ? 0 : albums.size();

            for (int i = 0; i < size; i++) {
                // Checked before each album. Returning here skips setTransactionSuccessful, so the
                // finally block ends the transaction without marking it successful, and 2 is never
                // sent.
                if (cancelled) {
                    if (callback != null) {
                        callback.onActionSelected(1);
                    }

                    return;
                }

                Album album = albums.get(i);

                if (album.mSelect && !album.mIsInBookShelf) {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("albumId", String.valueOf(album.id));
                    map.put("albumName", album.name);
                    map.put("player", album.author);
                    EventLogger.onAlbumAdded(album.type, map);
                }
            }

            DBAdapter.getInstance().setTransactionSuccessful();
        } finally {
            DBAdapter.getInstance().endTransaction();
        }

        if (callback != null) {
            callback.onActionSelected(2);
        }
    }
}
