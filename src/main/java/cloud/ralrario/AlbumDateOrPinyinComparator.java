/*
 * Orders BookEntry items for SortAlbumsRunnable by newest time first when its sortType is
 * CloudFragment.SORT_BY_TIME, and otherwise by ascending pinyin string.
 */
package cloud.ralrario;

import com.torbedor.iReader.cloud3.ui.CloudFragment;

import java.util.Comparator;

import sync.model.BookEntry;

class AlbumDateOrPinyinComparator implements Comparator<BookEntry> {
    final SortAlbumsRunnable sortAlbums;

    public AlbumDateOrPinyinComparator(SortAlbumsRunnable sortAlbums) {
        this.sortAlbums = sortAlbums;
    }

    public int compare(BookEntry arg0, BookEntry arg1) {
        if (sortAlbums.sortType != CloudFragment.SORT_BY_TIME) {
            return arg0.getPinYin().compareTo(arg1.getPinYin());
        }
        // Times 5 and 3 give -1, so the entry with time 5 sorts first; equal times give 0.
        if (arg0.getTime() > arg1.getTime()) {
            return -1;
        }
        return arg0.getTime() == arg1.getTime() ? 0 : 1;
    }
}
