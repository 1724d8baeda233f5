/*
 * Shows the privacy consent screen edge to edge: the layout draws behind the system bars, and an
 * insets listener on the continue button handles the overlap. The body text is filled in with the
 * app name, and the policy link is drawn underlined. The link and the continue button share one
 * click listener class, told apart by the code 0 or 1.
 */
package com.lorsaria.tau.pedometer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import unnamed.InsetsHandler;
import unnamed.PrivacyPolicyClickListener;
import unnamed.ViewTask;

public class PrivacyPolicyActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With fitting turned off, content runs under the status and navigation bars, so the
        // insets listener set below is what keeps the continue button clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Ensure status bar itself is transparent
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Create and set our content view
        setContentView(R.layout.activity_privacy_policy);
        Button continueButton = findViewById(R.id.btnContinue);
        ImageView headerImage = findViewById(R.id.ivHeader);
        // Posting queues the task until after the header has been attached and laid out.
        headerImage.post(new ViewTask(headerImage, 3));
        // Now handle the insets for our layout
        InsetsHandler insetsHandler = new InsetsHandler(this, 14);
        ViewCompat.setOnApplyWindowInsetsListener(continueButton, insetsHandler);

        TextView tvBody = findViewById(R.id.tvBody);
        TextView tvLink = findViewById(R.id.tvPrivacyPolicyLink);

        // The body string is a format string, and the app name is passed in as its argument.
        tvBody.setText(getString(R.string.privacy_consent_body, getString(R.string.app_name)));

        // Adding the underline bit with OR keeps the link's other paint flags as they were.
        tvLink.setPaintFlags(tvLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tvLink.setOnClickListener(new PrivacyPolicyClickListener(this, 0));

        // The same listener class as the link's, but code 1 instead of 0 selects the continue
        // action.
        continueButton.setOnClickListener(new PrivacyPolicyClickListener(this, 1));

    }
}
