/*
 * Passes the sorted list to onAlbumsLoaded; hasMore is read from the manager at delivery time, not
 * when sorting began.
 */
package cloud.ralrario;

import java.util.List;

class SortedAlbumsCallbackRunnable implements Runnable {
    final SortAlbumsRunnable sortAlbums;
    final List albums;

    public SortedAlbumsCallbackRunnable(SortAlbumsRunnable sortAlbums, List albums) {
        this.sortAlbums = sortAlbums;
        this.albums = albums;
    }

    public void run() {
        sortAlbums.callback.onAlbumsLoaded(albums, sortAlbums.manager.hasMore);
    }
}
