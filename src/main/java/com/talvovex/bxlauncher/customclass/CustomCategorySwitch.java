/*
 * Category header with an on/off switch, stored in the default shared preferences under the
 * category key plus "Enabled". Each bind reads that value to set the switch and the category's
 * enabled state. Flipping the switch updates the enabled state and writes the new value back, so
 * the next bind shows it.
 */
package com.talvovex.bxlauncher.customclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.talvovex.bxlauncher.R;

public class CustomCategorySwitch extends PreferenceCategory {

	private static final int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Shared by the bind code and the switch listener; both use the same key so reads and writes
	 * agree.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	public CustomCategorySwitch(Context context) {
		super(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP)
			setLayoutResource(R.layout.preference_cat_switch);
	}
	public CustomCategorySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();

		if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP)
			setLayoutResource(R.layout.preference_cat_switch);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Switch activateSwitch = (Switch) view.findViewById(R.id.activate);

		// For key "dock" this reads "dockEnabled". It defaults to false, so a category never
		// toggled starts with the switch off and disabled.
		boolean enabled = preferences.getBoolean(getKey() + "Enabled", false);
		// A reused row may still hold another category's listener; it must not see this setChecked.
		activateSwitch.setOnCheckedChangeListener(null);
		activateSwitch.setChecked(enabled);
		// Done on every bind, so the enabled state follows the stored value even if it changed
		// elsewhere.
		setEnabled(enabled);

		activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setEnabled(isChecked);
				editor.putBoolean(getKey() + "Enabled", isChecked);
				// apply writes in the background; the in-memory value can be read at once on the
				// next bind.
				editor.apply();
			}
		});
	}

}
