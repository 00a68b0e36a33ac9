/*
 * A settings screen that loads its preferences from XML, gives list entries a summary, greys out
 * some entries when a stored flag is false and removes others based on device checks. onCreate
 * fills the prefs and context fields before calling setupPreferences, which walks the preference
 * tree through initPreferenceTree and updateSummary. The change listener is registered only
 * between onResume and onPause. Turning certain switches on can start a runtime permission
 * request, and onRequestPermissionsResult turns the switch back off if the permission is denied. A
 * touch listener on the list opens a promo dialog when one of the greyed-out entries is tapped.
 */
package com.talvovex.bxlauncher;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;
import com.talvovex.bxlauncher.customclass.CustomCategory;

public class SettingsGeneral extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

    final Handler handler = new Handler();

    String appPackageName = SettingsGeneral.class.getPackage().getName();

    private static final int sdkInt = Build.VERSION.SDK_INT;

    public static final String packageName = SettingsGeneral.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    NotificationManager notificationManager;

    /**
     * These request codes are matched in onRequestPermissionsResult to decide which switch to
     * uncheck.
     */
    int phoneStateRequestCode = 4422;
    int answerCallsRequestCode = 4433;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private Context context;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before setupPreferences, because isPro and updateSummary read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // context must be assigned before setupPreferences, which passes it to LauncherUtils;
        // without this those calls would get null.
        context=this;

        setupPreferences();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Lollipop the action bar is given the app colour and a transparent icon.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);



        final ListView listView = getListView();
        if(listView!=null) {
            Drawable d = getResources().getDrawable(R.drawable.divider_pref);
            listView.setDivider(d);

            // Converts 10dp to pixels; at a display density of 3.0 the threshold is 30 px.
            final int threshold = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

            // Shows the pro dialog when a disabled pro preference is tapped (not dragged)
            listView.setOnTouchListener(new View.OnTouchListener() {
                // isClick is set again on every ACTION_DOWN and cleared by a large enough move or
                // a cancel, so one gesture cannot affect the next.
                boolean isClick = true;
                float touchStartX;
                float touchStartY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        isClick = true;

                        touchStartX = motionEvent.getX();
                        touchStartY = motionEvent.getY();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // A drag or a cancelled gesture ends here without a dialog.
                        if (!isClick) return false;

                        int position = listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                        Preference pref = (Preference) listView.getAdapter().getItem(position);

                        // The dialog appears only for these three keys, and only while the entry
                        // is disabled and the pro flag is false.
                        if (pref != null && !pref.isEnabled() && !isPro() && (
                                pref.getKey().equals("prefPocketDisable") ||
                                pref.getKey().equals("prefAcceptCall") ||
                                pref.getKey().equals("prefVibrateLong") ))
                            LauncherUtils.showPromoDialog(SettingsGeneral.this, context, pref.getTitle().toString(), false);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // The gesture stays a click while both axes remain within the threshold;
                        // with a 30 px threshold, a move of 5 px in x and 40 px in y clears
                        // isClick.
                        if (!(Math.abs(motionEvent.getY() - touchStartY) > threshold) && !(Math.abs(motionEvent.getX() - touchStartX) > threshold))
                            return false;

                        isClick = false;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        isClick = false;
                    }
                    // Returning false lets the list view go on handling scrolling and item clicks
                    // itself.
                    return false;
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    public void setupPreferences() {
        addPreferencesFromResource(R.xml.settings_general);
        // Only top-level entries are iterated here; initPreferenceTree recurses into categories.
        for(int i=0;i< getPreferenceScreen().getPreferenceCount();i++)
            initPreferenceTree(getPreferenceScreen().getPreference(i));
        // Disabling runs before the removals below; each lookup in disableProPreferences is
        // null-checked, so keys that are missing do no harm.
        if (!isPro())
            disableProPreferences();

        // Peek actions are removed when the action service is not running and either log
        // permissions are missing, or isBixbyAgentBuild200 is true and canUseRemap is false.
        if(!LauncherUtils.isActionServiceRunning(context) && (!LauncherUtils.hasLogPermissions(context) || (LauncherUtils.isBixbyAgentBuild200(context) && !LauncherUtils.canUseRemap(context))) ){

            Preference pPref = findPreference("prefPeekActions");
            Preference cat = findPreference("extras");
            if(cat!=null && pPref!=null)
                ((CustomCategory) cat).removePreference(findPreference("prefPeekActions"));
        }

        if(!LauncherUtils.canUseRemap(context)){

            ((CustomCategory)findPreference("button")).removePreference(findPreference("prefVibrateLong"));

        }

        // ANSWER_PHONE_CALLS exists only from API 26, so the accept-call switch is kept only on
        // Oreo or later, and only when hasBixbyKey is true.
        if(sdkInt < Build.VERSION_CODES.O || !LauncherUtils.hasBixbyKey()) {
            ((CustomCategory)findPreference("extras")).removePreference(findPreference("prefAcceptCall"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairing register here with unregister in onPause means changes are handled only while
        // the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public Boolean isPro() {
        // The stored boolean under key "100" defaults to false, so a fresh install is treated as
        // not pro.
        return prefs.getBoolean("100", false);
    }

    /**
     * Each of the three entries is disabled and given the pro icon; the list's touch listener
     * relies on the disabled state to show the promo dialog.
     */
    public void disableProPreferences(){
        if(findPreference("prefAcceptCall")!=null)
            findPreference("prefAcceptCall").setEnabled(false);
        if(findPreference("prefAcceptCall")!=null)
            findPreference("prefAcceptCall").setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefPocketDisable")!=null)
            findPreference("prefPocketDisable").setEnabled(false);
        if(findPreference("prefPocketDisable")!=null)
            findPreference("prefPocketDisable").setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefVibrateLong")!=null)
            findPreference("prefVibrateLong").setEnabled(false);
        if(findPreference("prefVibrateLong")!=null)
            findPreference("prefVibrateLong").setIcon(R.drawable.pro_item_bl);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Categories are recursed into and only leaf preferences reach updateSummary, so nested
     * entries also get summaries.
     */
    private void initPreferenceTree(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                initPreferenceTree(category.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Only ListPreference entries get a summary; when the stored value is "h_11", the summary is
     * the label of the app whose package is saved under the key plus "_pkg". The value defaults to
     * "1".
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            if (prefs.getString(preference.getKey(), "1").equals("h_11"))
                preference.setSummary(getAppLabel(prefs.getString(preference.getKey() + "_pkg", "")));
            else
                preference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Returns an empty string when the package cannot be found, which includes an empty package
     * name.
     */
    public String getAppLabel(String pkg) {
        String app_label = "";

        final PackageManager pm = getPackageManager();
        try {
            app_label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return app_label;
    }

    /**
     * setChecked(false) writes false to the preferences, which triggers onSharedPreferenceChanged
     * again; with the value now false, no second permission request is made.
     */
    public void uncheckSwitch(String key){
        SwitchPreference pref = (SwitchPreference) findPreference(key);
        pref.setChecked(false);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == phoneStateRequestCode){

            // One permission is requested at a time, so exactly one result is expected; an empty
            // result array leaves the switch as it is.
            if (grantResults.length==1) { //if there is no permission
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        ) {
                    uncheckSwitch("prefCallDisable");
                }
            }

        }else if(requestCode == answerCallsRequestCode){

            if (grantResults.length==1) { //if there is no permission
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        ) {
                    uncheckSwitch("prefAcceptCall");
                }
            }

        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Asks for the permission when the switch is turned on and the permission is missing.
        if(key.equals("prefCallDisable")){

            // checkSelfPermission and requestPermissions are runtime-permission methods added in
            // API 23.
            if (prefs.getBoolean(key, false) && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED
                    ) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        phoneStateRequestCode);
            }

        }else if(key.equals("prefAcceptCall")){

            if (prefs.getBoolean(key, false) && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) !=
                    PackageManager.PERMISSION_GRANTED
                    ) {
                requestPermissions(new String[]{Manifest.permission.ANSWER_PHONE_CALLS},
                        answerCallsRequestCode);
            }
        }


        // This runs for every changed key; if findPreference returns null, as with a "_pkg" key,
        // the instanceof check in updateSummary fails and nothing happens.
        updateSummary(findPreference(key));

    }
   
}
