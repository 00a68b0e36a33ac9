/*
 * Category header that uses the custom preference_cat layout on Lollipop and later, and keeps the
 * platform default below that.
 */
package com.talvovex.bxlauncher.customclass;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.talvovex.bxlauncher.R;

public class CustomCategory extends PreferenceCategory {

	/**
	 * Read once per process, since the device's API level does not change while the app runs.
	 */
	private static final int sdkVersion = Build.VERSION.SDK_INT;

	public CustomCategory(Context context) {
		super(context);
		if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP)
			setLayoutResource(R.layout.preference_cat);
	}
	public CustomCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP)
			setLayoutResource(R.layout.preference_cat);
	}

}
