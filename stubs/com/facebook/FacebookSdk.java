package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (sign-in and sharing service): initializing keeps the context.
 */
public class FacebookSdk {
    static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context;
    }
}
