/*
 * Runs ConfigManager as a startup task against a published task 9 config and reads the results
 * back from SPHelper. It also feeds DNS configs with empty and bogus signatures to parseDnsConfig.
 */
package app.bookshelf;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import task.TaskManager;

/** 远程配置: 启动时取服务端任务 9 的配置存下; 域名表须带代码里公钥可验的签名, 替身没有私钥, 拒收 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void serverConfigIsAppliedAtStartup() throws Exception {
        StandInServer.start();
        // interval 30 is stored as 30000, seconds to milliseconds, and shelfMsgSwitch N turns the
        // head recommend switch off.
        NetBackend.publishTask(9, "7", 0, "{\"interval\":30,\"shelfMsgSwitch\":\"N\"}", 0);
        TaskManager.getInstance().startTask(RuntimeEnvironment.getApplication(), new ConfigManager(), "N");
        TaskManager.getInstance().flush();
        waitUntil(() -> SPHelper.getInstance().getLong(ConfigManager.KEY_UPLOAD_BOOKSTORE_DELAY, 0) == 30000);
        assertFalse(SPHelper.getInstance().getBoolean(ConfigManager.KEY_BOOKSHELF_HEAD_RECOMMEND_SWITCH, true));
    }

    @Test
    public void unsignedDnsConfigIsRefused() {
        // The domain list is escaped so it sits as a JSON string inside the value field.
        String value = "[{\\\"domain\\\":\\\"php.example\\\",\\\"ips\\\":[\\\"127.0.0.1\\\"]}]";
        assertNull(ConfigManager.parseDnsConfig("{\"value\":\"" + value + "\",\"sign\":\"\"}"));
        assertNull(ConfigManager.parseDnsConfig("{\"value\":\"" + value + "\",\"sign\":\"AAAA\"}"));
    }
}
