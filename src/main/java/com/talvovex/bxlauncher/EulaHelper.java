/*
 * Shows the bundled "eula" asset as plain text in a dialog with a single OK button that only
 * closes it. The title has two lines: the EULA title, then the app name with the version name
 * taken from package info. Nothing is written to preferences, so every call to showEula shows the
 * dialog again.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

public class EulaHelper {

    private Activity activity;
    private String eulaPrefix="eula_";


    public EulaHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this app's own package info; on NameNotFoundException the trace is printed and null
     * is returned.
     */
    private PackageInfo getPackageInfo(){
        PackageInfo packageInfo = null;
        try{
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Reads the whole asset into a byte array sized by available() and decodes it with the default
     * charset; any IOException yields "".
     */
    public String readAsset(String file) {
        String text = "";

        try {
            InputStream is = activity.getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer);
        } catch (IOException e) {
        }

        return text;
    }

    public void showEula() {

        PackageInfo packageInfo = getPackageInfo();
        String logKey = "log_" + packageInfo.versionCode;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        boolean eulaAccepted = prefs.getBoolean("eula", false);

        String dialogTitle = activity.getString(R.string.eula_title);

        // The newline puts the app name and version on a second title line, e.g. "<eula
        // title>\n<app name> v1.2".
        dialogTitle += "\n" + activity.getString(R.string.app_name) + " v" + packageInfo.versionName;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(dialogTitle);
        // The text is set as plain text with no HTML conversion, so its line breaks show exactly
        // as written in the asset.
        builder.setMessage(readAsset("eula"));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
        AlertDialog messageDialog = builder.create();
        // The window exists once create() has run, so the animation style and the rounded
        // background can be applied before show().
        messageDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        messageDialog.getWindow().getDecorView().
                setBackgroundResource(R.drawable.round_bg_white);
        messageDialog.show();

    }//show


}
