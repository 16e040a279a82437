/*
 * Exercises the device-UUID store, file helpers, native-library loading and a few small helpers
 * under Robolectric. Each test starts the app through StartApp.launch so CommonUtils has its
 * writable path. It also clears the static UUID cache so DeviceUuidFactory behaves as in a fresh
 * process. restartedUuid repeats that clearing mid-test to show what a later process would read
 * back from preferences or from the external file.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.dorbetia.gamehallkzru.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import lantarex.game.downloader.DownloadUtils;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lua.StartApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StartApp.launch();
        DeviceUuidFactory.uuid = null; // a new process
    }

    /**
     * Clearing the cached static value makes the factory look in preferences and the external file
     * again instead of returning the value it already holds; given is the UUID it ends up with
     * when neither source can be used.
     */
    private UUID restartedUuid(String given) {
        DeviceUuidFactory.uuid = null;
        return new DeviceUuidFactory(app, given).getDeviceUuid();
    }

    @Test
    public void deviceUuidIsKeptInPrefsAndInASignedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two factories in one process share the cached UUID, and a simulated restart reads the
        // same value back from storage.
        UUID first = new DeviceUuidFactory(app, null).getDeviceUuid();
        assertEquals(first, new DeviceUuidFactory(app, null).getDeviceUuid());
        assertEquals(first, restartedUuid(null));

        // With preferences wiped, the UUID is recovered from the file on external storage, which
        // is why the storage state is set to mounted first.
        app.getSharedPreferences("device_uuid.xml", 0).edit().clear().commit();
        assertEquals(first, restartedUuid(null));

        File file = new File(Environment.getExternalStorageDirectory(), "/.LANTAREX_GAME/uuid_file.txt");
        String signed = new String(Files.readAllBytes(file.toPath()));
        // Only the UUID text inside the file is swapped and the rest is left as written, so
        // whatever else the file holds no longer belongs to the UUID it now names.
        Files.write(file.toPath(), signed.replace(first.toString(), UUID.randomUUID().toString()).getBytes());
        app.getSharedPreferences("device_uuid.xml", 0).edit().clear().commit();
        UUID given = UUID.randomUUID();
        assertEquals(given, restartedUuid(given.toString())); // the tampered file is not used
    }

    @Test
    public void fileUtilities() throws Exception {
        File a = new File(CommonUtils.utils_get_writable_path(), "a.txt");
        // The non-ASCII é checks that reading decodes UTF-8 rather than one byte per character.
        Files.write(a.toPath(), "héllo".getBytes(StandardCharsets.UTF_8));
        assertEquals("héllo", CommonUtils.util_get_string_from_file(a.getPath()));
        // A missing file yields null, not an exception.
        assertNull(CommonUtils.util_get_string_from_file(a.getPath() + ".none"));
        assertEquals(TestServer.md5("héllo".getBytes(StandardCharsets.UTF_8)), CommonUtils.utils_get_file_md5(a));
        File b = new File(app.getFilesDir(), "b.txt");
        CommonUtils.utils_copy_file(a, b);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    private static void conf(File dir, File so, String md5) throws Exception {
        String json = "{\"name\":\"" + so.getName() + "\",\"so_size\":" + so.length() + ",\"so_md5\":\"" + md5 + "\"}";
        Files.write(new File(dir, "so_conf.json").toPath(), json.getBytes());
    }

    @Test
    public void loadSoTakesAMatchingDownloadedLibraryElseTheBundledOne() throws Exception {
        // The compiled library's constructor creates this file when the library is loaded, so its
        // existence proves the downloaded copy really ran in this process.
        File mark = new File(app.getFilesDir(), "loaded");
        File downloaded = new File(CommonUtils.utils_get_writable_path(), "so_lib");
        File run = new File(CommonUtils.utils_get_writable_path(), "so_lib_run");
        downloaded.mkdirs();
        File source = new File(app.getFilesDir(), "tiny.c");
        Files.write(source.toPath(), "#include <stdio.h>\n__attribute__((constructor)) static void loaded(void) { fclose(fopen(MARK, \"w\")); }\n".getBytes());
        File so = new File(downloaded, "libgame.so");
        // Building a real shared object needs gcc on the test machine; MARK is compiled in as the
        // marker path.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-DMARK=\"" + mark + "\"", "-o", so.getPath(), source.getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());
        byte[] bytes = Files.readAllBytes(so.toPath());
        // Each pass appends one byte with the value pad and recomputes the digest; the loop stops
        // at the first digest whose leading hex digit is 0, so the checksum match is tested on a
        // digest with a leading zero.
        for (int pad = 1; !TestServer.md5(bytes).startsWith("0"); pad++) { // bytes after the ELF data are not loaded
            bytes = Arrays.copyOf(bytes, bytes.length + 1);
            bytes[bytes.length - 1] = (byte) pad;
        }
        Files.write(so.toPath(), bytes);
        // The config names the file and records its size and digest, and these must match for the
        // download to be used.
        conf(downloaded, so, TestServer.md5(bytes));

        // Loading copies the library into so_lib_run and loads it from there.
        CommonUtils.utils_load_so("game");
        assertTrue(mark.exists());
        assertTrue(new File(run, "libgame.so").isFile());

        // A one-character digest of "0" cannot match, so the download is refused and both
        // directories are deleted. Loading by name then fails with an error naming the library.
        conf(downloaded, so, "0");
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> CommonUtils.utils_load_so("game"));
        assertTrue(error.getMessage().contains("game"));
        assertFalse(downloaded.exists() || run.exists());
    }

    @Test
    public void smallHelpers() {
        // Data is returned only before its expiry time; an expiry equal to now already yields
        // null.
        assertEquals("x", new TmpData<String>("x", System.currentTimeMillis() + 60000).getData());
        assertNull(new TmpData<String>("x", System.currentTimeMillis()).getData());
        // ResProxy looks a resource up by type and name, giving -1 when none exists.
        assertEquals(R.drawable.icon, ResProxy.getInt(app, "drawable", "icon"));
        assertEquals(-1, ResProxy.getInt(app, "drawable", "nothing"));
        // checkAppInstalled is false for an unknown package and for the empty name.
        assertTrue(DownloadUtils.checkAppInstalled(app, app.getPackageName()));
        assertFalse(DownloadUtils.checkAppInstalled(app, "com.example.none"));
        assertFalse(DownloadUtils.checkAppInstalled(app, ""));
        // The packaged-resources archive from the build carries this app's manifest, so its
        // package name is read back; a file that is no archive yields null.
        assertEquals(app.getPackageName(), DownloadUtils.getUnInstallApkPackageName(app, "target/resources.ap_"));
        assertNull(DownloadUtils.getUnInstallApkPackageName(app, "pom.xml"));
    }
}
