/*
 * Exercises HttpNetBinder's id-based requests against StandInServer. A published 64 KB payload is
 * downloaded to a file, and the callback's type 7 message carries a DATA_ON_FILE that describes
 * the written file. A second request is canceled right after it starts and must report no file.
 * requestMap is checked to hold the first id right after the call and to lack the second after
 * cancel.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network service the modules get: each request hands back an id; a file request writes the
 * file and reports it, a canceled id reports nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpNetBinderTest {

    @Test
    public void requestByIdAndCancelById() throws Exception {
        StandInServer.start();
        byte[] data = new byte[64 * 1024];
        // A fixed seed gives the same 65536 bytes on every run, so a failure can be reproduced.
        new Random(3).nextBytes(data);
        String url = NetBackend.publish("plugin.zip", data);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plugin.zip");
        HttpNetBinder binder = new HttpNetBinder();
        CountDownLatch done = new CountDownLatch(1);
        List<Object> files = new ArrayList<>();
        // Only message type 7 is recorded, and the latch lets the test wait up to 20 seconds for
        // it.
        int id = binder.getUrlFile(url, target.getPath(), (msgType, vars) -> {
            if (msgType == 7) {
                files.add(vars);
                done.countDown();
            }
        });
        assertTrue(binder.requestMap.containsKey(id));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        DATA_ON_FILE file = (DATA_ON_FILE) files.get(0);
        assertEquals(target.getPath(), file.filePathName);
        // fileWriteLength must equal the whole payload, 65536 bytes, and the file on disk is then
        // compared byte for byte.
        assertEquals(data.length, file.fileWriteLength);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        List<Integer> events = new ArrayList<>();
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.zip");
        int second = binder.getUrlFile(url, other.getPath(), (msgType, vars) -> events.add(msgType));
        binder.cancelHttpChannel(second);
        // Gives the canceled download time to report anything it still would; after 800 ms no type
        // 7 message may have arrived.
        Thread.sleep(800);
        assertFalse(events.contains(7));
        assertFalse(binder.requestMap.containsKey(second));
    }
}
