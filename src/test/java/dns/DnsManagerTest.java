package dns;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.http.HttpDns;
import backend.NetBackend;
import backend.StandInServer;

import com.seltalia.fairyland.ReaderStartTest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Host mapping and DNS: the cloud config is fetched from the stand-in, which cannot sign it, so
 * the signature check with the key in the code refuses it and no mapping is applied. Names the
 * system cannot resolve fall back to the HTTP DNS answer; names nobody knows stay unknown. The reader
 * fetches the config when it starts, and its requests resolve through HttpDns.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    @Test
    public void unsignedConfigIsRefusedAndLookupFallsBackToHttpDns() throws Exception {
        StandInServer.start();
        int before = NetBackend.sDnsConfigRequests;
        DnsManager manager = DnsManager.getInstance();
        manager.startCheck();
        long end = System.currentTimeMillis() + 20000;
        while (NetBackend.sDnsConfigRequests == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(before + 1, NetBackend.sDnsConfigRequests); // fetched once, answered, not retried
        assertNull("unsigned config refused", manager.getConfig());
        assertEquals("http://php.example/zybk/api/x", manager.mapHost("http://php.example/zybk/api/x"));
        assertTrue(HttpDns.hostOverrides.isEmpty());

        List<InetAddress> found = new HttpDns().lookup("php.example");
        assertEquals(InetAddress.getLoopbackAddress(), found.get(0));
        try {
            new HttpDns().lookup("nobody.invalid");
            fail("an unknown name stays unknown");
        } catch (UnknownHostException expected) {
            // the system lookup's answer
        }
    }

    @Test
    public void theReaderFetchesTheConfigAtItsStartThroughHttpDns() throws Exception {
        HttpDns.ipCache.clear();
        int before = NetBackend.sDnsConfigRequests;
        ReaderStartTest.openShelf();
        waitUntil(() -> NetBackend.sDnsConfigRequests == before + 1);
        waitUntil(() -> HttpDns.ipCache.containsKey("127.0.0.1")); // the stand-in's address, as the client asked it
    }
}
