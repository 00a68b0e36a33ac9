/*
 * Shows a settings screen that assigns actions to the volume up and volume down buttons for
 * several press types, each split into unlocked and locked variants. onCreate loads the preference
 * XML, sets summaries for list rows, and wires each press-type row to open SettingsActions with
 * the name of the stored action key to edit. onResume registers this activity as a change
 * listener, rebuilds the row summaries from the stored action strings through getActionSummary,
 * and disables the extended rows when isProUnlocked is false; onPause unregisters the listener. A
 * touch listener on the list catches taps on those disabled rows and shows a promo dialog instead.
 */
package com.talvovex.bxlauncher;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;

/**
 * Preference screen for both volume buttons; all row and action keys are built by appending the
 * button suffix "VolUp" or "VolDown" to a fixed prefix.
 */
public class SettingsButtonVolume extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Cached once per class load and compared against LOLLIPOP in onCreate to choose the older
     * action bar styling.
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Taken from SettingsButtonControl's package, not this class's own; proPackageName appends
     * ".pro", giving "com.talvovex.bxlauncher.pro".
     */
    public static final String packageName = SettingsButtonControl.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * Default shared preferences, assigned in onCreate; every summary lookup and the isProUnlocked
     * check read through this field, so nothing may use it before onCreate has run.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefEditor;
    NotificationManager notificationManager;
    /**
     * Set to this activity in onCreate; the click listeners and the promo dialog need it as a
     * Context inside anonymous classes.
     */
    private Context context;
    final Handler handler = new Handler();
    String ownPackageName = SettingsButtonControl.class.getPackage().getName();


    /**
     * The home arrow enabled in onCreate arrives here as android.R.id.home and simply finishes the
     * activity; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must come before the list setup and addPreferencesFromResource, because
        // applyToPreference and updateSummaries read prefs right away.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = prefs.edit();

        context = this;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Before Lollipop the action bar gets the app colour and its icon is hidden by a
            // transparent drawable; newer versions keep the theme's styling.
            if(sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

                getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
                getActionBar().setIcon(android.R.color.transparent);
            }

        // The up arrow shown here is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        int paddingPixelFull = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null){
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));
            // Movement threshold for telling a tap from a scroll, converted from 10dp; on a screen
            // with density 2.0 this is 20 pixels.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // Tracks one gesture at a time in downX, downY and tapPending; it only watches touches
            // and always returns false, so scrolling and normal row clicks still reach the
            // ListView.
            listView.setOnTouchListener(new View.OnTouchListener() {
                float downX, downY;
                boolean tapPending = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A new press resets tapPending and records where the finger went down, the
                    // origin for the slop test on ACTION_MOVE.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tapPending = true;
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // tapPending is still true only when the finger stayed within touchSlop
                        // and the gesture was not cancelled.
                        if (tapPending) {
                            // The row is found from where the finger was lifted, not where it went
                            // down; within the slop both give the same row.
                            int position = listView.pointToPosition((int)event.getX(), (int)event.getY());
                            Preference preference = (Preference)listView.getAdapter().getItem(position);
                            if (preference != null) {
                                // Only rows that are disabled while the pro flag is false get
                                // handled here; enabled rows use the click listeners set in
                                // bindActionPrefs.
                                if(!preference.isEnabled() && !isProUnlocked()){

                                    // The twelve keys are the six press types per button that
                                    // disableProItems greys out, so a new gated row has to be
                                    // added both there and in this check.
                                    if ((preference.getKey().equals("prefDoublePressSelectVolUp")||preference.getKey().equals("prefLongPressSelectVolUp")|| preference.getKey().equals("prefDoublePressSelectLockVolUp")|| preference.getKey().equals("prefLongPressSelectLockVolUp")|| preference.getKey().equals("prefDoubleLongPressSelectVolUp")|| preference.getKey().equals("prefDoubleLongPressSelectLockVolUp") || (preference.getKey().equals("prefDoublePressSelectVolDown")||preference.getKey().equals("prefLongPressSelectVolDown")|| preference.getKey().equals("prefDoublePressSelectLockVolDown")|| preference.getKey().equals("prefLongPressSelectLockVolDown")|| preference.getKey().equals("prefDoubleLongPressSelectVolDown")|| preference.getKey().equals("prefDoubleLongPressSelectLockVolDown")))){
                                    // The dialog is titled with the row's own title, so the user
                                    // sees which option is restricted.
                                    LauncherUtils.showPromoDialog(SettingsButtonVolume.this, context, preference.getTitle().toString(), false);

                                } }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moving beyond touchSlop on either axis turns the gesture into a scroll;
                        // with a 20 pixel slop, a 25 pixel vertical drag clears tapPending and no
                        // dialog appears on release.
                        if (Math.abs(event.getY() - downY) > touchSlop || Math.abs(event.getX() - downX) > touchSlop) {
                            tapPending = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture, such as one taken over by the list's scrolling,
                        // must never count as a tap.
                        tapPending = false;
                    }
                    // Returning false leaves the event to the ListView, which still scrolls and
                    // dispatches clicks.
                    return false;
                }
            });
        }

//Load the preferences file
        addPreferencesFromResource(R.xml.remap_volume);
        // Walks only the top level here; applyToPreference descends into categories itself, so
        // every list row nested in a category also gets its summary.
        PreferenceScreen prefScreen = getPreferenceScreen();
        for(int i = 0; i < prefScreen.getPreferenceCount(); i++)
        {
            this.applyToPreference(prefScreen.getPreference(i));
        }

        // Binds both buttons from the same XML; only the key suffix differs between the two calls.
        bindActionPrefs("VolUp");
        bindActionPrefs("VolDown");

    }


    /**
     * For each of eight press types it looks up the row key plus button and, if the row exists,
     * makes a click open SettingsActions with the TITLE extra set to the action key that stores
     * the choice, such as "prefActDoublePressVolUp". Row keys and action keys use different
     * prefixes, and each pair has to match the pairs used in updateSummaries or a row would show
     * another row's action. Rows absent from the XML are skipped silently.
     */
    public void bindActionPrefs(final String button){

        // The unlocked single-press row is named "prefSinglePressUnlocked" while its action key is
        // "prefActSinglePress".
        final Preference singlePress = getPreferenceManager().findPreference("prefSinglePressUnlocked"+button);

        if(singlePress!=null){
            singlePress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intentAct = new Intent(context, SettingsActions.class);
                        intentAct.putExtra("android.intent.extra.TITLE", "prefActSinglePress"+button);
                        // All eight rows share request code 77; onActivityResult does not inspect
                        // it, so the new choice shows up only through the summary refresh in
                        // onResume.
                        startActivityForResult(intentAct, 77);

                        return true;
                    }
                }
            );
        }

        final Preference doublePress = getPreferenceManager().findPreference("prefDoublePressSelect"+button);

        if(doublePress!=null){
            doublePress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActDoublePress"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        final Preference longPress = getPreferenceManager().findPreference("prefLongPressSelect"+button);

        if(longPress!=null){
            longPress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActLongPress"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        // The locked single-press row uses the suffix "LockedNew", but its action key is
        // "prefActSinglePressLock", the same name updateSummaries reads.
        final Preference singlePressLocked = getPreferenceManager().findPreference("prefSinglePressLockedNew"+button);

        if(singlePressLocked!=null){
            singlePressLocked.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActSinglePressLock"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        final Preference doublePressLock = getPreferenceManager().findPreference("prefDoublePressSelectLock"+button);

        if(doublePressLock!=null){
            doublePressLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActDoublePressLock"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        final Preference longPressLock = getPreferenceManager().findPreference("prefLongPressSelectLock"+button);

        if(longPressLock!=null){
            longPressLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActLongPressLock"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        final Preference doubleLongPress = getPreferenceManager().findPreference("prefDoubleLongPressSelect"+button);

        if(doubleLongPress!=null){
            doubleLongPress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPress"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        final Preference doubleLongPressLock = getPreferenceManager().findPreference("prefDoubleLongPressSelectLock"+button);

        if(doubleLongPressLock!=null){
            doubleLongPressLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intentAct = new Intent(context, SettingsActions.class);
                            intentAct.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPressLock"+button);
                            startActivityForResult(intentAct, 77);

                            return true;
                        }
                    }
            );
        }

        // Fills the summaries as soon as the rows are bound, before onResume refreshes them again.
        updateSummaries(button);

    }


    /**
     * Runs on first show and again after returning from SettingsActions, so summaries here reflect
     * any action just picked there.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Both buttons are refreshed because SettingsActions may have written to the key of either
        // one.
        updateSummaries("VolUp");
        updateSummaries("VolDown");

        // Gated rows are disabled and marked with the pro icon whenever the flag is false; the
        // touch listener relies on that disabled state to show the promo.
        if(!isProUnlocked()){
            disableProItems("VolUp");
            disableProItems("VolDown");
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so change callbacks arrive
        // only while the screen is in front.
        super.onPause();
        // Unregister the listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Reads each of the eight stored action strings for one button and sets its row's summary
     * through getActionSummary. Single press falls back to the button's own volume action; every
     * other press type falls back to "prefActionDisable". For "VolDown" with nothing stored, the
     * single-press row shows the pref_tool_volume_down text and the double-press row shows
     * pref_disabled.
     */
    public void updateSummaries(String button){



        String defaultSinglePressAction = "prefActionVolumeUp";

        // Any suffix containing "Down" selects the volume-down default; every other suffix keeps
        // volume up.
        if(button.contains("Down")){
            defaultSinglePressAction = "prefActionVolumeDown";
        }

        String action = prefs.getString("prefActSinglePress"+button, defaultSinglePressAction);

        // Rows missing from the XML are skipped, so the same method works for a button whose
        // layout has fewer rows.
        if(findPreference("prefSinglePressUnlocked"+button)!=null) findPreference("prefSinglePressUnlocked"+button).setSummary(getActionSummary(action, "prefActSinglePress"+button));

        action = prefs.getString("prefActSinglePressLock"+button, defaultSinglePressAction);

        if(findPreference("prefSinglePressLockedNew"+button)!=null) findPreference("prefSinglePressLockedNew"+button).setSummary(getActionSummary(action, "prefActSinglePressLock"+button));

        action = prefs.getString("prefActDoublePress"+button, "prefActionDisable");

        if(findPreference("prefDoublePressSelect"+button)!=null) findPreference("prefDoublePressSelect"+button).setSummary(getActionSummary(action, "prefActDoublePress"+button));

        action = prefs.getString("prefActLongPress"+button, "prefActionDisable");

        if(findPreference("prefLongPressSelect"+button)!=null) findPreference("prefLongPressSelect"+button).setSummary(getActionSummary(action, "prefActLongPress"+button));

        action = prefs.getString("prefActDoubleLongPress"+button, "prefActionDisable");

        if(findPreference("prefDoubleLongPressSelect"+button)!=null) findPreference("prefDoubleLongPressSelect"+button).setSummary(getActionSummary(action, "prefActDoubleLongPress"+button));

        action = prefs.getString("prefActDoublePressLock"+button, "prefActionDisable");

        if(findPreference("prefDoublePressSelectLock"+button)!=null) findPreference("prefDoublePressSelectLock"+button).setSummary(getActionSummary(action, "prefActDoublePressLock"+button));

        action = prefs.getString("prefActLongPressLock"+button, "prefActionDisable");

        if(findPreference("prefLongPressSelectLock"+button)!=null) findPreference("prefLongPressSelectLock"+button).setSummary(getActionSummary(action, "prefActLongPressLock"+button));

        action = prefs.getString("prefActDoubleLongPressLock"+button, "prefActionDisable");

        if(findPreference("prefDoubleLongPressSelectLock"+button)!=null) findPreference("prefDoubleLongPressSelectLock"+button).setSummary(getActionSummary(action, "prefActDoubleLongPressLock"+button));

    }

    /**
     * Maps a stored action identifier to display text by exact string comparison. Most actions map
     * to a fixed string resource; the app, shortcut and task actions instead read extra values
     * stored under prefKey plus a suffix, so prefKey must be the action key rather than the row
     * key.
     */
    public String getActionSummary(String action, String prefKey){

        String text ="";

        if (action.equals("prefActionDisable")) {
            text = getString(R.string.pref_disabled);

        } else if (action.equals("prefActionEnable")) {
            text = getString(R.string.pref_enabled);

        } else if(action.equals("prefActionHome")){
            text = getString(R.string.pref_buttons_home);

        } else if(action.equals("prefActionBack")){
            text = getString(R.string.pref_buttons_back);

        } else if(action.equals("prefActionCam")){
            text = getString(R.string.pref_app_camera);

        } else if(action.equals("prefActionApp")){

            // For prefKey "prefActLongPressVolUp" the package is read from
            // "prefActLongPressVolUpActionApp_pkg" and turned into the installed app's label.
            text = getAppLabel(prefs.getString(prefKey+"ActionApp_pkg", ""));

        } else if(action.equals("prefActionShortcut")){

            // The summary is the shortcut name stored beside the action, or an empty string if
            // none was saved.
            text = prefs.getString(prefKey+"ActionShortcut_name", "");

        } else if(action.equals("prefActionAssist")){
            text = getString(R.string.pref_goo_assist);

        } else if(action.equals("prefActionAssistExtra")){
            text = getString(R.string.pref_goo_assist_extra);

        } else if(action.equals("prefActionAssistLock")){
            text = getString(R.string.pref_goo_assist_lock);

        } else if(action.equals("prefActionNow")){
            text = getString(R.string.pref_goo_now);

        } else if(action.equals("prefActionDialer")){
            text = getString(R.string.pref_app_dialer);

        } else if(action.equals("prefActionTask")){
            text = getString(R.string.pref_sys_recent);

        } else if(action.equals("prefActionPower")){
            text = getString(R.string.pref_sys_power);

        } else if(action.equals("prefActionNotif")){
            text = getString(R.string.pref_sys_notif);

        } else if(action.equals("prefActionSet")) {
            text = getString(R.string.pref_sys_set);

        } else if(action.equals("prefActionMark")){
            text = getString(R.string.pref_notif_mark);

        } else if(action.equals("prefActionCancel")){
            text = getString(R.string.pref_notif_cancel);

        } else if(action.equals("prefActionCancelMark")){
            text = getString(R.string.pref_notif_cancelmark);

        } else if(action.equals("prefActionOnehandDown")){
            // Both one-hand variants share one label, so the summary does not show which of the
            // two is selected.
            text = getString(R.string.pref_tool_onehand);

        } else if(action.equals("prefActionOnehand")) {
            text = getString(R.string.pref_tool_onehand);

        } else if(action.equals("prefActionZello")){
            text = getString(R.string.pref_tool_zello);

        } else if(action.equals("prefActionScreenOnOff")){
            text = getString(R.string.pref_tool_screenoff);

        } else if(action.equals("prefActionSplit")){
            text = getString(R.string.pref_tool_split);

        } else if(action.equals("prefActionLast")){
            text = getString(R.string.pref_tool_lastapp);

        } else if(action.equals("prefActionSilent")){
            text = getString(R.string.pref_tool_silent);

        } else if(action.equals("prefActionRinger")){
            text = getString(R.string.pref_tool_ringer);

        } else if(action.equals("prefActionFlash")){
            text = getString(R.string.pref_tool_flash);

        } else if(action.equals("prefActionFullscreen")){
            text = getString(R.string.pref_tool_full);

        } else if(action.equals("prefActionFullscreenCurrent")){
            text = getString(R.string.pref_tool_full_current);

        } else if(action.equals("prefActionDrawer")){
            text = getString(R.string.pref_tool_drawer);

        } else if(action.equals("prefActionRotate")){
            text = getString(R.string.pref_tool_rotate);

        } else if(action.equals("prefActionHeadsup")){
            text = getString(R.string.pref_tool_heads);

        } else if(action.equals("prefActionPlay")){
            text = getString(R.string.pref_tool_music_play);

        } else if(action.equals("prefActionMusicNext")){
            text = getString(R.string.pref_tool_music_next);

        } else if(action.equals("prefActionMusicPrev")){
            text = getString(R.string.pref_tool_music_prev);

        } else if(action.equals("prefActionRingerIOS")){
            text = getString(R.string.pref_tool_ringer_ios);

        } else if(action.equals("prefActionVolumeUp")){
            text = getString(R.string.pref_tool_volume_up);

        } else if(action.equals("prefActionVolumeDown")){
            text = getString(R.string.pref_tool_volume_down);

        } else if(action.equals("prefActionFlashStrong")){
            text = getString(R.string.pref_tool_flash_strong);

        } else if(action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")){
            text = getString(R.string.pref_screen);

        } else if(action.equals("prefActionTasker")){
            // The summary is the task name saved under prefKey plus "TaskerTask", empty if none
            // was stored.
            text = prefs.getString(prefKey+"TaskerTask", "");

        }

                   // An identifier matching none of the branches yields an empty summary rather
                   // than an error.
                   return text;
    }

    /**
     * Reads the boolean stored under key "100", treating an absent value as false; callers negate
     * the boxed result, which unboxes it.
     */
    public  Boolean isProUnlocked(){

        return prefs.getBoolean("100", false);
    }

    /**
     * Disables and marks with the pro icon the six gated press types for one button; single press
     * in both states stays usable. Each row is looked up twice and skipped if absent.
     */
    public void disableProItems(String button){

        if(findPreference("prefDoublePressSelect"+button)!=null) findPreference("prefDoublePressSelect"+button).setEnabled(false);
        if(findPreference("prefDoublePressSelect"+button)!=null) findPreference("prefDoublePressSelect"+button).setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefLongPressSelect"+button)!=null) findPreference("prefLongPressSelect"+button).setEnabled(false);
        if(findPreference("prefLongPressSelect"+button)!=null) findPreference("prefLongPressSelect"+button).setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefDoublePressSelectLock"+button)!=null) findPreference("prefDoublePressSelectLock"+button).setEnabled(false);
        if(findPreference("prefDoublePressSelectLock"+button)!=null) findPreference("prefDoublePressSelectLock"+button).setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefLongPressSelectLock"+button)!=null) findPreference("prefLongPressSelectLock"+button).setEnabled(false);
        if(findPreference("prefLongPressSelectLock"+button)!=null) findPreference("prefLongPressSelectLock"+button).setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefDoubleLongPressSelect"+button)!=null) findPreference("prefDoubleLongPressSelect"+button).setEnabled(false);
        if(findPreference("prefDoubleLongPressSelect"+button)!=null) findPreference("prefDoubleLongPressSelect"+button).setIcon(R.drawable.pro_item_bl);

        if(findPreference("prefDoubleLongPressSelectLock"+button)!=null) findPreference("prefDoubleLongPressSelectLock"+button).setEnabled(false);
        if(findPreference("prefDoubleLongPressSelectLock"+button)!=null) findPreference("prefDoubleLongPressSelectLock"+button).setIcon(R.drawable.pro_item_bl);

    }

    /**
     * Only delegates to the superclass; results from SettingsActions are picked up through the
     * stored preferences and the refresh in onResume.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Recurses into PreferenceCategory children so nested rows are reached; anything else,
     * including a nested PreferenceScreen, goes to updateListSummary, which ignores non-list
     * preferences.
     */
    private void applyToPreference(Preference p)
    {
        if(p instanceof PreferenceCategory)
        {
            PreferenceCategory pCategory = (PreferenceCategory)p;
            for(int i = 0; i < pCategory.getPreferenceCount(); i++)
            {
                this.applyToPreference(pCategory.getPreference(i));
            }
        }
        else
        {
            updateListSummary(p);
        }
    }

    /**
     * Only ListPreference rows get a summary here; other types pass through unchanged.
     */
    private void updateListSummary(Preference p)
    {
        if(p instanceof ListPreference )
        {
            ListPreference lP = (ListPreference)p;
            // An absent value is read as "1", which never equals "h_11", so unset lists show their
            // current entry.
            if (prefs.getString(p.getKey(), "1").equals("h_11")) {
                // When the stored value is "h_11", the summary shows the label of the package
                // saved under the key plus "_pkg" instead of the list entry.
                p.setSummary(getAppLabel(prefs.getString(p.getKey()+"_pkg", "")));

            } else {
                p.setSummary(lP.getEntry());
            }


        }

    }

    /**
     * Asks the PackageManager for the application's label; a package that cannot be found ends in
     * the catch, and the method returns an empty string instead of throwing.
     */
    public String getAppLabel(String pkg){

        String appName = "";

        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = null;
            applicationInfo = packageManager.getApplicationInfo(pkg, 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Called for every changed key; keys with no matching row give null, which fails the
        // instanceof test in updateListSummary, so nothing happens for them.
        updateListSummary(this.findPreference(key));

    }


}
