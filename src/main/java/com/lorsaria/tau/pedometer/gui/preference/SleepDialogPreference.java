/*
 * Shows a dialog for the sleep options: an on/off box and a collapsible detail section holding a
 * correction box and a spinner of maximum intervals. onPrepareDialogBuilder inflates the layout,
 * fills the spinner and loads the current values from PreferenceStore into the widgets.
 * onDialogClosed reads the widgets back and writes them under the same three keys, but only when
 * the dialog closes positively, then logs them. The widget fields are assigned while the builder
 * is prepared, so onDialogClosed depends on that having run first.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorsaria.tau.pedometer.R;

import analytics.Analytics;
import prefs.PreferenceStore;

public class SleepDialogPreference extends DialogPreference {

    private CheckBox sleepCheckBox;
    private LinearLayout detailLayout;
    private ImageView expandIcon;

    private CheckBox correctionCheckBox;
    private Spinner maxTimeSpinner;

    /**
     * Bounds of the spinner values, stepped by 10 and in the same unit as the stored interval;
     * with 10 and 30 the spinner offers 10, 20 and 30.
     */
    private int minInterval = 10;
    private int maxInterval = 30;

    private Context context;

    public SleepDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public SleepDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SleepDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * Walks the tree depth-first, setting a nested group's children before the group itself, so
     * every view under parent ends with the same enabled state.
     */
    private void setChildrenEnabled(ViewGroup parent, boolean enabled) {

        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) c, enabled);
            }
            c.setEnabled(enabled);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            boolean sleep = sleepCheckBox.isChecked();
            boolean correction = correctionCheckBox.isChecked();
            // The spinner's adapter holds Integer values, so the selected item unboxes directly;
            // it is stored as a long to match the getLong reads here and in the service.
            int max = (Integer) maxTimeSpinner.getSelectedItem();

            PreferenceStore store = new PreferenceStore(context);
            store.putBoolean("sleep", sleep);
            store.putBoolean("sleep_correction", correction);
            store.putLong("sleep_max_interval", max);

            Bundle bundle = new Bundle();
            bundle.putBoolean("sleep", sleep);
            bundle.putBoolean("sleep_correction", correction);
            bundle.putInt("sleep_max_interval", max);
            Analytics.getInstance().logEventWithParams("change_sleep", bundle);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        Analytics.getInstance().logScreen("sleep");

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.sleep_dialog, null);
        builder.setView(layout);

        // 詳細項目を開閉するための処理
        LinearLayout ll = layout.findViewById(R.id.llSleepDetailExpand);
        // The handler reads detailLayout and expandIcon only when clicked, after the assignments
        // below have run, so attaching it before them works.
        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (detailLayout.getVisibility() == View.VISIBLE) {
                    detailLayout.setVisibility(View.GONE);
                    expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_next_item);
                } else {
                    detailLayout.setVisibility(View.VISIBLE);
                    expandIcon.setBackgroundResource(R.drawable.ic_action_navigation_expand);
                }
            }
        });
        expandIcon = layout.findViewById(R.id.ivSleepDetail);
        detailLayout = layout.findViewById(R.id.llSleepDetail);
        // The details start collapsed every time the dialog is built, whatever state they were
        // left in.
        detailLayout.setVisibility(View.GONE);

        sleepCheckBox = layout.findViewById(R.id.cbSleepOnOff);
        correctionCheckBox = layout.findViewById(R.id.cbCorrectSleep);

        sleepCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setChildrenEnabled(detailLayout, true);
                } else {
                    setChildrenEnabled(detailLayout, false);
                }
            }
        });

        maxTimeSpinner = layout.findViewById(R.id.spinSleepMaxTime);
        // The array length is the count of 10-step values from min to max inclusive: (30 - 10) /
        // 10 + 1 = 3.
        Integer[] inputList = new Integer[((maxInterval - minInterval) / 10) + 1];

        // 選択リスト値を生成
        int maxIndex = (maxInterval - minInterval) / 10;
        for (int i = 0;  i <= maxIndex; i++) {
            inputList[i] = minInterval + 10 * i;
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, inputList);
        maxTimeSpinner.setAdapter(adapter);

        // 設定状態を取得
        PreferenceStore store = new PreferenceStore(context);
        boolean sleep = store.getBoolean("sleep", false);
        boolean correction = store.getBoolean("sleep_correction", true);
        // When a key is absent the defaults apply: sleep off, correction on, interval 20.
        int max = (int) store.getLong("sleep_max_interval", 20L);

        if (sleep) {
            sleepCheckBox.setChecked(true);
        } else {
            sleepCheckBox.setChecked(false);
            // Setting an already unchecked box to false does not fire the change listener, so the
            // detail section is disabled explicitly here.
            setChildrenEnabled(detailLayout, false);
        }

        if (correction) {
            correctionCheckBox.setChecked(true);
        } else {
            correctionCheckBox.setChecked(false);
        }

        // 選択リスト値を設定
        int index = (max - minInterval) / 10;
        // Maps the stored value back to a position and clamps it: 20 gives (20 - 10) / 10 = 1, 25
        // also gives 1 because integer division truncates, 5 gives 0, and 45 gives 3, which is
        // clamped to 2.
        if (index < 0) {
            index = 0;
        } else if (index > maxIndex) {
            index = maxIndex;
        }
        maxTimeSpinner.setSelection(index);

        super.onPrepareDialogBuilder(builder);
    }
}
