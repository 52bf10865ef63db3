/*
 * Drives PermissionUtils.checkCameraPermission from end to end under Robolectric. The check starts
 * PermissionActivity, and the test builds that activity from the started intent. It then finds the
 * camera request the activity made through its shadow and hands back a result through
 * onRequestPermissionsResult. The action passed in counts its runs, so each case checks whether
 * the answer let it run.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import backend.StandInServer;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.activity.PermissionActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** 相机权限: 没有时经 PermissionActivity 向系统申请; 允许后接着做事, 拒绝时弹出去设置的对话框 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void grantedRequestRunsTheActionAndADenialOffersTheSettings() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(ActivityBase.class).setup();
        AtomicInteger runs = new AtomicInteger();
        // Without the permission, checkCameraPermission returns false and holds the action back
        // until the answer arrives.
        assertFalse(PermissionUtils.checkCameraPermission(runs::incrementAndGet));
        PermissionActivity asking = answer(new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted answer runs the action once and finishes PermissionActivity.
        assertEquals(1, runs.get());
        assertTrue(asking.isFinishing());

        // This revokes the grant that answer gave in the first round, so the second check has to
        // ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PermissionUtils.checkCameraPermission(runs::incrementAndGet);
        answer(new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves the count at 1 and shows the dialog pointing to the settings.
        assertEquals(1, runs.get());
        assertTrue(PermissionUtils.isDialogShowing());
    }

    @Test
    public void interruptedRequestDoesNotRunTheAction() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(ActivityBase.class).setup();
        AtomicInteger runs = new AtomicInteger();
        assertFalse(PermissionUtils.checkCameraPermission(runs::incrementAndGet));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // 申请被打断时系统交回空的结果
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        // Idling the main looper runs anything the result handler posted before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runs.get());
    }

    /** The system's answer to the request the PermissionActivity that was started makes */
    private static PermissionActivity answer(int[] results) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request must ask for the camera permission alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        if (results[0] == PackageManager.PERMISSION_GRANTED) {
            // Granting on the application shadow as well keeps any later permission check
            // consistent with the granted answer delivered next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idling lets follow-up work posted to the main looper finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
