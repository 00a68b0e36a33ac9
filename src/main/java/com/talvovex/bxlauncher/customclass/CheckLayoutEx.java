/*
 * Makes a whole row act as one Checkable by passing check calls to the CheckBox with id checkbox
 * inside it. The view is found once, after inflation, and every call then goes to it.
 */
package com.talvovex.bxlauncher.customclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.talvovex.bxlauncher.R;

public class CheckLayoutEx extends LinearLayout implements Checkable
{
	private CheckBox checkBox;
    public CheckLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Stays null until inflation finishes, so the Checkable methods can be called only after
        // this has run.
        checkBox = (CheckBox) findViewById(R.id.checkbox);
    }    

    public boolean isChecked() {
        return checkBox.isChecked();
    }
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void toggle() {
        checkBox.toggle();
    }

}
