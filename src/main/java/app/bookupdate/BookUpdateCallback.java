package app.bookupdate;

import java.util.ArrayList;

/**
 * Supplies the books whose chapters BookUpdateChecker asks the server about.
 */
public interface BookUpdateCallback {
    ArrayList<UpdateItem> queryUpdateItems(int limit);
}
