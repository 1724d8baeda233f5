/*
 * Computes alarm times on a fixed daily grid.
 */
package time;

import java.util.Calendar;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The first time after now of the series that starts today at hour:minute and repeats every
     * intervalMinutes. (0, 0, 60) gives the next full hour.
     */
    public static long getNextTriggerTime(int hour, int minute, int intervalMinutes) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // intervalMinutes must be positive. Example (0, 0, 60) at 13:20: start is midnight and 800
        // minutes have passed; 800 / 60 = 13, plus 1 gives 14 hours, so 14:00. At exactly 14:00 it
        // gives 15:00.
        long interval = intervalMinutes * 60 * 1000L;
        // Division truncates toward zero, so a start later today still gives the first time after now.
        return start + ((now - start) / interval + 1) * interval;
    }
}
