/*
 * Stores one string under the key userId in the app's private "user" preferences. Saving
 * overwrites any earlier id, and clearing removes the key entirely, so contains reports false
 * afterwards.
 */
package dorrelix.com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the game user id that LOGIN sends. */
public class SharedPreferencesUtils {
    private static final String NAME = "user";
    private static final String USER_ID = "userId";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveUserId(Context context, String userId) {
        // apply updates the in-memory copy at once and writes to disk in the background, so reads
        // in this process see the new id immediately.
        preferences(context).edit().putString(USER_ID, userId).apply();
    }

    public static void clearUserId(Context context) {
        preferences(context).edit().remove(USER_ID).apply();
    }
}
