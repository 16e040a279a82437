package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the VK SDK (sign-in and sharing service): login starts VK's login screen as an
 * activity for result; its answer, through onActivityResult, is RESULT_OK with the extra
 * "access_token", or anything else for a failed login.
 */
public class VKSdk {
    public static final String ACTION_LOGIN = "com.vk.sdk.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0x7b01;

    static VKAccessToken sAccessToken;

    /**
     * Empty here; the VK SDK's initialize reads the app id from resources.
     */
    public static void initialize(Context context) {
    }

    public static boolean isLoggedIn() {
        return sAccessToken != null;
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("scope", new ArrayList<String>(Arrays.asList(scope)));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            sAccessToken = new VKAccessToken(token);
            callback.onResult(sAccessToken);
        } else {
            callback.onError(new VKError("login failed"));
        }
        return true;
    }
}
