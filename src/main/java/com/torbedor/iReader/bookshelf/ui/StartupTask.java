/*
 * Delayed startup step posted by the shelf's onCreate when permissions are missing; if a rationale
 * should be shown it requests them directly, otherwise it shows an explaining dialog whose action,
 * StartupFallbackTask, makes the request.
 */
package com.torbedor.iReader.bookshelf.ui;

import permission.PermissionUtils;

/**
 * 启动时权限申请
 */
class StartupTask implements Runnable {
    final ActivityBookShelf shelf;
    /**
     * Only the permissions still missing when onCreate ran, not the full storage and phone list.
     */
    final String[] permissions;

    public StartupTask(ActivityBookShelf shelf, String[] permissions) {
        super();
        this.shelf = shelf;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        if (PermissionUtils.shouldShowRationale(shelf, PermissionUtils.storageAndPhonePermissions)) {
            PermissionUtils.requestPermissions(this.permissions, 0, shelf.permissionCallback);
        } else {
            PermissionUtils.showPermissionDialogWithAction(this.permissions, new StartupFallbackTask(this));
        }
    }
}
