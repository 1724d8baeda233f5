/*
 * Robolectric tests that drive the app's screens: the first-launch consent flow, the main
 * preference screen with its live step count, and the sleep, theme and rate dialogs opened from
 * that screen. Each test writes its preferences through PreferenceStore before building an
 * activity, because the activity reads them during setup. startMain first sets the tracking flag
 * that consent leaves behind, so MainActivity opens as the main screen rather than redirecting as
 * on a first launch. openDialog clicks a preference's row to show its dialog. close presses a
 * dialog button and drains the main looper so the posted saving and dismissal work finishes before
 * the assertions run.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.DialogPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lorsaria.tau.pedometer.service.PedometerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;
import unnamed.TrackingSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric builds a new application for each test, so preferences written through store
     * start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);

    @Before
    public void setUp() {
        // Installs the test WorkManager, which runs on a synchronous executor, so work that the
        // screens enqueue can be queried at once, as the watchdog check below does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    private MainActivity startMain() {
        store.putBoolean(TrackingSettings.KEY_TRACKING, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Scans the root adapter for the row whose item is this exact preference object, compared by
     * reference. The key must name a dialog preference on the root screen; if it does not, the
     * loop runs past the last row and getItem fails.
     */
    private AlertDialog openDialog(MainActivity main, String key) {
        DialogPreference preference = (DialogPreference) main.findPreference(key);
        int position = 0;
        while (main.getPreferenceScreen().getRootAdapter().getItem(position) != preference)
            position++;
        // The click is routed through the list view, so the preference's own click handling opens
        // the dialog. The row position is also passed as the item id, and no view is passed.
        main.getListView().performItemClick(null, position, position);
        return (AlertDialog) preference.getDialog();
    }

    private void close(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers post their dismissal and callbacks to the main looper, so idling here
        // lets the stored values settle before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchConsentStartsTrackingAndOpensTheMainScreen() {
        // No tracking flag is set, so this is a first launch. MainActivity hands over to the
        // consent screen and finishes itself.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        PrivacyPolicyActivity consent = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(((TextView) consent.findViewById(R.id.tvBody)).getText().toString().contains("Pedometer"));
        TextView link = consent.findViewById(R.id.tvPrivacyPolicyLink);
        // The policy link is expected to be underlined, and tapping it should open the
        // privacy_policy_url string with ACTION_VIEW.
        assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        link.performClick();
        Intent view = shadowOf(consent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(consent.getString(R.string.privacy_policy_url), view.getDataString());

        View button = consent.findViewById(R.id.btnContinue);
        // A 40 px top and 60 px bottom system-bar inset are sent to the button. Only the bottom
        // inset is expected to become its bottom margin, here 60.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 60)).build();
        ViewCompat.dispatchApplyWindowInsets(button, insets);
        assertEquals(60, ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).bottomMargin);

        // Continue should enable tracking, start PedometerService, open MainActivity and finish
        // the consent screen, all from one click.
        button.performClick();
        assertTrue(TrackingSettings.getInstance(app).isTrackingEnabled());
        assertEquals(PedometerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void mainScreenRunsTheEngineAndShowsTodaysCount() throws Exception {
        // The count is stored before the service and the activity are created, so both see 1234
        // from the start.
        store.putLong("today_count", 1234);
        Robolectric.buildService(PedometerService.class).create();
        MainActivity main = startMain();
        // Drains the summary updates posted during setup before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", main.findPreference("today_count").getSummary().toString());
        assertEquals(PedometerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one request should exist under the unique name service_watchdog after the main
        // screen has started.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_watchdog").get().size());
    }

    @Test
    public void sleepDialogShowsExpandsAndSavesOnlyOnOk() {
        // Seeds sleep on, correction off and a 30 maximum, so the dialog's initial state shows
        // what it read from the store.
        store.putBoolean("sleep", true);
        store.putBoolean("sleep_correction", false);
        store.putLong("sleep_max_interval", 30);
        MainActivity main = startMain();

        AlertDialog dialog = openDialog(main, "sleep_dialog");
        CheckBox sleep = dialog.findViewById(R.id.cbSleepOnOff);
        CheckBox correction = dialog.findViewById(R.id.cbCorrectSleep);
        Spinner maxTime = dialog.findViewById(R.id.spinSleepMaxTime);
        assertTrue(sleep.isChecked());
        assertFalse(correction.isChecked());
        // The spinner items compare equal to a boxed int 30, so the adapter holds Integer values
        // rather than strings.
        assertEquals(30, maxTime.getSelectedItem());

        View details = dialog.findViewById(R.id.llSleepDetail);
        // The detail block starts hidden, and clicking the expand row shows it.
        assertEquals(View.GONE, details.getVisibility());
        dialog.findViewById(R.id.llSleepDetailExpand).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());

        sleep.setChecked(false);
        // Unchecking sleep disables the correction box at once, before any button is pressed.
        // Cancel must still leave the stored sleep flag true.
        assertFalse(correction.isEnabled());
        close(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(store.getBoolean("sleep", false));

        // A new dialog is opened. Selecting position 0 and pressing OK should store 10, the first
        // spinner entry, and turn sleep off.
        dialog = openDialog(main, "sleep_dialog");
        ((CheckBox) dialog.findViewById(R.id.cbSleepOnOff)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.spinSleepMaxTime)).setSelection(0);
        close(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(store.getBoolean("sleep", true));
        assertEquals(10, store.getLong("sleep_max_interval", 0));
    }

    @Test
    public void themeTapStoresItsNumberAndCloses() {
        MainActivity main = startMain();
        AlertDialog dialog = openDialog(main, "theme");
        ((GridView) dialog.findViewById(R.id.imageGridView)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("2", main.getPreferenceManager().getSharedPreferences().getString("theme", null));
    }

    @Test
    public void rateOpensTheStoreAndRemindLaterOnlyCloses() {
        MainActivity main = startMain();
        // Remind later only dismisses the dialog and starts no activity. Rate opens a market URI
        // built from the app's package name.
        close(openDialog(main, "rate"), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        close(openDialog(main, "rate"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lorsaria.tau.pedometer",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
