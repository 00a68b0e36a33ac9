/*
 * Shows the bundled "changelog" asset in a dialog once per app version code, with the plain text
 * turned into HTML so its links can be tapped. showChangelog reads this app's package info and
 * checks the default shared preferences for the key "log_<versionCode>". If the key is unset, or
 * forced is true, it loads the asset through readAsset and converts its line breaks with
 * toHtmlBreaks. It then builds a dialog that cannot be cancelled and whose OK button records the
 * key.
 */
package com.talvovex.bxlauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class ChangelogHelper {

    private Context context;
    private String eulaPrefix="eula_";


    public ChangelogHelper(Context context) {
        this.context = context;
    }

    /**
     * Looks up this app's own package; if the lookup throws NameNotFoundException, the stack trace
     * is printed and null is returned.
     */
    private PackageInfo getPackageInfo(){
        PackageInfo packageInfo = null;
        try{
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Reads the asset into one byte array sized by available(), then decodes it with the platform
     * default charset; on any IOException the result is the empty string.
     */
    public String readAsset(String file) {
        String text = "";

        try {
            InputStream is = context.getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer);
        } catch (IOException e) {
        }

        return text;
    }


    /**
     * Replaces each LF or CRLF with <br> so the line breaks survive the HTML parse, e.g.
     * "a\r\nb\nc" becomes "a<br>b<br>c"; null gives "".
     */
    public static String toHtmlBreaks(String aString){
        return (aString!=null? aString.replaceAll("(?:\n|\r\n)","<br>") : "");
    }

    public void showChangelog(boolean forced) {

        PackageInfo packageInfo = getPackageInfo();
        // One key per version code, so for version code 42 the key is "log_42" and each new
        // version shows the log again.
        String logKey = "log_" + packageInfo.versionCode;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean eulaAccepted = prefs.getBoolean("eula", false);

        boolean logAccepted = prefs.getBoolean(logKey, false);

        // changelog already shown for this version
        if ((logAccepted) && (!forced)) {
            return;
        }


        String changeLogText = readAsset("changelog");
        changeLogText = toHtmlBreaks(changeLogText);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Without cancel, only the OK button closes the dialog, and that button is the only path
        // that records the key.
        builder.setCancelable(false);

        String dialogTitle = context.getString(R.string.pref_changelog) + " v" + packageInfo.versionName;
        builder.setTitle(dialogTitle);

        builder.setMessage(Html.fromHtml(changeLogText, Html.FROM_HTML_MODE_LEGACY));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean(logKey, true);

                        // commit() writes synchronously, so the key is stored before the dialog
                        // goes away.
                        editor.commit();

                        dialog.cancel();
                    }
                });

        AlertDialog messageDialog = builder.create();

        messageDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        messageDialog.getWindow().getDecorView().
                setBackgroundResource(R.drawable.round_bg_white);

        messageDialog.show();

        // The message view is looked up only after show(); LinkMovementMethod lets links produced
        // by Html.fromHtml respond to taps.
        TextView tx = (TextView)messageDialog.findViewById(android.R.id.message);
        tx.setMovementMethod(LinkMovementMethod.getInstance());

    }//showChangelog


}
