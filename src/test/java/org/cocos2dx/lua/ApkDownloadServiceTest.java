/*
 * Drives DownloadService against Robolectric's DownloadManager shadow, playing the system's part
 * by hand. start sends the service an intent with file name, description, URL and expected MD5,
 * and the service then either installs an existing file or enqueues one request. complete writes
 * the APK at the request's destination and broadcasts completion. installed then checks that the
 * next started activity is the package-archive view for that file. A background poller, found by
 * its stack frames, is followed until the download fails or is removed.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.md5;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadServiceTest {
    /**
     * Content of the finished download; tests compare its MD5 with the one given to the service.
     */
    static final byte[] APK = "the hall's new apk".getBytes();
    Application app;
    ShadowDownloadManager dm;
    File file;
    ServiceController<DownloadService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // one storage root, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The destination the service is expected to use: hall.apk in the public Downloads
        // directory.
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hall.apk");
    }

    private void start(String md5) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("filename", "hall.apk")
                .putExtra("description", "Hall update").putExtra("url", "http://localhost/hall.apk").putExtra("md5", md5);
        // startCommand runs onStartCommand with the intent, where the service chooses between
        // installing at once and enqueueing.
        service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    // The system ends the download as it would: the file at the request's destination, then the broadcast for its id.
    private void complete(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(dm.getRequest(id));
        file.getParentFile().mkdirs();
        // The file is written and the request marked successful before the broadcast, so
        // everything the service may read on receipt is already in place.
        Files.write(file.toPath(), APK);
        request.setBytesSoFar(APK.length);
        request.setTotalSize(APK.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast to the service's receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean installed() {
        // A null intent means no activity was started, so no install happened.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(file), intent.getData());
        return true;
    }

    /**
     * The count check means the unbounded scan ends: with exactly one request, some id counting up
     * from 0 is found.
     */
    private long onlyRequest() {
        assertEquals(1, dm.getRequestCount());
        for (long id = 0; ; id++) {
            if (dm.getRequest(id) != null) {
                return id;
            }
        }
    }

    @Test
    public void enqueuesThenInstallsWhenTheMd5Matches() throws Exception {
        start(md5(APK));
        long id = onlyRequest();
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(dm.getRequest(id));
        assertEquals("hall.apk", request.getTitle());
        assertEquals("Hall update", request.getDescription());
        assertEquals(Uri.fromFile(file), request.getDestination());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());

        complete(id);
        assertTrue(installed());
        // After handing off the install the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void md5Rule() throws Exception {
        // A well-formed digest that differs from the APK's blocks the install.
        start("0123456789abcdef0123456789abcdef");
        complete(onlyRequest());
        assertFalse(installed());

        // The file is removed so the next start does not find it already in place, and the
        // shadow's requests are reset so onlyRequest sees only the new one.
        file.delete();
        ShadowDownloadManager.reset();
        // An empty MD5 skips the check and installs whatever arrived.
        start("");
        complete(onlyRequest());
        assertTrue(installed());
    }

    private static Set<Thread> pollers() {
        // The poller is the service's first anonymous class, DownloadService$1; any thread with
        // one of its frames on the stack counts.
        Set<Thread> pollers = new HashSet<Thread>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(DownloadService.class.getName() + "$1"))) {
                pollers.add(thread);
            }
        });
        return pollers;
    }

    @Test
    public void progressIsPolledUntilTheDownloadFailsOrIsRemoved() throws Exception {
        for (boolean fails : new boolean[] {true, false}) {
            // Threads from the earlier pass may still be alive, so those seen before start are
            // subtracted.
            Set<Thread> before = pollers();
            ShadowDownloadManager.reset();
            start("");
            Thread.sleep(300); // it has asked once, while the size is still unknown (0)
            Set<Thread> poller = pollers();
            poller.removeAll(before);
            assertEquals(1, poller.size());
            long id = onlyRequest();
            // A failed status and a removed request must each end the poller; the loop runs both
            // cases.
            if (fails) {
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(dm.getRequest(id))).setStatus(DownloadManager.STATUS_FAILED);
            } else {
                app.getSystemService(DownloadManager.class).remove(id);
            }
            Thread thread = poller.iterator().next();
            // A poller still running after three seconds fails the test.
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void restartWithNoIntentStops() {
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        // A restart with a null intent has nothing to download, so the service stops itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void fileAlreadyThere() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), APK);
        // An existing file whose digest matches, compared regardless of letter case, is installed
        // at once without enqueueing.
        start(md5(APK).toUpperCase());
        assertTrue(installed());
        assertEquals(0, dm.getRequestCount());

        // A mismatching existing file is deleted and downloaded afresh; nothing installs until
        // that download completes.
        start(md5(new byte[1]));
        assertFalse(file.exists());
        onlyRequest();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
