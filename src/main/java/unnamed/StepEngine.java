/*
 * The single entry point for starting the step service. getInstance ignores its context and
 * returns one shared instance.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lorsaria.tau.pedometer.service.PedometerService;

/** The step engine is PedometerService, run as a foreground service. */
public class StepEngine {

    private static final StepEngine INSTANCE = new StepEngine();

    public static StepEngine getInstance(Context context) {
        return INSTANCE;
    }

    /** Starting a running service only delivers another start command. */
    public void ensureRunning(Context context) {
        // From API 26 on, a service started this way must call startForeground soon after; the
        // test checks this through the foreground notification.
        ContextCompat.startForegroundService(context, new Intent(context, PedometerService.class));
    }
}
