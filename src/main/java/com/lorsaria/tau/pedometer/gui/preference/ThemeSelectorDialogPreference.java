/*
 * Shows a grid of theme images and persists the tapped theme's number as a string. A tap stores
 * position + 1 in selectedTheme, records a positive click and dismisses the dialog, which leads to
 * onDialogClosed(true). That method persists the value only if a theme was picked and the change
 * listener accepts it.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import analytics.Analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorsaria.tau.pedometer.R;

import theme.ThemeImageAdapter;

public class ThemeSelectorDialogPreference
        extends DialogPreference {

    /**
     * -1 means no theme has been tapped yet; picked themes are 1 or more, so the >= 0 test tells
     * the two apart.
     */
    private int selectedTheme = -1;

    public ThemeSelectorDialogPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        if (positiveResult && selectedTheme >= 0) {

            Analytics.getInstance().logTheme(selectedTheme);

            // Return the value
            String value = String.valueOf(selectedTheme);

            // A false result from the change listener vetoes the change, and nothing is persisted.
            if (callChangeListener (value) ) {

                persistString (value);
                notifyChanged();
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        Analytics.getInstance().logScreen("theme");

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.theme_selector_dialog, null);

        GridView gridView = layout.findViewById(R.id.imageGridView);
        gridView.setAdapter(new ThemeImageAdapter(getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedTheme = position + 1;
                // Recording BUTTON_POSITIVE through DialogPreference.onClick makes the dismiss
                // that follows close the dialog with a positive result.
                onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                getDialog().dismiss();
            }
        });

        builder.setMessage("");
        builder.setView(layout);
        // With no positive button, tapping a grid cell is the only way to choose a theme.
        builder.setPositiveButton(null, null);

        super.onPrepareDialogBuilder(builder);
    }
}
