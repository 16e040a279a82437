package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's Messenger dialog: it starts the Messenger share screen like
 * ShareDialog does, and its answer comes back the same way.
 */
public class MessageDialog {
    public static final String ACTION_MESSAGE = "com.facebook.share.MESSAGE";

    public static void show(Activity activity, ShareContent content) {
        ShareDialog.start(activity, ACTION_MESSAGE, content);
    }
}
