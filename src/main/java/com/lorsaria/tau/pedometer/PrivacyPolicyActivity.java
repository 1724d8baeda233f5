package com.lorsaria.tau.pedometer;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.WeakHashMap;

import unnamed.BaseActivity;
import unnamed.InsetsHandler;
import unnamed.Layouts;
import unnamed.PrivacyPolicyClickListener;
import unnamed.Strings;
import unnamed.ViewIds;
import unnamed.ViewInsets;
import unnamed.ViewRegistry;
import unnamed.ViewTask;
import unnamed.WindowHelper;

public class PrivacyPolicyActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window draws behind the system bars, so the layout's insets are applied by hand
        // further down.
        WindowHelper.setFitsSystemWindows(getWindow(), false);
        // Ensure status bar itself is transparent
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Create and set our content view
        setContentView(Layouts.activity_privacy_policy);
        Button continueButton = findViewById(ViewIds.btnContinue);
        var headerImage = (ImageView) findViewById(ViewIds.ivHeader);
        // Posting defers the task until after onCreate returns, when the header view is attached.
        headerImage.post(new ViewTask(headerImage, 3));
        // Now handle the insets for our layout
        InsetsHandler insetsHandler = new InsetsHandler(this, 14);
        WeakHashMap views = ViewRegistry.views;
        ViewInsets.setInsetsHandler(continueButton, insetsHandler);

        TextView tvBody = findViewById(ViewIds.tvBody);
        TextView tvLink = findViewById(ViewIds.tvPrivacyPolicyLink);

        // The app name fills the body string's format argument.
        tvBody.setText(getString(Strings.privacy_consent_body, getString(Strings.app_name)));

        // OR-ing keeps the link's existing paint flags; setting the underline flag alone would
        // clear them.
        tvLink.setPaintFlags(tvLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvLink.setOnClickListener(new PrivacyPolicyClickListener(this, 0));

        continueButton.setOnClickListener(new PrivacyPolicyClickListener(this, 1));

    }
}
