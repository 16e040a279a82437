package com.facebook.share.model;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's share content: what the share screen is handed.
 */
public abstract class ShareContent {
    public abstract void putInto(Intent intent);
}
