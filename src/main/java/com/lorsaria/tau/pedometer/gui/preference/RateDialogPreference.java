/*
 * A settings dialog asks the user to rate the app. Pressing the positive button opens the app's
 * store listing through a view intent, and the negative button just closes the dialog.
 */
package com.lorsaria.tau.pedometer.gui.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.lorsaria.tau.pedometer.R;

public class RateDialogPreference extends DialogPreference {
	
	/**
	 * Kept from the constructor so onDialogClosed can start the store activity.
	 */
	private Context context;

	public RateDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	
		setDialogMessage(context.getResources().getString(R.string.recommend_rate_msg));
		setPositiveButtonText(R.string.rate_it);
		setNegativeButtonText(R.string.remind_later);
	}


	 @Override
     protected void onDialogClosed(boolean positiveResult) {
             super.onDialogClosed(positiveResult);
             // Only the "rate it" button gives true, and every other close does nothing.
             if (positiveResult) {
            	 try {
            		 Intent myIntent = new Intent(Intent.ACTION_VIEW,
                         Uri.parse("market://details?id=com.lorsaria.tau.pedometer"));
            		 context.startActivity(myIntent);
            	 } catch(Exception e) {
            		 Log.e(RateDialogPreference.class.getName(), "Exception", e);
            	 }
             }
     }
	 
	
}
