/*
 * Launches the app once and checks that the launcher lands on AppActivity under GameApplication,
 * with the helpers that share static state already set up.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import lantarex.game.downloader.Downloader;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsGameApplicationAndSetsHelpersGoing() throws Exception {
        Activity activity = StartApp.launch().get();

        assertTrue(activity instanceof AppActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertEquals("GooglePlay", GameApplication.channel);
        // SpecialInterfaces keeps the running activity in a static field for later calls.
        assertSame(activity, SpecialInterfaces.sActivity);
        assertEquals("GooglePlay", SpecialInterfaces.getChannelName());
        // The writable path is the activity's files directory, which other tests use for scratch
        // files.
        assertEquals(activity.getFilesDir().getAbsolutePath(), CommonUtils.utils_get_writable_path());
        // Upload 1 was never started, yet it reads as pending.
        assertEquals(UploadHelper.UPRESULT_PENDING, UploadHelper.getUploadStatus(1));
        assertTrue(AvatarHelper.getAvatarPath().endsWith("lantarex_hall_avatar.jpg"));
    }
}
