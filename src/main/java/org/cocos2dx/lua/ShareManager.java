/*
 * Sends images and web links to WeChat chats or to the WeChat timeline, and records each share as
 * a task in StatCenter. init reads the WeChat app id from manifest metadata and may replace it
 * with the body fetched from a URL. Each share builds a SendMessageToWX request with a thumbnail
 * of at most 32 KiB, sends it through one IWXAPI shared by all instances, and registers the task
 * as pending. Each new instance marks the previous instance's task failed, so only one share task
 * is tracked at a time.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.cocos2dx.lib.common.StatCenter;

public class ShareManager {

    public static final String TAG = ShareManager.class.getSimpleName();

    public static final int WEIXIN = 1;
    public static final int WEIXIN_CIRCLE = 2;

    /**
     * Context passed to WXAPIFactory when the shared API object is first created.
     */
    Context mContext;
    /**
     * Set from the WX_APPID metadata key, then possibly overwritten on the OkHttp callback thread;
     * volatile so other threads see the downloaded value.
     */
    static volatile String sWxAppID;
    static volatile IWXAPI sWxApi;
    /**
     * Id of the most recent share task; read by SpecialInterfaces on resume to fail a share that
     * is still running.
     */
    static String sLastTaskId;

    // 初始化
    public  static void init(Context context) {
    	String wxAppidUrl = null;
    	String packname = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packname, PackageManager.GET_META_DATA);
            sWxAppID = info.metaData.getString("WX_APPID");
            wxAppidUrl = info.metaData.getString("WX_APPID_URL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get application info fail", e);
        }
        
        // The WX_APPID_URL metadata value wins over WX_APPID when the download succeeds, because
        // the callback overwrites sWxAppID; on failure or a non-2xx status the metadata value is
        // kept.
        if (!TextUtils.isEmpty(wxAppidUrl)) {
        	OkHttpClient httpClient = new OkHttpClient();
        	Request req = new Request.Builder().url(wxAppidUrl).build();
        	httpClient.newCall(req).enqueue(new Callback() {
				
				@Override
				public void onResponse(Call call, Response resp) throws IOException {
					if (!resp.isSuccessful()) {
						Log.e(TAG, "load appid url " + call.request().url().toString() + " fail: http " + resp.code());
						resp.close();
					} else {
					    // The whole response body becomes the app id as is, so the endpoint must
					    // return only the id text.
					    sWxAppID = resp.body().string();
					    Log.d(TAG, "load wx appid " + sWxAppID);
					}
				}
				
				@Override
				public void onFailure(Call call, IOException ex) {
					Log.e(TAG, "load appid url " + call.request().url().toString() + " fail:" + ex.getMessage());
				}
			});
        }
    }

    public static String getLastShareTask() {
        return sLastTaskId;
    }

    public ShareManager(Context context) {
        this(context, "");
    }

    /**
     * An empty taskId leaves nothing to fail on the next construction, which is how the
     * one-argument constructor avoids tracking a task.
     */
    public ShareManager(Context context, String taskId) {
        mContext = context;
        if (!TextUtils.isEmpty(sLastTaskId)) {
            StatCenter.getInstance().setFail(sLastTaskId);
        }
        sLastTaskId = taskId;
    }

    /**
     * Double-checked lazy creation: the API object is built once with whatever sWxAppID holds at
     * the first call, and later changes to sWxAppID do not reach it.
     */
    private IWXAPI getWxApi() {
        if (sWxApi == null) {
            synchronized (ShareManager.class) {
                if (sWxApi == null) {
                    sWxApi = WXAPIFactory.createWXAPI(mContext, sWxAppID);
                }
            }
        }
        return sWxApi;
    }

    private String buildWXTransaction(String type) {
        // Prefix plus the current epoch milliseconds, for example "img" followed by the
        // millisecond count, so two requests of one type differ unless sent in the same
        // millisecond.
        return type + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Shrinks the bitmap until its JPEG encoding fits in 32 KiB. The first pass scales each side
     * by sqrt(32768 / first size), so the area drops in proportion to the excess: a 131072-byte
     * first encoding gives zoom 0.5, turning 400x400 into 200x200. Because JPEG size is not
     * exactly proportional to area, the loop then cuts each side to 90% (81% of the area) and
     * re-encodes until the size is at most 32768 bytes.
     */
    private byte[] getBitmapBytes(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        float zoom = (float) Math.sqrt(32768f / output.size());
        Matrix matrix = new Matrix();
        matrix.setScale(zoom, zoom);
        Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        output.reset();
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        while (output.size() > 32 * 1024) {
            matrix.setScale(0.9f, 0.9f);
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(),
                    resultBitmap.getHeight(), matrix, true);
            output.reset();
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        }

        return output.toByteArray();
    }

    public void shareImage(int platform, Bitmap bitmap, Bitmap thumb) {
        WXImageObject imgObj = null;
        if (platform == WEIXIN || platform == WEIXIN_CIRCLE) {
            imgObj = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // Without a caller-supplied thumbnail, a 128x128 copy of the image is used as the
            // thumbnail source.
            if (thumb == null) {
                thumb = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
                bitmap.recycle();
            }
            msg.thumbData = getBitmapBytes(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = msg;
            // WEIXIN goes to a chat session; WEIXIN_CIRCLE goes to the timeline.
            req.scene = platform == WEIXIN ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            getWxApi().sendReq(req);
        }
        // Runs for every platform value, including ones that sent nothing, with a deadline 60 000
        // ms after now.
        StatCenter.getInstance().pending(sLastTaskId, System.currentTimeMillis() + 60 * 1000);
    }

    public void shareWeb(int platform, String url, String title, String desc, Bitmap icon) {
        if (platform == WEIXIN || platform == WEIXIN_CIRCLE) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;
            msg.thumbData = getBitmapBytes(icon);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("web");
            req.message = msg;
            req.scene = platform ==  WEIXIN ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            getWxApi().sendReq(req);
        }
        StatCenter.getInstance().pending(sLastTaskId, System.currentTimeMillis() + 60 * 1000);
    }
}
