/*
 * Checkbox preference drawn with a radio-button layout. Binding copies the stored checked state
 * onto the radio and keeps the bound row, so setRadioChecked can later change only what the radio
 * shows.
 */
package com.talvovex.bxlauncher.customclass;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.talvovex.bxlauncher.R;

public class CustomCheckBoxPreference extends CheckBoxPreference {
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Last bound row; null until the first bind.
     */
    View view = null;
    Handler handler = new Handler();
    public CustomCheckBoxPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_mat_radio);
    }

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_mat_radio);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        RadioButton radio = (RadioButton) this.view.findViewById(R.id.radio);
        radio.setChecked(isChecked());
    }
    /**
     * Changes only the radio's look, not the stored checked state. It does nothing before the
     * first bind.
     */
    public void setRadioChecked(boolean to){
        if(view!=null) {
            RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
            radio.setChecked(to);
        }
    }

}
