/*
 * Reads the consent flag that PrivacyPolicyClickListener writes under KEY_TRACKING.
 */
package unnamed;

import android.content.Context;

import prefs.PreferenceStore;

/** Whether the user gave consent and step tracking is on. */
public class TrackingSettings {

    public static final String KEY_TRACKING = "tracking_enabled";

    private final PreferenceStore store;

    private TrackingSettings(Context context) {
        store = new PreferenceStore(context);
    }

    public static TrackingSettings getInstance(Context context) {
        // Returns a new object on each call, so every check reads the current stored value.
        return new TrackingSettings(context);
    }

    public boolean isTrackingEnabled() {
        // False until consent has been stored.
        return store.getBoolean(KEY_TRACKING, false);
    }
}
