/*
 * Clears the bookmark overlay once a bookmark toggle has been redrawn. BookMarkToggleTask posts it
 * 100 ms after refreshing the page. If the mark image is still showing and a book item exists, it
 * first records a "mark" stats event. It then hides the mark image and both slogan views.
 */
package reader.pulldown;

import android.view.View;

import eventcache.LoginStats;

import static reader.pulldown.ReadPullController.getMarkImage;
import static reader.pulldown.ReadPullController.getReaderModel;
import static reader.pulldown.ReadPullController.getSloganLayout;
import static reader.pulldown.ReadPullController.getSloganText;

public class BookMarkRefreshTask implements Runnable {
    public final BookMarkToggleTask toggleTask;

    public BookMarkRefreshTask(BookMarkToggleTask toggleTask) {
        this.toggleTask = toggleTask;
    }

    @Override
    public void run() {
        // A visible mark image at this point means the page now carries a bookmark, so the event
        // is logged only in that case. The model and its book item are checked first because the
        // event needs the book name and ID.
        if (getMarkImage(toggleTask.listener.readPullController).getVisibility() == View.VISIBLE
                && getReaderModel(toggleTask.listener.readPullController) != null
                && getReaderModel(toggleTask.listener.readPullController).getBookItem() != null) {
            LoginStats.onEvent("reading", getReaderModel(toggleTask.listener.readPullController).getBookItem().mName, getReaderModel(toggleTask.listener.readPullController).getBookItem().mBookID + "",
                    "mark", "书签", "", "", null);
        }
        // Hiding runs whether or not the event was logged, so the overlay is always cleared after
        // a toggle.
        getMarkImage(toggleTask.listener.readPullController).setVisibility(View.INVISIBLE);
        getSloganText(toggleTask.listener.readPullController).setVisibility(View.INVISIBLE);
        getSloganLayout(toggleTask.listener.readPullController).setVisibility(View.INVISIBLE);
    }
}
