/*
 * Dialog click listener that cancels whichever dialog received the click.
 */
package com.talvovex.bxlauncher;

import android.content.DialogInterface;

class SettingsHome$1 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
