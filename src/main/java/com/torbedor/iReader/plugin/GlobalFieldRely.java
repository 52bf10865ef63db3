/*
 * Static flags that other code sets while its dialogs or guides are visible;
 * isShowingDialogOnBookshelf is true if any flag, the dialog queue or the bookshelf state reports
 * something showing.
 */
package com.torbedor.iReader.plugin;

import ui.fragment.dialog.DialogQueue;

import bookshelf.BookshelfState;

public class GlobalFieldRely {

    public static boolean isShowingGlobalDialog;

    public static boolean isShowShelfSync;

    public static boolean isShowingFolderGuide, isShowingFreeModeAnimation;

    public static boolean isShowingDialogOnBookshelf() {
        return isShowingGlobalDialog || DialogQueue.getInstance().isShowing() || BookshelfState.isShowingDialog || isShowShelfSync
                || isShowingFolderGuide || isShowingFreeModeAnimation;
    }
}
