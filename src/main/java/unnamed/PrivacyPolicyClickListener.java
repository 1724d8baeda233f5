/*
 * One instance is made per button, with behaviour chosen by its action code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;

import prefs.PreferenceStore;

/** Clicks of the privacy consent screen: 0 opens the privacy policy, 1 gives consent. */
public final class PrivacyPolicyClickListener implements View.OnClickListener {

    private final Activity activity;
    private final int action;

    public PrivacyPolicyClickListener(Activity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // Opens the policy address from resources in whatever app handles ACTION_VIEW.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.privacy_policy_url))));
                break;
            case 1:
                // Consent is stored first so MainActivity's tracking check passes when it opens.
                // apply() makes the value visible in memory at once.
                new PreferenceStore(activity).putBoolean(TrackingSettings.KEY_TRACKING, true);
                StepEngine.getInstance(activity).ensureRunning(activity);
                activity.startActivity(new Intent(activity, MainActivity.class));
                // Finishing removes the consent screen from the back stack.
                activity.finish();
                break;
        }
    }
}
