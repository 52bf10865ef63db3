/*
 * Publishes a generated 30000-byte file on the test server and registers it with
 * FileDownloadManager. ActivityDownload is then built from the intent that Plugin.startDownload
 * fires from a plain caller activity. The test clicks the row's status view to start the transfer,
 * compares the saved file byte for byte, and deletes it through the screen's own onDeleteFile
 * handler.
 */
package com.torbedor.iReader.fileDownload.UI;

import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import download.DownloadInfo2;

/**
 * The download manager: a registered app download is listed under "下载中"; a tap starts it and the
 * finished file moves it to "已下载"; deleting it removes the file and leaves the empty notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadTest {

    @Test
    public void appIsDownloadedFromTheListThenDeleted() throws Exception {
        StandInServer.start();
        // Each byte is i*7 cut to a byte; index 40 gives 280, stored as 24, so a shifted or
        // truncated copy fails the comparison.
        byte[] apk = new byte[30000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7);
        }
        String url = NetBackend.publish("apps/xiaoyouxi.apk", apk);
        String path = FileDownloadConfig.getDownloadFullPath("xiaoyouxi.apk");
        // Creates the download directory so the file can be written to it.
        new File(path).getParentFile().mkdirs();
        // The display name 小游戏 is the text the list is later searched for.
        DownloadInfo2 info = new DownloadInfo2(6, path, url, "", "xiaoyouxi.apk", "29K", 0, "小游戏", false);
        FileDownloadManager.getInstance().add(info, 0);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Plugin.startDownload(caller, null);
        // Builds the screen from the intent the caller just started, so it gets whatever extras
        // startDownload set.
        ActivityDownload screen = Robolectric.buildActivity(ActivityDownload.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        View list = screen.expandableListView;
        waitUntil(() -> visibleTexts(list).contains("小游戏"));
        assertTrue(visibleTexts(list).contains("下载中"));

        // With a single row, findViewById reaches that row's status view.
        list.findViewById(com.chaozh.iReaderFree.R.id.tv_download_item_Status).performClick();
        waitUntil(() -> visibleTexts(list).contains("已下载"));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));

        // Deletion goes through the manager's record for this path; the file is gone as soon as
        // the call returns, while the empty notice appears later.
        screen.onDeleteFile(FileDownloadManager.getInstance().getProperty(path));
        assertFalse(new File(path).exists());
        waitUntil(() -> visibleTexts(screen.findViewById(android.R.id.content)).contains("暂无下载任务"));
    }
}
