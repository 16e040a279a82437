/*
 * Downloads an APK through the system DownloadManager and opens the package installer when it
 * finishes. Each start command carries a filename, description, url and optional md5. If that file
 * already sits in the public Download directory with a matching md5, it is installed at once;
 * otherwise the old file is deleted and a new download is enqueued. The download id is mapped to
 * its filename and md5 in two maps. A thread polls progress into SpecialInterfaces, and a receiver
 * for ACTION_DOWNLOAD_COMPLETE calls installTask, which checks the md5, installs, forgets the id
 * and stops the service once nothing is left.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

    public static final String TAG = DownloadService.class
            .getSimpleName();
    private DownloadManager dm;
    private BroadcastReceiver mReceiver;
    private static final String MIMETYPE = "application/vnd.android.package-archive";
    /**
     * Keyed by the DownloadManager id; filled in onStartCommand after the enqueue returns, and
     * drained by installTask.
     */
    private Map< Long , String > mDownloadMap;
    /**
     * Same keys as mDownloadMap; holds the expected md5 for each download, which may be empty.
     */
    private Map< Long , String > mMd5Map;


    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadMap = new HashMap<Long, String>();
        mMd5Map = new HashMap<Long, String>();
        dm = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        logDebug("service onCreate");
    }

    /**
     * Points at the external storage Download folder, the same place startDownload tells
     * DownloadManager to write, so the install and md5 steps find the downloaded file.
     */
    private String getFilePath( String filename ){
        return Environment.getExternalStorageDirectory() + "/Download/" + filename;
    }

    @SuppressLint("NewApi")
    private Long startDownload(final String filename, String desc, String url)
    {
        Request request = new Request(Uri.parse(url));
        request.setTitle(filename);
        request.setDescription(desc);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setMimeType(MIMETYPE);
        // The media-scanner and notification-visibility calls only exist from Honeycomb on, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility( Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
        }

        logDebug("download task enqueued: filename %s desc %s url %s",filename , desc , url );


        // The poll uses the id from this enqueue.
        final long downloadId = dm.enqueue(request);
        // polls the download progress until the download is complete, fails or is removed
        new Thread() {

            @Override
            public void run() {
                while ( true ) {
                    Query q = new Query().setFilterById(downloadId);
                    Cursor cursor = dm.query(q);
                    if (cursor != null && cursor.moveToFirst()) {
                        long downloaded = cursor.getLong(cursor
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Percentage as an integer; 3,000,000 of 12,000,000 bytes gives 25. While
                        // the total is still unknown (0 or negative), 0 is reported.
                        SpecialInterfaces.setDownloadPercentage(total > 0 ? (int) (downloaded * 100 / total) : 0);
                        // Since && binds tighter than ||, the loop stops when a known total has
                        // been reached or the status is failed. A null cursor just leads to
                        // another poll after the sleep.
                        if (total > 0 && downloaded >= total || cursor.getInt(cursor
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            cursor.close();
                            break;
                        }
                    } else if (cursor != null) {
                        // the download was removed
                        cursor.close();
                        break;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        return downloadId;
    }

    /**
     * Index is a 4-bit value, giving its lowercase hex digit.
     */
    final private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Streams the file through MD5 in 64 KiB chunks and returns the lowercase hex digest. If any
     * exception occurs, it logs the stack trace and falls through to the empty-string return.
     */
    private String getFileMd5( File file ){
        FileInputStream fis = null;

        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            try {
                fis = new FileInputStream(file);
                byte[] buff = new byte[65536];
                int n = 0;
                while (true) {
                    n = fis.read(buff);
                    // A read of 0 bytes adds nothing and loops again; only -1 marks end of file.
                    if (n > 0) {
                        md5.update(buff, 0, n);
                    }
                    if (n == -1) {
                        break;
                    }
                }

                byte[] digest = md5.digest();
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    // Masking with 0xff stops the sign extension of negative bytes. For example,
                    // 0xA5 gives high nibble 10 ('a') then low nibble 5 ('5').
                    sb.append(HEX_CHARS[(b & 0xff) >>> 4]);
                    sb.append(HEX_CHARS[b & 0xf]);
                }

                return sb.toString();

            } catch ( Exception e ){
                e.printStackTrace();
            } finally {
                if ( fis != null ){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void installApk( String filename ){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The service has no activity task of its own, so the installer must start in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String filepath = getFilePath( filename );
        intent.setDataAndType(Uri.fromFile(
                new File( filepath )),
                MIMETYPE);
        startActivity(intent);
    }

    /**
     * Synchronized on the service, so the completion path and the delayed retry thread cannot
     * process the maps at the same time.
     */
    private synchronized void installTask( Long downloadId ){
        String filename = mDownloadMap.get( downloadId );
        // The md5 is taken out first; the filename stays until the end so the size check below
        // sees this id removed.
        String md5 = mMd5Map.remove( downloadId );
        if ( filename != null ) {
            // With no expected md5, the file is installed without any check.
            if ( md5 == null || "".equals( md5 ) ) {
                installApk( filename );
            } else {
                String calMd5 = getFileMd5( new File( getFilePath( filename ) ) );
                if ( calMd5.equalsIgnoreCase( md5 ) ) {
                    installApk( filename );
                } else {
                    logDebug("file %s md5 %s does not match %s, not installing",
                            filename, calMd5, md5);
                }
            }
        }
        // The id is forgotten even when the filename was missing or the md5 did not match. The
        // service stops only after its last tracked download, so parallel downloads keep it alive.
        mDownloadMap.remove( downloadId );
        if( mDownloadMap.size() < 1 ){
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        logDebug("onStartCommand");
        // The maps were lost along with the process.
        if (intent == null) {
            // restarted after the process died: the tracked downloads are gone with it
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String filename = intent.getExtras().getString("filename");
        final String desc = intent.getExtras().getString("description");
        String url = intent.getExtras().getString("url");
        // An absent md5 extra becomes an empty string, which means skip verification.
        String md5 = intent.getExtras().getString("md5", "");

        logDebug("receiver download task: filename %s desc %s url %s md5 %s",
                filename , desc , url ,md5
        );

        File file = new File( getFilePath( filename ) );
        // An existing file is reused only when an md5 was given and matches. In every other case
        // it is deleted and downloaded again.
        if( file.exists() ) {
            if( !"".equalsIgnoreCase( md5 ) ) {
                String calMd5 = getFileMd5(file);
                logDebug("file %s path %s exists md5 %s",
                        filename, file.getAbsolutePath(), calMd5);
                if (calMd5.equalsIgnoreCase(md5)) {
                    installApk(filename);
                    // Returns without touching the maps, so no download is tracked for this
                    // request.
                    return START_STICKY;
                }
            }
            file.delete();
        } else {
            logDebug("file %s path %s not exists",
                    filename, file.getAbsolutePath());
        }


        // One receiver per service instance serves every download; onDestroy unregisters it.
        if( null == mReceiver ){
            mReceiver = new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(Context context, Intent intent) {
                    // -1 is the default when the broadcast has no id; ids not in the map are only
                    // logged.
                    final Long downloadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID , -1 );
                    if ( ! mDownloadMap.containsKey( downloadId ) ) {
                        logDebug("downloadid %d not in map", downloadId);
                    } else {
                        Query query = new Query().setFilterById( downloadId );
                        Cursor c = dm.query(query);
                        if(c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if(status == DownloadManager.STATUS_SUCCESSFUL) {
                                installTask( downloadId );
                            } else {
                                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.d(TAG, "Download not correct, status [" + status + "] reason [" + reason + "]");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep( 1500 );
                                        } catch (InterruptedException e) {
                                        }
                                        installTask( downloadId );
                                    }
                                }.start();
                            }
                        }
                        c.close();
                    }
                }
            };
            registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            logDebug("receiver registed");
        }

        Long downloadId = startDownload(filename, desc, url);
        // Both maps are filled only after the enqueue returns the id that keys them.
        mMd5Map.put(downloadId, md5);
        mDownloadMap.put(downloadId, filename);
        // Sticky, so the system restarts the service after process death; a restart with a null
        // intent is handled at the top of this method.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logDebug("service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("service onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    private void logDebug( String format , Object... args ) {
        // The tag is prepended to the format, so args fill its placeholders as in String.format.
        Log.d( TAG , String.format( "[GMTEST]" + format , args )
        );
    }

}
