/*
 * Builds broadcast and activity PendingIntents with one shared flag set.
 */
package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** PendingIntents with the immutable flag that API 31 and later require. */
public final class PendingIntents {

    /**
     * FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new intent's extras
     * instead of keeping the old ones.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private PendingIntents() {
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent, FLAGS);
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent, FLAGS);
    }
}
