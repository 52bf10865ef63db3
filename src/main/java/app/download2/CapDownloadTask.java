/*
 * Downloads one chapter file for CapDownloadManager and reports back to it on the main handler.
 * prepare sets the URL, target path and chapter ids and deletes any old file. Completion removes
 * the task and starts the next parked chapter. An error cancels this path and then resets the
 * whole manager, dropping every parked and running chapter.
 */
package app.download2;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.FILE;

import app.bookshelf.ChapterUrlBuilder;
import app.download.DownloadTask;

public class CapDownloadTask extends DownloadTask {
    public int chapterId;
    public int chapterIndex;

    public CapDownloadTask() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    public void prepare(int aChapterId, int aChapterIndex, String url, String path) {
        super.init(url, path, 0, true);
        chapterId = aChapterId;
        chapterIndex = aChapterIndex;
        FILE.delete(path);
    }

    @Override
    public void onComplete() {
        super.onComplete();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                CapDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                CapDownloadManager.getInstance().startNext();
            }
        });
    }

    public int getChapterId() {
        return chapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    @Override
    public void setURL(String url) {
        // URLs are rebuilt by ChapterUrlBuilder with the current chapterId.
        super.setURL(ChapterUrlBuilder.getInstance().buildUrl(url, chapterId));
    }

    @Override
    public void onError() {
        super.onError();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                CapDownloadManager.getInstance().cancelTask(mDownloadInfo.filePathName);
                CapDownloadManager.getInstance().resetAll();
            }
        });
    }

    @Override
    public boolean verifyFile(String filePath) {
        return core.checkEbk3ChapCRC(filePath);
    }

}
