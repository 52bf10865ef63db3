/*
 * Checks PackageUtil two ways: installApk leaves a downloaded file readable by others but not
 * writable by group or others, and starts an activity for it; the version check answers from a
 * package put into Robolectric's shadow package manager.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** 安装下载的 apk: 交给系统安装器读取, 别的应用不能改写文件 */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

    @Test
    public void downloadedApkIsReadableButNotWritableByOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Four bytes suffice: only permissions and the intent are checked, not the contents.
            out.write(new byte[]{'P', 'K', 3, 4});
        }

        PackageUtil.installApk(app, apk.getAbsolutePath());

        // getPosixFilePermissions needs a POSIX file system; elsewhere it throws
        // UnsupportedOperationException.
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(apk.toPath());
        assertTrue("the installer reads it", perms.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(perms.contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(perms.contains(PosixFilePermission.GROUP_WRITE));
        // Only the intent's MIME type is checked, not its action or data.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    /** 已装的包版本低于要求: 先查过一次 (记入已装名单) 也仍按版本判断 */
    @Test
    public void installedPackageBelowTheVersionIsNotEnough() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        info.versionCode = 5;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);

        // Runs first, so the version checks come after the package is already known.
        assertTrue(PackageUtil.isPackageInstalled(app, "com.example.player"));
        assertFalse(PackageUtil.isVersionAtLeast(app, "com.example.player", 10));
        // 5 against 10 fails while 5 against 5 passes: the bound is inclusive.
        assertTrue(PackageUtil.isVersionAtLeast(app, "com.example.player", 5));
    }
}
