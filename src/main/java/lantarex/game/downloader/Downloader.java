/*
 * Static entry point that starts a download in DownloadService. initializeSdk must run first,
 * because startDownload uses the stored activity to start the service and show a toast.
 * startDownload normalises the target directory and file name, fills a Bundle with the file keys
 * and seven display strings read from a JSON message object, and starts the service with that
 * Bundle and a fixed action. setLanguage has no effect.
 */
package lantarex.game.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public class Downloader  {
    /**
     * Shared by every call; a null value here makes startDownload throw when it builds the intent.
     */
    private static Activity sActivity;
    /**
     * Replaced on each startDownload by the "start_tip" value of the messages JSON.
     */
    private static String startTips = "start_tip";

    public static void initializeSdk(Activity activity){
        sActivity = activity;
    }
    public static void setLanguage(String langFlag){

    }

    @SuppressLint("ShowToast")
    public static void startDownload(String url, final String md5, String path, String name, String messages) {

        // The directory is created first so the isDirectory check below sees it; a null path
        // throws here, is caught, and is then replaced with the storage root.
        try{
            File pathFile = new File(path);
            pathFile.mkdirs();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Falls back to the external storage root when the path is null or could not be made a
        // directory.
        if(path == null || !new File(path).isDirectory()){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if(name == null || name.length() == 0){
            name = "defalut_name.apk";
        }

        Intent startService = new Intent(sActivity, DownloadService.class);

        final Bundle bundle = new Bundle();
        bundle.putString("file_url", url);
        bundle.putString("file_md5", md5);
        bundle.putString("file_name", name);
        bundle.putString("file_path", path);

        JSONObject jsonObject;
        // Null or malformed JSON becomes an empty object, so every display string below takes its
        // English default.
        try{
            jsonObject = new JSONObject(messages);
        }catch (Exception e){
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        try{


            bundle.putString("str_title", jsonObject.optString("str_title", "downloading a file ..."));
            bundle.putString("str_notice", jsonObject.optString("str_notice", "notice: downloading file ..."));
            bundle.putString("str_downloading", jsonObject.optString("str_downloading", "downloading ..."));
            bundle.putString("str_paused", jsonObject.optString("str_paused", "paused ..."));
            bundle.putString("str_finished", jsonObject.optString("str_finished", "downloading finished ..."));
            bundle.putString("str_md5_error", jsonObject.optString("str_md5_error", "md5 check error ..."));
            bundle.putString("str_error", jsonObject.optString("str_error", "there is an error ..."));
            startTips = jsonObject.optString("start_tip", "start_tip");
        }catch (Exception e){
            e.printStackTrace();
        }

        startService.putExtras(bundle);
        startService.setAction("lantarex.download.service");
        sActivity.startService(startService);
        Log.e("--->", "starting service");

        // Toast.show is posted to the UI thread because startDownload may be called from another
        // thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sActivity, startTips, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
