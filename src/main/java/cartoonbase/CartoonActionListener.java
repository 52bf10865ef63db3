package cartoonbase;

/**
 * What the comic reader offers to the views and helpers working inside it.
 */
public interface CartoonActionListener {
    /** Closes the navigation bar unless a menu, a settings window or the danmu editor is up. */
    void closeNavigationBarIfIdle();

    /** Asks the user to turn on notifications, so updates of the book can be pushed. */
    void showPushPermissionDialog();
}
