/*
 * Action run by the permission explanation dialog: it requests the StartupTask's permissions with
 * request code 0 and the shelf's permissionCallback.
 */
package com.torbedor.iReader.bookshelf.ui;

import permission.PermissionUtils;

class StartupFallbackTask implements Runnable {
    private StartupTask task;

    public StartupFallbackTask(StartupTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        PermissionUtils.requestPermissions(task.permissions, 0, task.shelf.permissionCallback);
    }
}
