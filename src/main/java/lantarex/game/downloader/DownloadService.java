/*
 * Runs downloads requested through start intents, fetching with OkHttp through DownloadHelper and
 * showing progress in a notification. A finished file is checked with DownloadUtils.checkFileByMd5
 * against the bundle's file_md5 before it is opened. An intent whose extras have no action starts
 * a download; pause and cancel come from the notification buttons through DownloadReceiver.
 * id2BundleMap links each download id to the bundle that started it, and call reads the paths and
 * texts from that bundle. The current bundle is saved, so a restart with a null intent can resume
 * the download.
 */
package lantarex.game.downloader;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载服务
 */
public class DownloadService extends Service implements DownloadListener {
    /**
     * Static so that DownloadNotification can pick the pause or start icon. tryNewDownload sets it
     * and handlePauseDownload toggles it.
     */
    public static boolean isDownloading = false;

  private static String TAG = "LANTAREX_DOWNLOADER";

  private DownloadReceiver downloadReceiver = null;
  private DownloadService downloadService = null;

  private DownloadNotification downloadNotification = null;
  private DownloadHelper mDownloadHelper;
  //id <-> bundle 绑定
  private Map<Integer, Bundle> id2BundleMap = null;

  public DownloadService() {
  }

  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.e(TAG, "SERVICE ON CREATE");
    initButtonReceiver();
    downloadService = this;
    downloadNotification = new DownloadNotification(downloadService);
    id2BundleMap = new HashMap<>();
    mDownloadHelper = new DownloadHelper(new DataSourceFactory());
  }

  @Override
  public void onDestroy() {
    deInitButtonReceiver();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    Log.e(TAG, "SERVICE ON COMMAND");
    int ret = Service.START_STICKY;
    // A null intent is handled by reloading the saved task bundle, which tryNewDownload then
    // restarts, or opens directly if the file already matches.
    if (intent == null) {
      Log.e(TAG, "intent is null ...");
      //系统重启服务时intent可能为空，从保存的任务中恢复下载
      Bundle bundle = DownloadUtils.readCurrentTask(downloadService);
      if (bundle != null) {
        tryNewDownload(bundle);
      }
    }
    else {
      String myAction = intent.getStringExtra("action");
      Bundle bundle = intent.getExtras();
      // An intent with extras but no action extra is a new download request. Any other intent goes
      // to the handlers below; an action such as main matches neither and is ignored.
      if (myAction == null && bundle != null) {
        tryNewDownload(bundle);
      }
      else {
        int downloadId = intent.getIntExtra("downloadId", 1);

        if ("pause".equals(myAction)) {
          handlePauseDownload(downloadId);
        }
        else if ("cancel".equals(myAction)) {
          handleCancelDownload(downloadId);
        }
      }
    }

    return super.onStartCommand(intent, ret, startId);
  }

  private void downloadError(File fileLoc) {
    clearTask();
    deleteFile(fileLoc);
  }

  /**
   * 删除文件
   */
  private void deleteFile(File file) {
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * 下载完毕文件后显示
   */
  private void finishDownloadFile(File file) {
    //打开文件供用户使用
    DownloadUtils.viewDownloadedFile(downloadService,file);
    // Clears every bundle link, so call ignores any callback that arrives afterwards.
    id2BundleMap.clear();

    clearTask();
  }

  /**
   * 完成任务
   */
  private void clearTask() {
    DownloadUtils.clearCurrentTask(downloadService);
    downloadNotification.cancel();
  }

  @Override
  public void call(int downloadId, DownloadStatus ds, Extra extra) {
    // Callbacks for ids with no stored bundle, such as after a cancel or a finish, are dropped.
    Bundle bundle = id2BundleMap.get(downloadId);
    if (bundle != null) {
      String myFileName = DownloadUtils.getBundleString(bundle, "file_name", "default_name.apk");
      String myFilePath = DownloadUtils.getBundleString(bundle, "file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
      // Must match the path built in tryNewDownload, so that the check reads the file that was
      // downloaded.
      String filePath = myFilePath + File.separator + myFileName;
      switch (ds) {
        case FINISH: {//自然完成
          File file = new File(filePath);
          String myFileMd5 = DownloadUtils.getBundleString(bundle, "file_md5", "default_md5");
          // A match opens the file. A mismatch deletes it and clears the saved task and the
          // notification, with no retry.
          boolean ret  = DownloadUtils.checkFileByMd5(myFileMd5, file);
          if (ret){
            finishDownloadFile(file);
            break;
          }
          downloadError(file);
          break;
        }
        case ERROR: {//TODO 需要处理不同类型的错误
          // Errors are retried at once through the helper, which only resubmits a task whose state
          // is ERROR.
          mDownloadHelper.retry(downloadId);
          break;
        }
        case DOWNLOADING: {
          String strTitle = DownloadUtils.getBundleString(bundle, "str_title", "downloading a file");
          String strContent = DownloadUtils.getBundleString(bundle, "str_downloading", "downloading a file");
          String strNotice = DownloadUtils.getBundleString(bundle, "str_notice", "notice:downloading a file");

          // The totals are narrowed to int for the progress bar. DOWNLOADING and PAUSED differ
          // only in the status text shown.
          downloadNotification.showNotification(downloadId, (int) extra.total, (int) extra.sofar,
                  strTitle,
                  strContent,
                  strNotice);
          break;
        }
        case PAUSED: {
          String strTitle = DownloadUtils.getBundleString(bundle, "str_title", "downloading a file");
          String strContent = DownloadUtils.getBundleString(bundle, "str_paused", "str_paused");
          String strNotice = DownloadUtils.getBundleString(bundle, "str_notice", "notice:downloading a file");

          downloadNotification.showNotification(downloadId, (int) extra.total, (int) extra.sofar,
                  strTitle,
                  strContent,
                  strNotice);
          break;
        }
        default:
          break;
      }
    }
  }

  private void tryNewDownload(Bundle bundle) {
    String myFileUrl = DownloadUtils.getBundleString(bundle, "file_url", "default_url");
    String myFileName = DownloadUtils.getBundleString(bundle, "file_name", "default_name1.apk");
    String myFilePath = DownloadUtils.getBundleString(bundle, "file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
    String myFileMd5 = DownloadUtils.getBundleString(bundle, "file_md5", "default_md5");

    String filePath = myFilePath + File.separator + myFileName;
    File file = new File(filePath);
    // A file already on disk that passes the check is opened without downloading.
    boolean ret = DownloadUtils.checkFileByMd5(myFileMd5, file);
    if (ret){
      finishDownloadFile(file);
    }
    else {
      // 开始一个新的下载
      isDownloading = true;

      // The bundle is saved before starting, so a restarted service can pick it up. It is mapped
      // to the id before download is called, because the helper may report a status during that
      // call.
      DownloadUtils.saveCurrentTask(downloadService, bundle);
      Model model = new Model(myFileUrl, filePath);
      id2BundleMap.put(mDownloadHelper.getDownloadId(model), bundle);
      mDownloadHelper.download(model, this);
    }
  }

  private void handlePauseDownload(int downloadId) {
    // Toggles on the shared flag, not on the task's own status.
    if (isDownloading) {
      mDownloadHelper.pause(downloadId);
      isDownloading = false;
    }
    else {
      mDownloadHelper.resume(downloadId);
      isDownloading = true;
    }
  }

  private void handleCancelDownload(int downloadId) {
    // Cancelling pauses the task rather than calling the helper's cancel, so the partial file
    // stays. Dropping the bundle makes call ignore later callbacks for this id.
    mDownloadHelper.pause(downloadId);
    id2BundleMap.remove(downloadId);
    clearTask();
  }

  public void initButtonReceiver() {
    downloadReceiver = new DownloadReceiver();//创建BroadcastReceiver
    IntentFilter intentFilter = new IntentFilter();//创建IntentFilter对象
    // Listens for the notification click broadcast for the life of the service; onDestroy
    // unregisters it.
    intentFilter.addAction("lantarex.download.click");
    //注册Broadcast Receiver
    registerReceiver(downloadReceiver, intentFilter);
  }

  public void deInitButtonReceiver() {
    if (downloadReceiver != null) {
      unregisterReceiver(downloadReceiver);
    }
  }

  /**
   * OkHttp data source whose Range is always open-ended, from start onward. A successful
   * response's body stream goes to the caller, who must close it, and its length is -1 when
   * unknown. Any other response is closed and turned into an exception.
   */
  private static class DataSourceFactory implements IDataSource {

    private OkHttpClient mClient;

    DataSourceFactory() {
      mClient = new OkHttpClient();
    }

    @Override
    public DataResult getData(String url, Map<String, String> headerMap, long start, long end) throws Exception {
      Request.Builder builder = new Request.Builder().get().url(url);
      if (headerMap != null && headerMap.size() > 0) {
        for (String key : headerMap.keySet()) {
          builder.addHeader(key, headerMap.get(key));
        }
      }
      // Range: bytes=start-
      builder.addHeader("Range", "bytes=" + start + "-");
      Response response = mClient.newCall(builder.build()).execute();
      if (response.isSuccessful()) {
        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        InputStream inputStream = responseBody.byteStream();
        return new DataResult(contentLength, inputStream);
      }

      response.close();
      throw new RuntimeException("Fetch data failed!");
    }
  }
}
