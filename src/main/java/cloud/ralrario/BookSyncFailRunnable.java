/*
 * Main-thread follow-up to a failed sync, where count is the store's active-book count. It clears
 * localLoaded. With no active books it calls onEmpty and logs a show event with status "unload".
 * Otherwise it still loads the stored books for the view's status filter.
 */
package cloud.ralrario;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

class BookSyncFailRunnable implements Runnable {
    final BookSyncListener listener;
    final int count;

    public BookSyncFailRunnable(BookSyncListener listener, int count) {
        this.listener = listener;
        this.count = count;
    }

    public void run() {
        listener.manager.localLoaded = false;
        if (listener.callback != null) {
            // A null callback skips all of this, including the event.
            if (count < 1) {
                listener.callback.onEmpty();
                // The event is sent only when getNetTypeImmediately does not return -1.
                if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != -1) {
                    EventMapData showEvent = new EventMapData();
                    showEvent.page_type = "my_book";
                    showEvent.page_name = "\u6211\u7684\u4e66\u7c4d";
                    showEvent.page_key = "";
                    showEvent.cli_res_type = "show";
                    ArrayMap<String, String> ext = new ArrayMap();
                    ext.put("status", "unload");
                    showEvent.ext = ext;
                    Util.showEvent(showEvent);
                }
            } else if (listener.presenter != null && listener.presenter.getView() != null) {
                listener.manager.loadLocalBooksAsync(listener.presenter.getView().getStatusFilter(), listener.callback);
            }
        }
    }
}
