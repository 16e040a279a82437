/*
 * Drives DownloadHelper against a local TestServer serving the 600000-byte DownloaderTest.DATA
 * into one file under the app's files directory. The listener records every status in order, and
 * tests poll that list with await until the expected tail appears. Together they cover pause and
 * resume with a Range request, cancel, how an existing file is compared with the server's length,
 * pausing a task still waiting for a pool thread, and the MD5 check.
 */
package lantarex.game.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.TestServer.await;
import static testing.TestServer.md5;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    /**
     * Written by download threads and read by the test thread, hence the copy-on-write list.
     */
    final List<DownloadStatus> seen = new CopyOnWriteArrayList<DownloadStatus>();
    final DownloadListener listener = (id, ds, extra) -> seen.add(ds);
    TestServer server;
    File file;
    DownloadHelper helper;
    Model model;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        server.body = DownloaderTest.DATA;
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "model.bin");
        helper = new DownloadHelper(new DefaultDataSourceImpl(RuntimeEnvironment.getApplication()));
        model = new Model(server.url("/m"), file.getPath());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private boolean ended(DownloadStatus... last) {
        // Takes a snapshot, so the size and the sublist come from the same contents while a
        // download thread keeps appending.
        List<DownloadStatus> now = Arrays.asList(seen.toArray(new DownloadStatus[0]));
        int n = now.size();
        // True when the last statuses match in order: with seen [DOWNLOADING, FLUSH, PAUSED],
        // ended(FLUSH, PAUSED) holds but ended(PAUSED, FLUSH) does not.
        return n >= last.length && now.subList(n - last.length, n).equals(Arrays.asList(last));
    }

    // Pauses after 300000 bytes; the task's thread has stopped on return.
    private int downloadAndPause() throws Exception {
        server.gateAt = 300000;
        int id = helper.download(model, listener);
        assertEquals(helper.getDownloadId(model), id);
        assertTrue(await(() -> seen.contains(DownloadStatus.DOWNLOADING)));
        helper.pause(id);
        // Opening the gate only after pause means the held-back thread, once its read resumes, is
        // expected to stop with FLUSH then PAUSED rather than FINISH.
        server.gate.countDown();
        assertTrue(await(() -> ended(DownloadStatus.FLUSH, DownloadStatus.PAUSED)));
        return id;
    }

    @Test
    public void downloadPauseResumeAndQuery() throws Exception {
        int id = downloadAndPause();
        assertEquals(DownloadStatus.PAUSED, helper.queryStatus(id));
        assertEquals(600000, helper.queryExtra(id).total);
        assertTrue(file.length() >= 200000 && file.length() < 600000);

        assertEquals(id, helper.download(model, listener)); // the same model again resumes it
        assertTrue(await(() -> ended(DownloadStatus.FINISH)));
        assertArrayEquals(DownloaderTest.DATA, Files.readAllBytes(file.toPath()));
        // Calls 0 and 1 are the first run's length query and body, and 2 and 3 are the resume's;
        // the resumed body starts at the 300000 bytes already written.
        assertEquals("bytes=" + 300000 + "-", server.calls.get(3).range);
        // A finished download is no longer tracked, so its status reads null.
        assertNull(helper.queryStatus(id));
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        int id = downloadAndPause();
        helper.cancel(id, true);
        assertFalse(file.exists());
        assertNull(helper.queryStatus(id));
    }

    @Test
    public void dataSourceComparesTheFileWithTheServersLength() throws Exception {
        Files.write(file.toPath(), DownloaderTest.DATA);
        helper.download(model, listener);
        assertTrue(await(() -> ended(DownloadStatus.FINISH)));
        assertEquals(1, server.calls.size()); // complete already: only the length was asked

        seen.clear();
        // Calls 1 and 2 are this second run's length query and its body request.
        Files.write(file.toPath(), new byte[700000]);
        helper.download(model, listener);
        assertTrue(await(() -> ended(DownloadStatus.FINISH)));
        assertNull(server.calls.get(2).range); // longer than the server's: downloaded whole again
        assertArrayEquals(DownloaderTest.DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pausedWhilePendingLeavesThePoolQueue() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        helper = new DownloadHelper((url, headers, offset, length) -> {
            busy.await();
            // Each of the five worker threads blocks here until busy is released, which leaves the
            // sixth task in the queue.
            return new DataResult(0, null);
        });
        for (int i = 0; i < 6; i++) { // the pool runs 5; the sixth waits in its queue
            model = new Model(server.url("/" + i), file.getPath() + i);
            helper.download(model, listener);
        }
        helper.pause(helper.getDownloadId(model));
        // Pausing the queued task takes it out of the executor's queue, so it is not left there to
        // run and then stop.
        assertEquals(0, helper.queueSize());
        helper.resume(helper.getDownloadId(model));
        assertEquals(1, helper.queueSize()); // queued once, so it runs once
        // Unblocks the five workers so their threads can end after the test.
        busy.countDown();
    }

    @Test
    public void md5CheckIgnoresCaseAndFailsOnMismatchOrMissingFile() throws Exception {
        Files.write(file.toPath(), DownloaderTest.DATA);
        // An upper-case hex digest still matches the file.
        assertTrue(DownloadUtils.checkFileByMd5(md5(DownloaderTest.DATA).toUpperCase(), file));
        assertFalse(DownloadUtils.checkFileByMd5(md5(new byte[1]), file));
        assertFalse(DownloadUtils.checkFileByMd5(md5(DownloaderTest.DATA), new File(file.getPath() + ".none")));
    }
}
