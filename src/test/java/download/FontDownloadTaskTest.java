/*
 * Tests font downloads against the server started by StandInServer in two ways. The first loads
 * the list through FontDownloadTask and starts one entry through FileDownloadManager. The second
 * goes through the ActivityAllFont screen and taps one row twice. waitFor keeps advancing the main
 * looper while it polls, so work posted there runs while the test waits.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.FontManager;

import backend.NetBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The font list comes from the server and each font is registered (not started) with the file
 * download manager; starting one writes it into the font folder. A downloaded font applies on
 * tap.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTaskTest {

    @Test
    public void listedFontIsRegisteredThenDownloaded() throws Exception {
        StandInServer.start();
        List<Object> result = new ArrayList<>();
        List<DownloadInfo2> fonts = new ArrayList<>();
        // The callback receives a status and a list. Every status is recorded, but the list can be
        // null, so only non-null lists are collected.
        new FontDownloadTask((status, list) -> {
            result.add(status);
            if (list != null) {
                fonts.addAll(list);
            }
        }).load(1);
        // load returns before the answer arrives, so the test waits for the first status.
        waitFor(() -> !result.isEmpty());
        assertEquals(FontDownloadTask.RESULT_OK, result.get(0));
        // The server lists two fonts, and the first one maps to fzkt.ttf inside the font folder.
        assertEquals(2, fonts.size());
        DownloadInfo2 font = fonts.get(0);
        String path = PATH.getFontDir() + "fzkt.ttf";
        assertEquals(path, font.getFilePathName());
        // No file exists yet, which shows the list only registered the font with the download
        // manager.
        assertTrue("registered, not started", !new File(path).exists());

        new File(path).getParentFile().mkdirs();
        // changeStatus on a registered path starts its download; the font folder is created just
        // before this call.
        FileDownloadManager.getInstance().changeStatus(path);
        waitFor(() -> new File(path).isFile());
        // The written file must equal, byte for byte, the data the server published under
        // fonts/fzkt.ttf.
        assertArrayEquals(NetBackend.FILES.get("fonts/fzkt.ttf").data, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadedFontAppliesOnTap() throws Exception {
        StandInServer.start();
        ActivityAllFont page = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        String path = PATH.getFontDir() + "syht.ttf";
        // Rows appear only after the list loads, so the test waits for the row before tapping it.
        waitFor(() -> row(page, "思源黑体") != null);
        row(page, "思源黑体").performClick(); // 下载
        // 文件改名到位之后下载才算完成, 这一行才显示"使用"
        waitFor(() -> "使用".contentEquals(((TextView) row(page, "思源黑体").findViewById(R.id.tv_download_item_Status)).getText()));
        // A second tap on the same row applies the font: the read config's font family becomes its
        // name, and the font map for key 2 points at the downloaded file.
        row(page, "思源黑体").performClick(); // 使用
        assertEquals("思源黑体", ConfigMgr.getInstance().getReadConfig().mFontFamily);
        assertEquals(path, FontManager.getInstance().getFontMap(2).get("思源黑体"));
    }

    /** The row of the Chinese font page that shows this name */
    private static View row(ActivityAllFont page, String name) {
        // Only rows currently laid out as list children are searched. A null list or a missing row
        // gives null, and waitFor keeps polling on that.
        ListView list = page.pagerAdapter.getListView(0);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.download_item_Name);
            // contentEquals compares against any CharSequence, so styled text returned by getText
            // still matches.
            if (name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the main looper clock by 50 ms, running the tasks that are
            // posted or delayed until then, then sleeps 20 ms so background threads can progress,
            // for at most 20 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a timeout fails with the message
        // "in time".
        assertTrue("in time", condition.getAsBoolean());
    }
}
