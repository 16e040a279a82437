/*
 * Runs the whole download path: Downloader.startDownload as Lua calls it, DownloadService built by
 * Robolectric from the intent it started, the notification's buttons delivered as broadcasts, and
 * the install screen opened at the end. TestServer serves DATA and can hold back partway through
 * the body. The notification's title and status, the saved current task and the server's recorded
 * requests show each step. Tests cover a finished install, an MD5 mismatch, a file already
 * present, pause and resume, cancel, a restart with a null intent, and defaults for bad arguments.
 */
package lantarex.game.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.await;
import static testing.TestServer.md5;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbetia.gamehallkzru.R;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.cocos2dx.lua.StartApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    static final byte[] DATA = new byte[600000];
    /**
     * Lua's strings: the notification title, the status texts and the toast shown when a download
     * starts, all of which the tests read back.
     */
    static final String MESSAGES = "{\"str_title\":\"Hall\",\"str_downloading\":\"Fetching\",\"str_paused\":\"On hold\",\"start_tip\":\"Here we go\"}";

    static {
        // A fixed seed gives the same bytes, and so the same MD5, in every run.
        new Random(7).nextBytes(DATA);
    }

    Application app;
    NotificationManager nm;
    TestServer server;
    File dir;
    ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launched before each test, so the app's start-up has run before startDownload is called.
        StartApp.launch();
        server = new TestServer();
        server.body = DATA;
        dir = new File(app.getFilesDir(), "dl");
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Lua's call; Android then creates the service with the intent that it started.
    private void start(String md5, String name) {
        Downloader.startDownload(server.url("/f"), md5, dir.getPath(), name, MESSAGES);
        // Flags 0 and start id 1; press later passes start id 2 for the next command.
        service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    // The notification's button sends its broadcast; Android hands the service the intent that the receiver started.
    private void press(int requestCode) throws Exception {
        // FLAG_NO_CREATE returns only a pending intent the notification already registered, or
        // null otherwise, so pressing a button that was never posted fails here; code 2 pauses or
        // resumes and code 3 cancels.
        PendingIntent.getBroadcast(app, requestCode, new Intent("lantarex.download.click"), PendingIntent.FLAG_NO_CREATE).send();
        // Running the main looper delivers the broadcast, whose receiver starts the service with
        // the click's intent.
        shadowOf(Looper.getMainLooper()).idle();
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    private String notice() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (all.isEmpty()) {
            return null;
        }
        // Inflates the first notification's RemoteViews so its title and status can be read back
        // as title/status, for example Hall/Fetching.
        View v = all.get(0).contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.title)).getText() + "/" + ((TextView) v.findViewById(R.id.status)).getText();
    }

    private Intent opened() throws Exception {
        // An array holds the result because the lambda can only capture effectively final locals.
        Intent[] seen = new Intent[1];
        await(() -> (seen[0] = shadowOf(app).getNextStartedActivity()) != null);
        return seen[0];
    }

    private boolean taskSaved() {
        return DownloadUtils.readCurrentTask(app) != null;
    }

    // Downloads until the server holds back after 300000 bytes, then pauses; the task's thread has stopped on return.
    private void startPaused() throws Exception {
        server.gateAt = 300000;
        start(md5(DATA), "hall.apk");
        assertTrue(await(() -> "Hall/Fetching".equals(notice())));
        assertTrue(taskSaved());
        press(2);
        assertEquals("Hall/On hold", notice());
        // Clearing the notification lets the next await see only a notice posted after the gate
        // opens, which is the task's final report while paused.
        nm.cancelAll();
        server.gate.countDown();
        assertTrue(await(() -> "Hall/On hold".equals(notice())));
    }

    private void assertInstalled() throws Exception {
        Intent install = opened();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(dir, "hall.apk")), install.getData());
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "hall.apk").toPath()));
        // After installing, the notification is gone and the saved task has been removed.
        assertTrue(await(() -> notice() == null && !taskSaved()));
    }

    @Test
    public void downloadsShowsProgressThenInstalls() throws Exception {
        server.gateAt = 300000;
        start(md5(DATA), "hall.apk");
        assertEquals("Here we go", ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> "Hall/Fetching".equals(notice())));
        server.gate.countDown();
        assertInstalled();
    }

    @Test
    public void md5MismatchDeletesTheFile() throws Exception {
        start("0123456789abcdef0123456789abcdef", "hall.apk");
        // Exactly one request is made, and the task is cleared once the MD5 fails to match.
        assertTrue(await(() -> server.calls.size() == 1 && !taskSaved()));
        assertTrue(await(() -> !new File(dir, "hall.apk").exists() && notice() == null));
        // No install screen is opened for a file that failed its check.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fileAlreadyThereIsOpenedWithItsUri() throws Exception {
        dir.mkdirs();
        File file = new File(dir, "hall.zip");
        Files.write(file.toPath(), DATA);
        start(md5(DATA), "hall.zip");
        assertEquals(Uri.fromFile(file), opened().getData());
        // A file that already has the expected MD5 is opened without any request.
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void pauseThenResumeContinuesFromTheFileLength() throws Exception {
        startPaused();
        long have = new File(dir, "hall.apk").length();
        press(2);
        assertInstalled();
        // In this path each run makes a single request, so call 1 is the resumed one and asks for
        // bytes from the partial file's length onward.
        assertEquals("bytes=" + have + "-", server.calls.get(1).range);
    }

    @Test
    public void cancelClearsNotificationAndTaskForGood() throws Exception {
        server.gateAt = 300000;
        start(md5(DATA), "hall.apk");
        assertTrue(await(() -> "Hall/Fetching".equals(notice())));
        press(3);
        assertNull(notice());
        assertFalse(taskSaved());
        server.gate.countDown();
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mDownloadHelper"), "mPoolExecutor");
        assertTrue(await(() -> pool.getActiveCount() == 0)); // the task has stopped and made its last report
        // Still null: the stopped task's last report did not post the notification again.
        assertNull(notice());
    }

    @Test
    public void restartWithNullIntentResumesTheSavedTask() throws Exception {
        startPaused();
        Bundle task = DownloadUtils.readCurrentTask(app);
        service.destroy();
        // A null intent makes the service take its work from the task saved on disk.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
        assertInstalled();
        assertEquals("bytes=" + 300000 + "-", server.calls.get(1).range);

        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) { // a busy main thread: with little left, the task ends before download() returns
                if (line.contains("start_download_task")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        for (int i = 0; i < 3; i++) {
            // Each round leaves 100 bytes missing and restores the saved task, so the restarted
            // service has only a short tail to fetch.
            Files.write(new File(dir, "hall.apk").toPath(), Arrays.copyOf(DATA, DATA.length - 100));
            DownloadUtils.saveCurrentTask(app, task);
            Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
            assertInstalled();
        }
        ShadowLog.stream = log;
    }

    @Test
    public void harmlessMistakesGetDefaults() {
        // An empty MD5, a null path, an empty name and messages that are not JSON.
        Downloader.startDownload(server.url("/f"), "", null, "", "not json");
        Intent intent = shadowOf(app).getNextStartedService();
        // A null path falls back to the external storage root, an empty name to a default file
        // name, and unparseable messages to a default title.
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), intent.getStringExtra("file_path"));
        assertEquals("defalut_name.apk", intent.getStringExtra("file_name"));
        assertEquals("downloading a file ...", intent.getStringExtra("str_title"));
    }
}
