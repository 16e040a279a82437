/*
 * Checks the application's channel choice, the SpecialInterfaces calls used from the script side,
 * the alarm notification receiver and the install-referrer receiver. Broadcasts go to the real
 * application, and the main looper is idled so receivers have run before assertions. AppMeta
 * changes the manifest metadata the code reads. Logs captured by ShadowLog show analytics calls
 * that have no other visible effect.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.await;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorbetia.gamehallkzru.R;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import testing.AppMeta;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any log line under the tag contains the text, not only when it matches exactly.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void applicationPicksTheChannel() {
        GameApplication application = (GameApplication) app;
        // The channel is already set from metadata by the time the test runs, and the tracker
        // exists.
        assertEquals("GooglePlay", GameApplication.channel);
        assertNotNull(GameApplication.tracker());
        AppMeta.get().putString("UMENG_CHANNEL2", "Second");
        // onCreate rereads metadata each time. UMENG_CHANNEL2 alone changes nothing,
        // PROBABILITYOF2 at 100 picks it, and at 0 the first channel returns.
        application.onCreate();
        assertEquals("GooglePlay", GameApplication.channel);
        AppMeta.get().putInt("PROBABILITYOF2", 100);
        application.onCreate();
        assertEquals("Second", GameApplication.channel);
        AppMeta.get().putInt("PROBABILITYOF2", 0);
        application.onCreate();
        assertEquals("GooglePlay", GameApplication.channel);
    }

    @Test
    public void luaInfoAndAnalyticsCalls() throws Exception {
        ActivityController<? extends Activity> started = StartApp.launch();
        // Debug mode makes the analytics SDK write logs, which the log check below relies on.
        MobclickAgent.setDebugMode(true);
        SpecialInterfaces.setUidInJava(42);
        SpecialInterfaces.onPanelBegin("lobby");
        SpecialInterfaces.onPanelEnd("lobby");
        // Umeng's page tracker keeps the ended page until the pause saves it
        assertTrue(ReflectionHelpers.getStaticField(Class.forName("com.umeng.analytics.pro.bd"), "b").toString().contains("\"page_name\":\"lobby\""));
        SpecialInterfaces.onGameEvent("bonus");
        SpecialInterfaces.removeUidInJava(42);
        SpecialInterfaces.reportError("boom");
        assertTrue(await(() -> logged("MobclickAgent", "Appkey is missing"))); // Umeng's worker has it, and says that no app key is set
        started.pause();
        // Pausing the activity is what makes the events logger record deactivation for this
        // package.
        assertTrue(logged("AppEventsLogger", "deactivateApp com.dorbetia.gamehallkzru"));

        assertEquals("GooglePlay", SpecialInterfaces.getChannelName());
        // With UMENG_CHANNEL removed from the metadata, the name falls back to UNKNOWN.
        AppMeta.get().remove("UMENG_CHANNEL");
        assertEquals("UNKNOWN", SpecialInterfaces.getChannelName());
        assertEquals("lantarex", SpecialInterfaces.getAccountsName());
        assertEquals("google", SpecialInterfaces.getPaymentName());

        // Each helper class answers for its own names: true for a public static method, false for
        // the other names, including sLastUpload.
        assertTrue(SpecialInterfaces.isMethodStaticAndPublic("shareWeb"));
        assertFalse(SpecialInterfaces.isMethodStaticAndPublic("realShareLinkToVK"));
        assertTrue(UploadHelper.isMethodStaticAndPublic("upload"));
        assertFalse(UploadHelper.isMethodStaticAndPublic("doUploadImage"));
        assertTrue(AvatarHelper.isMethodStaticAndPublic("uploadImage"));
        assertFalse(AvatarHelper.isMethodStaticAndPublic("sLastUpload"));

        // startDownload downloads nothing here; it opens the store details page for the app's own
        // package in com.android.vending.
        SpecialInterfaces.startDownload("http://localhost/hall.apk", "hall.apk", "Hall", "");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.dorbetia.gamehallkzru", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
    }

    @Test
    public void alarmPostsANotificationThatOpensTheApp() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        broadcast(new Intent("com.dorbetia.gamehallkzru.alarm.notify").putExtra("_gh_notify_title", "Daily bonus")
                .putExtra("_gh_notify_content", "Come back").putExtra("_gh_notify_reqcode", 7).putExtra("_gh_notify_extra", "bonus"));
        // The request code from the intent becomes the notification id, so 7 finds it.
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Daily bonus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Firing the content intent opens AppActivity and carries _gh_notify_extra over as
        // _gh_extra.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bonus", open.getStringExtra("_gh_extra"));

        nm.cancelAll();
        // Any other action is ignored and posts nothing.
        new AlarmReceiver().onReceive(app, new Intent("com.dorbetia.gamehallkzru.other"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void installReferrerIsHandedToAnalytics() {
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=hall"));
        // Only the referrer value is stored in gaInstallData; no other key appears.
        assertEquals("utm_source=hall", app.getSharedPreferences("gaInstallData", 0).getString("referrer", null));
        assertNull(app.getSharedPreferences("gaInstallData", 0).getString("other", null));
    }
}
