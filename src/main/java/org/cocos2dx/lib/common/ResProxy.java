/*
 * Looks up a resource ID by reflection on the app's generated R class, for callers that only have
 * the resource type and name as strings.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class ResProxy {
    public static final String TAG = ResProxy.class.getSimpleName();

    /**
     * For package com.example.app and resClz "drawable", this reads the static field resName of
     * com.example.app.R$drawable. A missing class or field is logged and gives -1.
     */
    public static int getInt(Context ctx, String resClz, String resName) {
        int value = -1;
        String clzName = ctx.getApplicationInfo().packageName + ".R$" + resClz;
        try {
            Class clz = Class.forName(clzName);
            Field field = clz.getField(resName);
            value = field.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "get int fail", e);
        }
        return value;
    }
}
