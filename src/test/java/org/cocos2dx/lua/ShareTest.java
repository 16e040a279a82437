/*
 * Covers sharing through WeChat, Facebook, Messenger and VK, and the StatCenter that tracks share
 * tasks. WeChat shares return a task id whose state StatCenter holds. Answers arrive through
 * WXEntryActivity, and a new share or a return to the app ends a pending one. Facebook and VK
 * answer through activity results, after which checkShareResult reports suc, fail or empty. Native
 * graphics mode makes Bitmap real, so image writes a PNG that can be decoded again.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.cocos2dx.lib.common.StatCenter.EXPIRED;
import static org.cocos2dx.lib.common.StatCenter.FAIL;
import static org.cocos2dx.lib.common.StatCenter.NOTFOUND;
import static org.cocos2dx.lib.common.StatCenter.OK;
import static org.cocos2dx.lib.common.StatCenter.RUNNING;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.vk.sdk.VKSdk;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.common.StatCenter;
import org.cocos2dx.lua.wxapi.WXEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import testing.AppMeta;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    static final String URL = "http://localhost/hall";
    /**
     * StatCenter is one shared instance, so a state set by one call is seen by the next.
     */
    final StatCenter stat = StatCenter.getInstance();
    ActivityController<? extends Activity> app;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        app = StartApp.launch();
        activity = app.get();
    }

    private String image() throws Exception {
        // A 300 by 200 image filled with one colour; the width is read back later from the VK
        // dialog.
        File file = new File(activity.getFilesDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3300);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    // WeChat answers by launching WXEntryActivity, which the SDK hands the response.
    private void weChatAnswers(int errCode) {
        // The entry activity finishes itself once it has passed the response on.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    // Android answers the screen that the app started for result.
    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Feeds the answer to the next activity the app started for result and returns it, so its
        // intent and request code can be checked.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private VKShareDialog vkDialog() {
        // Idling lets the pending fragment transaction commit, so the dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (VKShareDialog) activity.getFragmentManager().findFragmentByTag(SpecialInterfaces.VK_SHARE_DIALOG);
    }

    private void press(VKShareDialog dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weChatShareTasks() throws Exception {
        String web = SpecialInterfaces.shareWeb(URL, "Hall", "Play", "weixin");
        // getStat with false only peeks; with true a finished state is read once and removed.
        assertEquals(RUNNING, stat.getStat(web, false));
        weChatAnswers(0);
        assertEquals(OK, stat.getStat(web, true));

        // Task ids are the prefix plus a 13-digit millisecond time, so two shares in the same
        // millisecond would get the same id; sleeping 2 ms keeps them apart.
        Thread.sleep(2);
        String img = SpecialInterfaces.shareImage(image(), "Circle");
        assertNotEquals(web, img);
        // A non-zero error code, here -2, marks the task failed.
        weChatAnswers(-2);
        assertEquals(FAIL, stat.getStat(img, true));

        Thread.sleep(2);
        // Platform names match regardless of case, and starting the second share fails the first,
        // still-pending one.
        String first = SpecialInterfaces.shareWeb(URL, "Hall", "Play", "WEIXIN");
        Thread.sleep(2);
        String second = SpecialInterfaces.shareImage(image(), "CIRCLE");
        assertEquals(FAIL, stat.getStat(first, true));
        app.pause().resume(); // back without WeChat's answer
        assertEquals(FAIL, stat.getStat(second, true));

        // An unknown platform fails at once.
        assertEquals(FAIL, stat.getStat(SpecialInterfaces.shareWeb(URL, "Hall", "Play", "QQ"), true));
    }

    @Test
    public void fireAndForgetSharesLeaveTheLastTask() throws Exception {
        String task = SpecialInterfaces.shareWeb(URL, "Hall", "Play", "WEIXIN");
        // The one-shot share calls fail the running task and leave the last task as the empty id.
        SpecialInterfaces.shareWebToWeixin(URL, "Hall", "Play");
        assertEquals(FAIL, stat.getStat(task, true));
        SpecialInterfaces.shareWebToCircle(URL, "Hall", "Play");
        SpecialInterfaces.shareImageToWeixin(image());
        SpecialInterfaces.shareImageToCircle(image());
        assertEquals("", ShareManager.getLastShareTask());
        // The empty id reads as running on a peek.
        assertEquals(RUNNING, stat.getStat("", false));
    }

    @Test
    public void appIdFromManifestOrUrl() throws Exception {
        // WX_APPID in the metadata sets the app id at launch.
        AppMeta.get().putString("WX_APPID", "wx-manifest");
        StartApp.launch();
        assertEquals("wx-manifest", ShareManager.sWxAppID);
        try (TestServer server = new TestServer()) {
            server.body("wx-served");
            // With WX_APPID_URL set, launch fetches the id from it in the background, so the test
            // waits for it to replace the metadata value.
            AppMeta.get().putString("WX_APPID_URL", server.url("/appid"));
            StartApp.launch();
            assertTrue(TestServer.await(() -> "wx-served".equals(ShareManager.sWxAppID)));
        }
    }

    @Test
    public void facebookSharesAnswerThroughTheActivity() throws Exception {
        SpecialInterfaces.shareLinkToFacebook(URL, "Hall", "Play");
        ShadowActivity.IntentForResult link = answer(Activity.RESULT_OK, null);
        // A link share opens the share dialog with the URL as data, under SHARE_REQUEST_CODE.
        assertEquals(ShareDialog.ACTION_SHARE, link.intent.getAction());
        assertEquals(Uri.parse(URL), link.intent.getData());
        assertEquals(SpecialInterfaces.SHARE_REQUEST_CODE, link.requestCode);
        // A result is handed out once; the next check finds none and says empty.
        assertEquals("suc", SpecialInterfaces.checkShareResult());
        assertEquals("empty", SpecialInterfaces.checkShareResult());

        SpecialInterfaces.shareImageToFacebook(image());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("fail", SpecialInterfaces.checkShareResult());

        SpecialInterfaces.shareImageToMessenger(image());
        // An OK result that carries an error extra still counts as a failure.
        assertEquals(MessageDialog.ACTION_MESSAGE, answer(Activity.RESULT_OK, new Intent().putExtra("error", "offline")).intent.getAction());
        assertEquals("fail", SpecialInterfaces.checkShareResult());
    }

    @Test
    public void vkLogsInThenShares() throws Exception {
        SpecialInterfaces.shareLinkToVK("Hall", "Play with us", "", URL);
        // Without a VK login the login screen comes first; cancelling it fails the share.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("fail", SpecialInterfaces.checkShareResult());

        SpecialInterfaces.shareLinkToVK("Hall", "Play with us", image(), URL);
        // A token in the login result completes the login. The share dialog then shows the text,
        // link title, URL and the decoded image.
        assertEquals(VKSdk.ACTION_LOGIN, answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "t")).intent.getAction());
        VKShareDialog dialog = vkDialog();
        assertEquals("Hall", dialog.text);
        assertEquals("Play with us", dialog.linkTitle);
        assertEquals(URL, dialog.linkUrl);
        assertEquals(300, dialog.images[0].mImageData.getWidth());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("suc", SpecialInterfaces.checkShareResult());

        SpecialInterfaces.shareLinkToVK("Hall", "Again", "", URL); // logged in: no login screen
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        dialog = vkDialog();
        // An empty image path leaves the dialog without images.
        assertNull(dialog.images);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("fail", SpecialInterfaces.checkShareResult());
    }

    @Test
    public void statCenterRules() {
        // Ids are the prefix followed by 13 digits.
        assertTrue(stat.genTaskId("share_").matches("share_\\d{13}"));
        stat.pending("run", System.currentTimeMillis() + 60000);
        assertEquals(RUNNING, stat.getStat("run", true));
        assertEquals(RUNNING, stat.getStat("run", true)); // a running task stays
        stat.setOK("run");
        assertEquals(OK, stat.getStat("run", false));
        assertEquals(OK, stat.getStat("run", true));
        // A finished task survives peeks and is removed by the first consuming read.
        assertEquals(NOTFOUND, stat.getStat("run", true));

        stat.pending("late", System.currentTimeMillis() - 1);
        // A deadline in the past makes the task expired, and that state is removed even by a peek.
        assertEquals(EXPIRED, stat.getStat("late", false));
        assertEquals(NOTFOUND, stat.getStat("late", false));

        stat.setFail("unknown"); // only a known task changes
        assertEquals(NOTFOUND, stat.getStat("unknown", false));
        // addFail creates the task already failed.
        stat.addFail("added");
        assertEquals(FAIL, stat.getStat("added", true));
    }
}
