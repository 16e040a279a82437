/*
 * Keeps the activity handed to init in a static field and uses it to read the app's manifest
 * meta-data. It also packs a status, message and data into one JSON string and hands it to a Lua
 * global function. Failures in either path are logged and never thrown to the caller.
 */
package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

/**
 * Answers to Lua and the app's manifest settings; init must run before either is used.
 */
public class CommonInterfaces {
    public static final String TAG = CommonInterfaces.class.getSimpleName();

    public static final int MESSAGE_SUCCESS = 1;
    public static final int MESSAGE_FAILURE = -1;

    /**
     * Null until init runs; getMetaData dereferences it, so calling that first throws
     * NullPointerException.
     */
    static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    // The tag names the Lua global function; it gets status, message and data as one JSON string.
    public static void sendMessageToLua(String tag, int status, String message, String data) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("status", status);
            jo.put("message", message);
            jo.put("data", data);
            // Any exception here, JSON errors included, is only logged, so Lua then gets no call
            // at all.
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(tag, jo.toString());
        } catch (Exception e) {
            Log.e(TAG, "send message to lua fail", e);
        }
    }

    public static String getMetaData(String key, String defaultVal) {
        try {
            ApplicationInfo appInfo = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
            // An app with no meta-data block, a missing key or a non-string value all fall through
            // to defaultVal.
            String value = appInfo.metaData == null ? null : appInfo.metaData.getString(key);
            if (value != null) {
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get meta data fail", e);
        }
        return defaultVal;
    }
}
