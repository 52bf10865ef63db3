/*
 * Builds an ErrorReport for EventType.OPEN_BOOK and checks the zip it writes: its path, the fields
 * in info.json, and that the loose info.json is removed after packing. The device id inside the
 * zip is compared with the parameters prepareReport returns, and null parameters give no report
 * and no zip.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.behavior.DeviceParams;
import app.event.EventType;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 错误上报: 公共参数和场景写进 info.json, 打包成 report/<用户>_<设备>.iz */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void errorReportZipsInfoJsonUnderTheUserAndDeviceName() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put(BaseReport.ERROR_MSG_KEY, "chapter 12 missing");
        ErrorReport report = new ErrorReport(EventType.OPEN_BOOK, params);

        // prepareReport both returns the parameters and writes the zip; buildZip is not called in
        // this test.
        Map<String, String> sent = report.prepareReport();

        // Built from the same sources as the report: user reader and device id abc would give
        // reader_abc.iz.
        String name = Account.getInstance().getUserName() + "_" + DeviceParams.getUserId(APP.getAppContext()) + ".iz";
        // getWorkDir() is joined with report directly, so it is expected to end with a separator.
        File zip = new File(PATH.getWorkDir() + "report", name);
        assertEquals(zip.getAbsolutePath(), new File(report.getZipPath()).getAbsolutePath());
        assertTrue(zip.exists());
        JSONObject info = new JSONObject(entry(zip, "info.json"));
        assertEquals("chapter 12 missing", info.getString(BaseReport.ERROR_MSG_KEY));
        // The scene is stored as the event code's decimal string.
        assertEquals(String.valueOf(EventType.OPEN_BOOK.getCode()), info.getString(BaseReport.SCENE_KEY));
        assertEquals("open book failed", info.getString("scene_message"));
        assertEquals(sent.get(BaseReport.DEVICE_ID_KEY), info.getString(BaseReport.DEVICE_ID_KEY));
        assertFalse("info.json is removed once packed", new File(report.workDir, "info.json").exists());
    }

    @Test
    public void withoutParamsThereIsNothingToPack() {
        ErrorReport report = new ErrorReport(EventType.OPEN_BOOK, null);

        assertNull(report.prepareReport());
        assertNull(report.buildZip());
    }

    /**
     * Returns the first entry with the given name as UTF-8 text, or fails the test naming the zip
     * when no entry matches.
     */
    private static String entry(File zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // read gives -1 at the end of the current entry, not of the whole zip, so only
                    // this entry is copied.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError(name + " not in " + zip);
    }
}
