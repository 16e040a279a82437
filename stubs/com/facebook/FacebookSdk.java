package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (sign-in and sharing service): there is nothing to set up.
 */
public class FacebookSdk {
    /**
     * Empty, unlike the Facebook SDK's, which sets the SDK up.
     */
    public static void sdkInitialize(Context context) {
    }
}
