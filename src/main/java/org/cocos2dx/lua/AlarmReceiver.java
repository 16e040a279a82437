/*
 * Turns an alarm broadcast into a status-bar notification that opens AppActivity when tapped.
 * onReceive acts only on the action made of the package name plus ".alarm.notify".
 * handleAlarmNotify takes the title, text, request code and an extra string from the broadcast and
 * forwards the extra to the activity.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.cocos2dx.lib.common.ResProxy;

@SuppressLint("NewApi")
public class AlarmReceiver
    extends BroadcastReceiver
{
    /**
     * Filled on the first broadcast and then reused by later broadcasts in the same process.
     */
    static String sPackageName;
    public static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, String.format("recv %s", action));

        if (TextUtils.isEmpty(sPackageName)) {
            sPackageName = context.getApplicationInfo().packageName;
        }
        if ((sPackageName + ".alarm.notify").equals(action)) {
            handleAlarmNotify(context, intent);
        }
    }

    private void handleAlarmNotify(Context context, Intent intent)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent onOpen = new Intent(context, AppActivity.class);
        String launchExtra = intent.getStringExtra("_gh_notify_extra");
        // The notification's extra is copied under a different key, and that is the key the
        // activity receives.
        onOpen.putExtra("_gh_extra", launchExtra);
        Log.d(TAG, String.format("handleAlarmNotify launchExtra \"%s\"", launchExtra));

        String title = intent.getStringExtra("_gh_notify_title");
        String text = intent.getStringExtra("_gh_notify_content");
        // A missing code defaults to 0. The code serves as both the PendingIntent request code and
        // the notification id, so a second alarm with the same code replaces the first
        // notification.
        int reqCode = intent.getIntExtra("_gh_notify_reqcode", 0);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the new
        // extras instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, reqCode, onOpen, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(context)
                            .setSmallIcon(ResProxy.getInt(context, "drawable", "icon"))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();
        nm.notify(reqCode, n);
    }
}
