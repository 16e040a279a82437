/*
 * Hands this activity to the shared helpers in a fixed order in onCreate, and CommonInterfaces
 * keeps it in a static field for later calls. Pause, resume and destroy are relayed to
 * SpecialInterfaces. Activity results are routed by request code range to UploadHelper, then
 * AvatarHelper, and any other code goes to SpecialInterfaces.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import lantarex.game.downloader.Downloader;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.UpdateHelper;
import org.cocos2dx.lib.common.UploadHelper;

/**
 * The launcher activity: hands itself to every helper that Lua calls and forwards its lifecycle
 * and the results of the screens that they start.
 */
public class AppActivity extends Activity {

    // Each helper's request codes lie in the block that starts at its BASE_REQUEST_CODE.
    private static final int REQUEST_CODE_BLOCK = 0x10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);
        CommonUtils.util_set_cur_game_Activity(this);
        CommonInterfaces.init(this);
        SpecialInterfaces.init(this);
        SpecialInterfaces.activityOnCreate();
        ShareManager.init(this);
        UploadHelper.init(this);
        AvatarHelper.init(this);
        Downloader.initializeSdk(this);
        new UpdateHelper(this).check();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpecialInterfaces.activityOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpecialInterfaces.activityOnResume();
    }

    @Override
    protected void onDestroy() {
        // SpecialInterfaces is told before the activity's own teardown, the reverse of the order
        // used in onPause and onResume.
        SpecialInterfaces.activityOnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The checks run in order, so if two blocks overlapped, the upload helper would take the
        // code; any code outside both blocks goes to SpecialInterfaces.
        if (isInBlock(requestCode, UploadHelper.BASE_REQUEST_CODE)) {
            UploadHelper.onActivityResult(requestCode, resultCode, data);
        } else if (isInBlock(requestCode, AvatarHelper.BASE_REQUEST_CODE)) {
            AvatarHelper.onActivityResult(requestCode, resultCode, data);
        } else {
            SpecialInterfaces.activityOnResult(requestCode, resultCode, data);
        }
    }

    private static boolean isInBlock(int requestCode, int base) {
        // The range is half-open: base + REQUEST_CODE_BLOCK itself already belongs to the next
        // block.
        return requestCode >= base && requestCode < base + REQUEST_CODE_BLOCK;
    }
}
