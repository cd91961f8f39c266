/*
 * Application subclass whose only start-up work is one Umeng initialisation.
 */
package dorrelix.com;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

/** Starts Umeng's analytics, with the app key and channel from the manifest's meta-data. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The null third argument is the push secret, which this app leaves unset.
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
