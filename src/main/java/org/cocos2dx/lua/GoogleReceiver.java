/*
 * Passes every broadcast it receives, unchanged, to a new Google Analytics
 * CampaignTrackingReceiver.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class GoogleReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
		receiver.onReceive(context, intent);
	}
}
