/*
 * Initialises analytics and SDKs at application start. It sets up a Google Analytics tracker,
 * picks a channel, starts Umeng with that channel, and initialises the VK SDK. The chosen channel
 * is kept in a public static field for other code to read.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;
import com.vk.sdk.VKSdk;

import java.util.Random;

public class GameApplication extends Application
{
    public static final String TAG = GameApplication.class.getSimpleName();
    /**
     * Written once in onCreate; stays null until then.
     */
    public static String channel = null;

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static GoogleAnalytics analytics() {
        return analytics;
    }

    public static Tracker tracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance( this );
        tracker = analytics.newTracker("");

        // 开启异常捕获
        tracker.enableExceptionReporting( true );
        // 收集广告表示
        tracker.enableAdvertisingIdCollection( true );
        // 开启自动跟踪
        tracker.enableAutoActivityTracking( true );

        String defaultChannel = getMetaDataString("UMENG_CHANNEL", "UNKNOWN");
        String channel2 = getMetaDataString("UMENG_CHANNEL2", "");
        // Read as a percentage from 0 to 99, compared against nextInt(100) below.
        int probabilityOf2 = getMetaDataInt("PROBABILITYOF2", 0);

        // A missing second channel or a zero probability always selects the default channel.
        if( channel2.equals("") || probabilityOf2 == 0 ){
            channel = defaultChannel;
        } else {
            Random random = new Random();
            // The choice is made again on each process start. With PROBABILITYOF2 = 30, the draws
            // 0–29 (30 of 100) pick channel2, and a value of 100 or more always does.
            if (random.nextInt( 100 ) < probabilityOf2) {
                channel = channel2;
            } else {
                channel = defaultChannel;
            }
        }

        MobclickAgent.UMAnalyticsConfig cfg = new MobclickAgent.UMAnalyticsConfig(getApplicationContext(),
                "",
                channel );

        MobclickAgent.startWithConfigure( cfg );

        //VK
        VKSdk.initialize(getApplicationContext());
    }

    /**
     * Returns defaultVal when the package lookup fails or the key is absent.
     */
    private String getMetaDataString(String key, String defaultVal)
    {
        String ret = null;
        String pkgName = getPackageName();

        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        }
        catch ( PackageManager.NameNotFoundException e ) {
            Log.e(TAG, "get meta data fail", e );
            return defaultVal;
        }
        ret = appInfo.metaData.getString(key);
        if (ret == null) {
            ret = defaultVal;
        }
        return ret;
    }

    private int getMetaDataInt(String key, int defaultVal)
    {
        int ret = 0;
        String pkgName = getPackageName();

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key, so an explicit 0 in the manifest is also
            // replaced by defaultVal.
            ret = appInfo.metaData.getInt(key);
            if (ret == 0) {
                ret = defaultVal;
            }
        }
        catch ( Exception ex ) {
            Log.e(TAG, "get meta data fail", ex );
            return defaultVal;
        }
        return ret;
    }
}
