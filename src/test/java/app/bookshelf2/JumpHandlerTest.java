package app.bookshelf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 书架收到的外部 Intent (同 ActivityBookShelf.onNewIntent): ireader:// 链接交给 SchemeRouter, 外部的书文件进阅读器 */
@RunWith(RobolectricTestRunner.class)
public class JumpHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityBase mActivity;

    @Before
    public void host() throws Exception {
        StandInServer.start();
        mActivity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, IreaderApi.getNovelMainFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void deepLinkIsRoutedWithItsNightMode() {
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://app/maintab?tabindex=0&nightmode=101"));
        assertTrue(JumpHandler.handleIntent(mActivity, link));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    @Test
    public void outsideFileOpensInTheReader() throws Exception {
        File book = tmp.newFile("西游记.txt");
        JumpHandler.handleIntent(mActivity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
        assertEquals(book.getPath(), started.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
    }
}
