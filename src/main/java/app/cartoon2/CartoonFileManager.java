/*
 * Manages the downloaded cartoon chapters of book type 28 on disk. A chapter counts as stored when
 * its paint file exists. Removing an album deletes both the book's cartoon directory and its
 * directory under the provider's cache path. The asset file path is the cartoon dir plus
 * "<chapterId>.asset".
 */
package app.cartoon2;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import download.ShelfCursorData;

/**
 * 漫画(类型 28)已下载话的磁盘管理: 话文件在 PATH.getPaintPath, 计费结果存在同目录的 <paintId>.asset。
 * 漫画没有专辑信息文件, updateAlbumStatus 不记录。
 */
public class CartoonFileManager extends ShelfCursorData {

    @Override
    protected int getType() {
        return 28;
    }

    @Override
    public boolean isChapterStored(int bookId, int chapterId) {
        return FILE.isExist(PATH.getPaintPath(String.valueOf(bookId), String.valueOf(chapterId)));
    }

    @Override
    public void removeAlbum(String albumId) {
        FILE.deleteDirectorySafe(new File(PATH.getCartoonDir(albumId)));
        FILE.deleteDirectorySafe(new File(getPathProvider().getCachePath() + albumId));
    }

    @Override
    protected String getAssetPath(int bookId, int chapterId) {
        // Example: book 12, chapter 3 gives getCartoonDir("12") + "3.asset".
        return PATH.getCartoonDir(String.valueOf(bookId)) + chapterId + ".asset";
    }
}
