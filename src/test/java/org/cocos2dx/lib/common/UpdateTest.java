/*
 * Starts the app against a local server that answers the update request, then checks whether the
 * update dialog shows. AppMeta points UPDATE_PORT at the server. The answer method builds the JSON
 * reply from a result code, the has_new flag and a minimum version code.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.await;

import android.app.Dialog;
import android.os.Looper;

import org.cocos2dx.lua.StartApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import testing.AppMeta;
import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer(true);
        AppMeta.get().putInt("UPDATE_PORT", server.port());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * new_vercode stays fixed at 3; only min_vercode varies between tests.
     */
    static String answer(int result, boolean hasNew, int minVercode) {
        return "{\"result\":" + result + ",\"message\":\"m\",\"data\":{\"has_new\":" + hasNew
                + ",\"ver_info\":{\"min_vercode\":" + minVercode + ",\"new_vercode\":3}}}";
    }

    // Starts the app against the server's answer; true when the update dialog shows.
    private boolean dialogAfter(int status, String body) throws Exception {
        server.calls.clear();
        server.status = status;
        server.body(body);
        StartApp.launch();
        assertTrue(await(() -> server.calls.size() == 1));
        // The sleep and the idle give the reply time to reach the main thread, where the dialog is
        // shown.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void dialogWhenTheServerNeedsANewerVersion() throws Exception {
        assertTrue(dialogAfter(200, answer(0, true, 2)));
        // The query carries the app key, a subkey and the current version code 1.
        assertEquals("/?appkey=com.dorbetia.gamehallkzru&subkey=GooglePlay&cur_vercode=1", server.calls.get(0).uri);
    }

    @Test
    public void noDialogOtherwise() throws Exception {
        // A dialog needs status 200, result 0, has_new true and a min_vercode above the current 1;
        // each of these four lines breaks exactly one condition.
        assertFalse(dialogAfter(200, answer(0, true, 1)));
        assertFalse(dialogAfter(200, answer(0, false, 2)));
        assertFalse(dialogAfter(200, answer(1, true, 2)));
        assertFalse(dialogAfter(500, answer(0, true, 2)));

        server.close();
        // With the server closed the request fails, and only a log line records the failure.
        StartApp.launch();
        assertTrue(await(() -> ShadowLog.getLogsForTag("UpdateHelper").stream().anyMatch(l -> l.msg.equals("request update info fail"))));
    }
}
