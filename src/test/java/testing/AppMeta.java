/*
 * Goes through Robolectric's shadow package manager to the package info it keeps for the app, and
 * returns that info's application meta-data Bundle.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/** The installed app's manifest meta-data, which a test may change before the app reads it. */
public class AppMeta {
    public static Bundle get() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }
}
