/*
 * Relays notification clicks to DownloadService: each lantarex.download.click broadcast becomes a
 * service start carrying the same download id and action.
 */
package lantarex.game.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("lantarex.download.click")) {//通过action分辨是否为当前应用程序的广播
            String myAction = intent.getStringExtra("action");
            // A missing id falls back to 1. The service acts only on pause and cancel; main is
            // passed on, but nothing there handles it.
            int downloadId = intent.getIntExtra("downloadId", 1);//从Intent当中根据key取得value

            //点击按钮之后才把广播发给service
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.putExtra("downloadId", downloadId);
            serviceIntent.putExtra("action", myAction);
            serviceIntent.setAction("lantarex.download.service");
            context.startService(serviceIntent);
        }
    }

}
