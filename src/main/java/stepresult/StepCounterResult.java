/*
 * Holds one raw step counter value: the steps counted since the device booted.
 */
package stepresult;

/** One reading of the step counter sensor: the steps since boot. */
public class StepCounterResult {

    public final long steps;

    public StepCounterResult(long steps) {
        this.steps = steps;
    }
}
