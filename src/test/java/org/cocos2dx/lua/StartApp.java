/*
 * Boots the app under Robolectric. launch finds the launcher activity named by the package's
 * launch intent, builds it with that intent and drives it to resumed. The start test runs launch
 * and prints the resulting activity and application.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would: the manifest's Application, then its launcher activity through
 * create, start and resume. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws NullPointerException when no launcher activity is declared, since
        // getLaunchIntentForPackage then gives null.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launcher).create().start().resume();
    }

    @Test
    public void start() throws Exception {
        System.out.println("started " + launch().get() + " in " + RuntimeEnvironment.getApplication());
    }
}
