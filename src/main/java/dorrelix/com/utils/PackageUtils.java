/*
 * Reads the app's own version name, turning a lookup failure into an empty string.
 */
package dorrelix.com.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** The app's versionName from its manifest, or "" if the package manager doesn't know it. */
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is printed, and the empty string lets callers go on without a null
            // check.
            e.printStackTrace();
            return "";
        }
    }
}
