/*
 * Adds or removes the bookmark on the current page after a pull-down is released.
 * BookMarkAnimListener posts it when the mark layout finishes animating back. If the release
 * offset passed bookMarkDistance, it deletes every bookmark that falls in the current page, or
 * adds one if none does. It then clears the highlighter's animating flag, redraws the page and
 * schedules BookMarkRefreshTask to hide the overlay.
 */
package reader.pulldown;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.task.TaskMgr;

import java.util.ArrayList;

import static reader.pulldown.ReadPullController.bookMarkDistance;
import static reader.pulldown.ReadPullController.getActivity;
import static reader.pulldown.ReadPullController.getEngine;
import static reader.pulldown.ReadPullController.getHighLighter;
import static reader.pulldown.ReadPullController.getReaderModel;
import static reader.pulldown.ReadPullController.saveMarksFrom;

public class BookMarkToggleTask implements Runnable {

    public final BookMarkAnimListener listener;

    public BookMarkToggleTask(BookMarkAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // All three collaborators must be present before touching bookmarks; otherwise it skips
        // straight to the redraw.
        if(getReaderModel(listener.readPullController) != null && getEngine(listener.readPullController) != null && getHighLighter(listener.readPullController) != null) {
            // The toggle happens only when the release passed the bookmark threshold. For example,
            // if bookMarkDistance were 90 px, a release at 120 toggles, while a release at 60 only
            // redraws and cleared the overlay.
            if (listener.translationY > 0 && listener.translationY > bookMarkDistance) {
                BookMark deleteBookMark = null;
                // This first scan only decides whether any bookmark lies in the current page;
                // which match is kept does not matter.
                for (BookMark bookMark : getHighLighter(listener.readPullController).getBookMarks()) {
                    if (getEngine(listener.readPullController).isPositionInCurPage(bookMark.mPositon)) {
                        deleteBookMark = bookMark;
                    }
                }
                if (deleteBookMark == null) {

                    // 增加书签任务

                    TaskMgr.getInstance().addFeatureTask(7);
                    // The bookmark is added through the model, and the highlighter's list is then
                    // reloaded from the model so both hold the same bookmarks.
                    getReaderModel(listener.readPullController).addBookMark(null, 0, 0);
                    getHighLighter(listener.readPullController).setBookMarks(getReaderModel(listener.readPullController).getBookMarks());
                } else {
                    ArrayList<BookMark> removeMarks = new ArrayList<BookMark>();
                    // A second scan collects every bookmark in the page, so a page holding several
                    // bookmarks has all of them removed.
                    for (BookMark bookMark : getHighLighter(listener.readPullController).getBookMarks()) {
                        if (getEngine(listener.readPullController).isPositionInCurPage(bookMark.mPositon)) {
                            removeMarks.add(bookMark);
                        }
                    }
                    if (removeMarks.size() > 0) {


                        // 删除书签任务


                        if (getReaderModel(listener.readPullController).deleteBookMarks(removeMarks)) {
                            // On a successful delete, the same marks are dropped from the
                            // highlighter's list and their keys are queued for cloud sync.
                            getHighLighter(listener.readPullController).getBookMarks().removeAll(removeMarks);
                            // 删除书签后报备 ,并且可能需要开始同步书签
                            saveMarksFrom(listener.readPullController, removeMarks);
                        } else {
                            //上报失败了也要刷新
                            getHighLighter(listener.readPullController).setBookMarks(getReaderModel(listener.readPullController).getBookMarks());
                        }

                    }
                }
            }
        }
        // Clearing the flag ends the drag state that onDragMove set when the pull began.
        if (getHighLighter(listener.readPullController).getBookMarkAniming()) {
            getHighLighter(listener.readPullController).setBookMarkAniming(false);
        }
        // The page is redrawn first; the overlay views are hidden 100 ms later by
        // BookMarkRefreshTask.
        getEngine(listener.readPullController).onRefreshPage(false);
        //动画完成之后重新绘制一遍
        getActivity(listener.readPullController).mHandler.postDelayed(new BookMarkRefreshTask(this), 100);
    }
}
