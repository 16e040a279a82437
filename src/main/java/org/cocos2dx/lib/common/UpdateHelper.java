/*
 * Asks an update server about newer app versions and shows a dialog when the installed version is
 * below the supported minimum. check reads the host, port and channel from manifest meta-data and
 * builds an HTTPS GET carrying the package name, channel and current version code. It enqueues the
 * request on OkHttp, so the reply arrives on a background thread. Gson maps the JSON body onto the
 * three nested message classes by field name. A non-200 status, a nonzero result or has_new being
 * false ends handling with only a log line.
 */
package org.cocos2dx.lib.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateHelper
{
    public static class GetVersionRspWrapper
    {
        /**
         * Zero means success; onResponse stops on any other value.
         */
        public int result;
        public String message;
        public GetVersionRspMsg data;
    }

    public static class GetVersionRspMsg
    {
        public boolean has_new;
        /**
         * Read only when has_new is true.
         */
        public VerInfoMsg ver_info;
    }

    public static class VerInfoMsg
    {
        public String new_vername;      // 服务器上版本的显示名称
        public int new_vercode;         // 服务器上版本号
        public String min_vername;      // 支持的最低版本的显示名称
        public int min_vercode;         // 支持的最低版本号
        public String change_log;       // 变更日志
        public String down_url;         // 下载地址
        public String pkg_size;         // 压缩包大小的显示形式
        public int pkg_bytes;           // 压缩包大小
        public String md5;              // 压缩包MD5
    }

    private static final String TAG = UpdateHelper.class.getSimpleName();

    Activity mActivity;

    public UpdateHelper(Activity a)
    {
        mActivity = a;
    }

    /**
     * Returns as soon as the request is queued; the outcome is handled entirely in the callback.
     */
    public void check()
    {
        OkHttpClient client = new OkHttpClient();

        ApplicationInfo appInfo = null;

        PackageInfo pkgInfo = null;
        try {
            appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            pkgInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get pkg info fail. skip get update info", e);
            return;
        }

        // Declared final so the anonymous callback can capture it for the minimum-version
        // comparison.
        final int curVerCode = pkgInfo.versionCode;
        // When UPDATE_PORT is absent from the meta-data, the port falls back to 443.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(appInfo.metaData.getString("UPDATE_HOST"))
                .port(appInfo.metaData.getInt("UPDATE_PORT", 443))
                .addQueryParameter("appkey", appInfo.packageName)
                .addQueryParameter("subkey", appInfo.metaData.getString("UMENG_CHANNEL"))
                .addQueryParameter("cur_vercode", String.valueOf(curVerCode))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // A network failure is only logged; there is no retry.
                Log.d(TAG, "request update info fail", e);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException
            {
                if (response.code() != 200) {
                    Log.d(TAG, String.format("request update http %d", response.code()));
                    // The response is closed explicitly on this path because its body is never
                    // read.
                    response.close();
                    return;
                }

                Gson gson = new Gson();
                // string() reads the whole body and closes it, so the success path needs no
                // separate close.
                GetVersionRspWrapper wrapper = gson.fromJson(response.body().string(), GetVersionRspWrapper.class);
                if (wrapper.result != 0) {
                    Log.d(TAG, String.format("request udpate fail result %d message %s", wrapper.result, wrapper.message));
                    return ;
                }

                if (!wrapper.data.has_new) {
                    Log.i(TAG, "no new version");
                    return ;
                }

                VerInfoMsg verInfo = wrapper.data.ver_info;
                // Only the minimum version decides the dialog. For example, installed 5 with min 7
                // shows it, while installed 5 with min 5 does nothing even if has_new is true.
                if (verInfo.min_vercode > curVerCode) {
                    // dialogs must be shown on the UI thread, not the http callback thread
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("")
                                    .setMessage("")
                                    .show();
                        }
                    });
                }
            }
        });
    }
}
