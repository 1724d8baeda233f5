/*
 * Stand-in for the analytics service, which can't be had here: each event is written to the log.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    public void logEventWithParams(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    public void logScreen(String name) {
        Log.i(TAG, "screen " + name);
    }

    public void logTheme(int theme) {
        Log.i(TAG, "theme " + theme);
    }
}
