/*
 * Drives AboutFragment and DgConfigFragment inside a plain ActivityBase through its cover fragment
 * manager. The test reads the version text, clicks rl_slid_1 eleven times to show nothing opens,
 * then a twelfth time to bring DgViewFragment to the top. It then turns on switch_simulate, enters
 * 27, commits, and reads the stored values from the shared preferences file that commit writes.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 关于页: 显示版本; 15 秒内连点 12 下打开插件信息页; 调试页选的服务器环境提交后保存 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void versionShownTwelveTapsOpenThePluginListAndTheServerChoiceIsSaved() throws Exception {
        StandInServer.start();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        AboutFragment about = new AboutFragment();
        activity.getCoverFragmentManager().startFragment(about);
        // Runs posted main-looper work, so the fragment's view exists before it is read.
        idle();
        assertEquals("7.15.0", ((TextView) about.getView().findViewById(R.id.tv_about_version)).getText().toString());

        for (int i = 0; i < 11; i++) {
            about.getView().findViewById(R.id.rl_slid_1).performClick();
        }
        idle();
        assertSame("eleven taps open nothing", about, activity.getCoverFragmentManager().getTopFragment());
        about.getView().findViewById(R.id.rl_slid_1).performClick();
        idle();
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof DgViewFragment);

        DgConfigFragment config = new DgConfigFragment();
        activity.getCoverFragmentManager().startFragment(config);
        idle();
        config.getView().findViewById(R.id.switch_simulate).performClick();
        ((EditText) config.getView().findViewById(R.id.simulate_configure_edit)).setText("27");
        config.getView().findViewById(R.id.dg_commit).performClick();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", 0);
        // getInt returns -1 for a missing key, so these asserts also show both keys were written.
        assertEquals(2, sp.getInt("com.torbedor.iReader.UrlType", -1));
        assertEquals(27, sp.getInt("com.torbedor.iReader.configure", -1));
    }

    private static void idle() {
        // Advances the main looper by 500 ms of scheduler time, running tasks posted or delayed
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
