/*
 * Drives UploadHelper and AvatarHelper from a launched activity. Every screen they start for a
 * result is answered by answer, which first writes a picture to the intent's EXTRA_OUTPUT, as a
 * camera or crop screen would. Gallery answers content queries for picked and scanned images.
 * Results are read from the helpers' status and result getters, from the multipart bodies that
 * TestServer records, and from the JSON messages that Cocos2dxLuaJavaBridge records for Lua.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.await;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.StartApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    Activity activity;
    TestServer server;
    String url;

    /** The gallery's provider: a content: Uri whose DATA column is the picked file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by a test before a content: Uri is resolved; it is the single DATA value that every
         * query returns.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the projection and selection and returns one row, so any content: Uri under
         * either authority resolves to path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        // The media scanner's answer for the file that a camera is to write: the file itself.
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The extra holds a file: Uri for the argument, so the caller is pointed back at the
            // very path it asked about.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = StartApp.launch().get();
        server = new TestServer();
        // The body of every successful response, which an upload reports back as the image's URL.
        server.body("http://img/1.jpg");
        url = server.url("/up");
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Also registered under the MediaStore authority, so the platform's media calls reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Clears Lua calls left by earlier tests, so lua sees only this test's calls.
        Cocos2dxLuaJavaBridge.calls.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    // A photo of random pixels, which JPEG can hardly shrink.
    static File picture(File file, int w, int h) throws Exception {
        int[] pixels = new int[w * h];
        Random random = new Random(3);
        for (int i = 0; i < pixels.length; i++) {
            // Forcing alpha to 0xff makes every pixel opaque, and the fixed seed gives the same
            // picture each time.
            pixels[i] = 0xff000000 | random.nextInt();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    File picture(String name, int w, int h) throws Exception {
        return picture(new File(activity.getFilesDir(), name), w, h);
    }

    // Android answers the screen that the app started; a camera or crop screen first writes its EXTRA_OUTPUT.
    private Intent answer(int resultCode, Intent data, int w, int h) throws Exception {
        // Takes the next unanswered for-result launch, so successive calls answer screens in the
        // order they were started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (resultCode == Activity.RESULT_OK && output != null) {
            // Only a launch that asked for EXTRA_OUTPUT gets a picture of w by h; a gallery pick
            // carries its file in data instead.
            picture(new File(output.getPath()), w, h);
        }
        // Delivers the result to the activity's onActivityResult, as the system would after the
        // screen closes.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private Intent picked(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    private int status(int key) throws Exception {
        await(() -> UploadHelper.getUploadStatus(key) != UploadHelper.UPRESULT_PENDING);
        return UploadHelper.getUploadStatus(key);
    }

    private JSONObject lua(String tag) throws Exception {
        List<String[]> calls = Cocos2dxLuaJavaBridge.calls;
        // Exactly one Lua call is expected, and it is removed so the next lua call starts from an
        // empty list.
        assertTrue(await(() -> calls.size() == 1));
        String[] call = calls.remove(0);
        assertEquals(tag, call[0]);
        // The payload is the status, message and data JSON that CommonInterfaces.sendMessageToLua
        // builds.
        return new JSONObject(call[1]);
    }

    private static int[] size(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return new int[] { bitmap.getWidth(), bitmap.getHeight() };
    }

    @Test
    public void uploadIsPendingThenReportsTheServersAnswer() throws Exception {
        // With the gate closed from the first byte the upload cannot finish, so it is seen as
        // PENDING until countDown.
        server.gateAt = 1;
        int key = UploadHelper.upload(picture("a.jpg", 40, 30).getPath(), "image/jpeg", url, "sess");
        assertTrue(await(() -> server.calls.size() == 1));
        assertEquals(UploadHelper.UPRESULT_PENDING, UploadHelper.getUploadStatus(key));
        server.gate.countDown();
        assertEquals(UploadHelper.UPRESULT_SUCCESS, status(key));
        assertEquals("http://img/1.jpg", UploadHelper.getUploadResult(key));
        String sent = server.calls.get(0).body;
        // The session goes as a form field named s with its 4-byte length, and the image goes as
        // field img under its own file name.
        assertTrue(sent.contains("name=\"s\"\r\nContent-Length: 4\r\n\r\nsess") && sent.contains("name=\"img\"; filename=\"a.jpg\""));

        server.status = 404;
        key = UploadHelper.upload(picture("a.jpg", 40, 30).getPath(), "image/jpeg", url, "sess");
        assertEquals(UploadHelper.UPRESULT_FAIL, status(key));
        // On an HTTP error the result is the status line's reason phrase.
        assertEquals("Not Found", UploadHelper.getUploadResult(key));

        server.close();
        key = UploadHelper.upload(picture("a.jpg", 40, 30).getPath(), "image/jpeg", url, "sess");
        assertEquals(UploadHelper.UPRESULT_FAIL, status(key));
        // A refused connection yields the exception's message, which names the local address.
        assertTrue(UploadHelper.getUploadResult(key).contains("127.0.0.1"));
    }

    @Test
    public void chooseAndUploadFromGalleryOrCamera() throws Exception {
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "sess", 0);
        answer(Activity.RESULT_OK, picked(picture("g.jpg", 60, 40)), 0, 0);
        assertEquals(UploadHelper.UPRESULT_SUCCESS, status(key));
        // A picked image is uploaded under a fixed temporary name, not its own.
        assertTrue(server.calls.get(0).body.contains("filename=\"lantarex_hall_temp.jpg\""));

        key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_BY_CAMERA, url, "sess", 5000);
        // The camera writes a 1000 by 800 photo; with a 5000 limit it must shrink to at most 5000
        // bytes and under 250 pixels wide.
        answer(Activity.RESULT_OK, null, 1000, 800);
        assertEquals(UploadHelper.UPRESULT_SUCCESS, status(key));
        assertTrue(server.calls.get(1).body.contains("filename=\"lantarex_hall_temp2.jpg\""));
        File shrunk = new File(Environment.getExternalStorageDirectory(), "lantarex_hall_temp2.jpg");
        assertTrue(shrunk.length() <= 5000 && size(shrunk.getPath())[0] < 250);

        key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "sess", 0);
        answer(Activity.RESULT_CANCELED, null, 0, 0);
        assertEquals(UploadHelper.UPRESULT_FAIL, status(key));
        // A canceled pick fails with an empty result.
        assertEquals("", UploadHelper.getUploadResult(key));
        // Source 3 is rejected at once with -1 instead of a key.
        assertEquals(-1, UploadHelper.chooseAndUploadImage(3, url, "sess", 0));
    }

    @Test
    public void avatarIsCroppedThenUploaded() throws Exception {
        AvatarHelper.getImageFromStorage();
        answer(Activity.RESULT_OK, picked(picture("g.jpg", 60, 40)), 0, 0);
        // The pick is followed by a crop screen, which writes a 240 by 240 result.
        assertEquals("com.android.camera.action.CROP", answer(Activity.RESULT_OK, null, 240, 240).getAction());
        // 0 after a finished crop; the canceled crop below leaves 1.
        assertEquals(0, AvatarHelper.getStatus());

        AvatarHelper.getImageByCamera();
        answer(Activity.RESULT_OK, null, 300, 200);
        answer(Activity.RESULT_CANCELED, null, 0, 0);
        assertEquals(1, AvatarHelper.getStatus());

        // Uploads the avatar file, which goes under a fixed name.
        AvatarHelper.uploadImage(url, "cookie");
        assertTrue(await(() -> AvatarHelper.getUploadStatus() == UploadHelper.UPRESULT_SUCCESS));
        assertEquals("http://img/1.jpg", AvatarHelper.getUploadResult());
        assertTrue(server.calls.get(0).body.contains("filename=\"lantarex_hall_avatar.jpg\""));
    }

    @Test
    public void uploadFilesToServerAnswersLua() throws Exception {
        // The first entry names its own type; the second has none and takes the default type
        // passed below.
        String files = "[{\"name\":\"doc\",\"path\":\"" + picture("a.jpg", 8, 8) + "\",\"type\":\"text/plain\"},"
                + "{\"name\":\"pic\",\"path\":\"" + picture("b.jpg", 8, 8) + "\"}]";
        UploadHelper.uploadFilesToServer("onFiles", files, "image/jpeg", url, 60, "sess");
        JSONObject answer = lua("onFiles");
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, answer.getInt("status"));
        // data is the server's body, the image URL.
        assertEquals("http://img/1.jpg", answer.getString("data"));
        String sent = server.calls.get(0).body;
        assertTrue(sent.contains("name=\"doc\"; filename=\"a.jpg\"\r\nContent-Type: text/plain"));
        assertTrue(sent.contains("name=\"pic\"; filename=\"b.jpg\"\r\nContent-Type: image/jpeg"));

        server.status = 500;
        UploadHelper.uploadFilesToServer("onFiles", files, "image/jpeg", url, 60, "sess");
        assertEquals(CommonInterfaces.MESSAGE_FAILURE, lua("onFiles").getInt("status"));
        // An empty list fails without a request, as the count of two calls shows.
        UploadHelper.uploadFilesToServer("onFiles", "[]", "image/jpeg", url, 60, "sess");
        assertEquals(CommonInterfaces.MESSAGE_FAILURE, lua("onFiles").getInt("status"));
        assertEquals(2, server.calls.size());
    }

    @Test
    public void pickedImagesAreSolvedScaledAndCompressed() throws Exception {
        UploadHelper.getAndSolveImage("onSolve", 120, 90, 80, "solved.jpg");
        // A 300 by 150 picture is picked, and Lua hears success before the crop screen is
        // answered.
        answer(Activity.RESULT_OK, picked(picture("g.jpg", 300, 150)), 0, 0);
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, lua("onSolve").getInt("status"));
        // The crop screen is asked for a 120-pixel-wide output and writes 120 by 90.
        Intent crop = answer(Activity.RESULT_OK, null, 120, 90);
        assertEquals(120, crop.getIntExtra("outputX", 0));
        assertFalse(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains(activity.getDataDir().getPath())); // the crop app can't write there
        assertEquals(120, size(new File(activity.getFilesDir(), "solved.jpg").getPath())[0]);

        Gallery.path = picture("g.jpg", 300, 150).getPath();
        UploadHelper.getAndScaleImage("onScale", 100, 80, 90, "scaled.jpg");
        // A content: Uri from the gallery is resolved through Gallery's DATA column.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")), 0, 0);
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, lua("onScale").getInt("status"));
        // Fitting 300 by 150 to 100 by 80 takes the larger of 100/300 ≈ 0.33 and 80/150 ≈ 0.53,
        // giving 160 by 80, which covers the box.
        assertEquals(160, size(new File(activity.getFilesDir(), "scaled.jpg").getPath())[0]); // both sides over: the larger ratio

        String out = new File(activity.getFilesDir(), "c/out.jpg").getPath();
        UploadHelper.getAndCompressImage("onCompress", UploadHelper.IMAGE_FROM_STORAGE, 10, out);
        answer(Activity.RESULT_CANCELED, null, 0, 0);
        // A canceled pick reports failure to Lua.
        assertEquals(CommonInterfaces.MESSAGE_FAILURE, lua("onCompress").getInt("status"));
        UploadHelper.getAndCompressImage("onCompress", UploadHelper.IMAGE_BY_CAMERA, 10, out);
        answer(Activity.RESULT_OK, null, 300, 300);
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, lua("onCompress").getInt("status"));
        // With a limit of 10, the 300-pixel camera photo comes back narrower.
        assertTrue(size(out)[0] < 300);
    }

    @Test
    public void directScaleCompressAndPaths() throws Exception {
        String original = picture("o.jpg", 300, 150).getPath();
        String scaled = new File(activity.getFilesDir(), "s/scaled.jpg").getPath();
        assertEquals(1, UploadHelper.scaleImageFromPath(original, 100, 80, scaled));
        // Here the smaller ratio, 100/300, turns 300 by 150 into 100 by 50, inside the box.
        assertEquals(100, size(scaled)[0]); // the smaller ratio: it fits inside
        // A missing source returns -1.
        assertEquals(-1, UploadHelper.scaleImageFromPath(original + ".none", 100, 80, scaled));

        String compressed = new File(activity.getFilesDir(), "compressed.jpg").getPath();
        assertEquals("OK", UploadHelper.compressImageFromPath(original, 0, compressed));
        // A limit of 0 leaves the picture's size unchanged.
        assertEquals(300, size(compressed)[0]);
        assertEquals("OK", UploadHelper.compressImageFromPath(original, 10, compressed));
        assertTrue(size(compressed)[0] < 300);
        // A missing source is reported in the returned string rather than thrown.
        assertTrue(UploadHelper.compressImageFromPath(original + ".gone", 10, compressed).startsWith("no image file found"));

        // A file: Uri gives its path directly.
        assertEquals(original, UploadHelper.getRealFilePath(activity, Uri.fromFile(new File(original))));
        Gallery.path = original;
        // A content: Uri gives the DATA column that Gallery returns.
        assertEquals(original, UploadHelper.getRealFilePath(activity, Uri.parse("content://gallery.test/2")));
        // A null Uri yields null.
        assertNull(UploadHelper.getRealFilePath(activity, null));
    }
}
