package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's share dialog (sharing service): it starts the share screen as
 * an activity for result, under the request code that registerCallback gave; the answer reaches
 * the callback through CallbackManager.onActivityResult.
 */
public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    static int sRequestCode = 0xface;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        // Static here, shared by all dialogs; the SDK's code is per dialog.
        sRequestCode = requestCode;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, callback);
    }

    /**
     * Always true here; the SDK checks whether this content type can be shown.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        start(activity, ACTION_SHARE, content);
    }

    static void start(Activity activity, String action, ShareContent content) {
        Intent intent = new Intent(action);
        content.putInto(intent);
        activity.startActivityForResult(intent, sRequestCode);
    }
}
