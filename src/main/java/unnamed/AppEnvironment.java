/*
 * Runs the one-time Analytics setup for each process and offers an error reporter that only logs.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import analytics.Analytics;

/** What the app needs once per process. */
public final class AppEnvironment {

    public static final ErrorReporter errorReporter = new ErrorReporter();

    private static boolean initialized;

    private AppEnvironment() {
    }

    /**
     * Synchronized so that two callers cannot both see initialized as false. Passing the
     * application context hands Analytics no activity.
     */
    public static synchronized void ensureInitialized(Context context) {
        if (!initialized) {
            Analytics.init(context.getApplicationContext());
            initialized = true;
        }
    }

    public static final class ErrorReporter {

        public void report(String tag, Exception ex) {
            Log.e(tag, "Exception", ex);
        }
    }
}
