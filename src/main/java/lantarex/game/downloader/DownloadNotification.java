/*
 * Shows and updates one status-bar notification for the current download, with a progress bar, a
 * title, status text and pause and cancel buttons. showNotification builds a fresh notification
 * only when the download id changes; otherwise it just refreshes the progress. Every click is sent
 * as a lantarex.download.click broadcast carrying the download id and an action of main, pause or
 * cancel. The pause button's icon follows DownloadService.isDownloading.
 */
package lantarex.game.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

public class DownloadNotification {
    /**
     * The id is fixed, so every download reuses and replaces the same notification slot, and
     * cancel removes whatever is shown.
     */
    private int notificationId = 12345;
    private Context mContext;
    private NotificationManager manager;
    private Notification notification = null;
    private int curDownloadId;

    public DownloadNotification(Context context) {
        mContext = context;
        manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification(int id, int max, int progress,
                                 String title, String status, String notice) {
        // A new id rebuilds the notification and its click intents so that they carry that id;
        // repeated calls for the same id only refresh the content.
        if (curDownloadId != id) {
            curDownloadId = id;

            notification = new Notification();
            notification.tickerText = notice;
            notification.when = System.currentTimeMillis();
            notification.icon = DownloadUtils.getResource(mContext, "downloader_icon", "drawable");

            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    DownloadUtils.getResource(mContext, "downloader_notification", "layout"));

            // 点击通知主体
            Intent mainIntent = new Intent("lantarex.download.click");
            mainIntent.putExtra("downloadId", id);
            mainIntent.putExtra("action", "main");
            // The three intents share one action and differ only in extras, which PendingIntent
            // matching ignores, so the distinct request codes 1, 2 and 3 keep them apart. The main
            // click uses FLAG_ONE_SHOT and works once; the buttons use FLAG_UPDATE_CURRENT, so
            // their extras are replaced with the current id.
            PendingIntent mainPendingIntent = PendingIntent.getBroadcast(
                    mContext, 1, mainIntent, PendingIntent.FLAG_ONE_SHOT);
            notification.contentIntent = mainPendingIntent;

            // 按钮暂停或开始
            Intent pauseIntent = new Intent("lantarex.download.click");
            pauseIntent.putExtra("downloadId", id);
            pauseIntent.putExtra("action", "pause");
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(
                    mContext, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(DownloadUtils.getResource(mContext, "pause", "id"), pausePendingIntent);

            // 按钮取消
            Intent cancelIntent = new Intent("lantarex.download.click");
            cancelIntent.putExtra("downloadId", id);
            cancelIntent.putExtra("action", "cancel");
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                    mContext, 3, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(DownloadUtils.getResource(mContext, "cancel", "id"), cancelPendingIntent);
            notification.contentView = remoteViews;

            manager.notify(notificationId, notification);
            updateProgress(max, progress, title, status);
        } else {
            updateProgress(max, progress, title, status);
        }
    }

    public void cancel() {
        manager.cancel(notificationId);
    }

    public void updateProgress(int max, int progress, String title, String status) {
        // Does nothing until showNotification has built a notification. Each call changes the
        // RemoteViews and posts them again under the same id.
        if (notification != null) {
            notification.contentView.setProgressBar(DownloadUtils.getResource(mContext, "pBar", "id"), max, progress, false);
            notification.contentView.setTextViewText(DownloadUtils.getResource(mContext, "title", "id"), title);
            notification.contentView.setTextViewText(DownloadUtils.getResource(mContext, "status", "id"), status);
            Bitmap bitmap;
            // The stop icon shows while a download runs and the start icon while it is paused, so
            // the same button reads as pause or resume.
            if (DownloadService.isDownloading) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        DownloadUtils.getResource(mContext, "downloader_stop", "drawable"));
            } else {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        DownloadUtils.getResource(mContext, "downloader_start", "drawable"));
            }
            notification.contentView.setImageViewBitmap(DownloadUtils.getResource(mContext, "pause", "id"), bitmap);
            manager.notify(notificationId, notification);
        }
    }
}
