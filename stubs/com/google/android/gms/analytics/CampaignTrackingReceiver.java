package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Analytics' install referrer receiver (not served here): it keeps the
 * campaign's referrer in the shared preferences "gaInstallData" and sends nothing.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("gaInstallData", 0).edit().putString("referrer", referrer).apply();
        }
    }
}
