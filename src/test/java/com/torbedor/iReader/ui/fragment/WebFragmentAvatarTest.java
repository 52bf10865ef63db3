/*
 * Runs the avatar change started from a web page, end to end. An upfile command from the page's
 * JavascriptAction opens a picker chooser. The picked image, a 400x400 PNG served through the
 * shadow ContentResolver, goes to ActivityUploadIconEdit. Its OK button crops and uploads the
 * image, and ShellBackend stores the result. The editor's result Intent is then delivered back to
 * the web page's activity. The page must then load a javascript call with the picture id into the
 * WebView.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import backend.ShellBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** 网页上换头像: 页面发 upfile, 从相册选一张图, 按取景框裁剪后上传, 服务端存下裁出的图并回图片 id, 页面的回调收到它 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentAvatarTest {

    @Test
    public void aPictureFromTheAlbumIsCroppedAndUploaded() throws Exception {
        String base = StandInServer.start();
        URL.useServer(base);
        // A unique user per run, so the AVATARS entry read later belongs to this run.
        String user = "avatar_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        // The flow runs with the CAMERA permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/media/7"); // 相册里一张 400x400 的图
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400x400 image, lossless PNG. Any crop inside the frame gives smaller sides,
        // which the width and height check relies on.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        WebFragment page = WebFragment.createWithUrl(base + ShellBackend.PAGE_PATH + "me");
        activity.getCoverFragmentManager().startFragment(page);
        waitUntil(() -> page.getProgressView() != null);
        CustomWebView web = page.getProgressView().getWebView();
        JavascriptAction js = (JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
        // Cb is the callback name the page passes; it comes back below in javascript:cb(...).
        js.do_command("{\"Data\":{\"Enable\":\"upfile\",\"Callback\":\"cb\"}}");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        // Answers the chooser with the picked Uri, which leads to starting the crop editor.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityUploadIconEdit editor = Robolectric.buildActivity(ActivityUploadIconEdit.class, edit).setup().get();
        // OK crops to the frame and uploads; the editor finishes once the server has answered.
        editor.findViewById(R.id.upload_icon_edit_ok).performClick();
        waitUntil(editor::isFinishing);

        byte[] stored = ShellBackend.AVATARS.get(user);
        Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The stored upload is the cropped image, so both sides are under the source's 400.
        assertTrue(avatar.getWidth() + "x" + avatar.getHeight(), avatar.getWidth() < 400 && avatar.getHeight() < 400);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String picId = result.getStringExtra(ActivityUploadIconEdit.KEY_UPLOAD_STATE);
        // The editor's result carries the server's picture id, 16 characters long.
        assertEquals(16, picId.length());
        // 确认页的结果回到网页: 页面给的回调收到图片 id
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        // The page's callback is invoked by loading a javascript URL with the id quoted as its
        // argument.
        waitUntil(() -> ("javascript:cb('" + picId + "')").equals(shadowOf(web).getLastLoadedUrl()));
    }
}
