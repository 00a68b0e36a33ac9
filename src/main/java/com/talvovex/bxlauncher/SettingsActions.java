/*
 * Lets the user choose one action for a trigger whose id arrives as the intent's title, and saves
 * the chosen preference key under that id. onCreate resolves the saved key, marks it as the single
 * checked entry, and removes or greys out entries the device or a non-pro user can't use. A touch
 * listener turns taps on locked pro entries into a promo dialog. While the screen is resumed,
 * onSharedPreferenceChanged saves each newly checked action and checks what it needs (permissions,
 * settings screens, pickers). When a check fails, resetCurrentAction stores prefActionDisable
 * instead, and onActivityResult and onRequestPermissionsResult handle the answers from those
 * screens.
 */
package com.talvovex.bxlauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;
import com.talvovex.bxlauncher.customclass.CustomCategory;
import com.talvovex.bxlauncher.customclass.CustomCheckBoxPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class SettingsActions extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String packageName = SettingsActions.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * The SDK level is read once and drives the API-level branches in onCreate and the fullscreen
     * handler.
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    String ownPackage = SettingsActions.class.getPackage().getName();
    /**
     * selectedKey is the preference key currently chosen for this trigger. actionTitle is the
     * trigger id and also the SharedPreferences key the choice is stored under; related keys are
     * built from it with the suffixes "Lock", "TaskerTask" and "LockTaskerTask".
     */
    String selectedKey = "", actionTitle = "";
    /**
     * The camera and storage permission requests share this code, so onRequestPermissionsResult
     * handles a denial of either the same way.
     */
    int permissionRequestCode = 4422;
    SharedPreferences prefs;
    /**
     * A single editor is reused by every write in the class; each write path ends in apply or
     * commit, and values put earlier in the same path are flushed together.
     */
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
    private Context context;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference tree must be inflated before any findPreference call below, or those
        // lookups would all return null.
        addPreferencesFromResource(R.xml.actions);
        context = this;


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        actionTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        // With no title there is no key to save the choice under, so the screen closes and the
        // return stops the rest of onCreate from running.
        if (actionTitle == null) {
            finish();
            return;
        } else if (actionTitle.equals("prefAct")) {
            selectedKey = prefs.getString(actionTitle, "prefActionAssistExtra");
        } else if (actionTitle.contains("VolUp")) {
            selectedKey = prefs.getString(actionTitle, "prefActionVolumeUp");
        } else if (actionTitle.contains("VolDown")) {
            selectedKey = prefs.getString(actionTitle, "prefActionVolumeDown");
        } else {
            selectedKey = prefs.getString(actionTitle, "prefActionDisable");
        }

        // findPreference returns null when the stored key names no entry in the inflated XML, so
        // nothing is checked in that case.
        CheckBoxPreference loadedPref = (CheckBoxPreference) findPreference(selectedKey);
        if (loadedPref != null) {
            loadedPref.setChecked(true);
        }

        // Walks the whole tree so only the entry with selectedKey is checked and every other
        // CustomCheckBoxPreference is unchecked, giving radio-button behaviour.
        highlightPreference(selectedKey);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Before Lollipop the action bar is tinted with the app colour and its icon is hidden
        // behind a transparent drawable.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Locking has to follow inflation and the removals below it are null-checked inside
        // lockProPreferences, so this order is safe for entries that are removed afterwards.
        if (!isProUser()) lockProPreferences();

        // The screen on/off action is dropped below API 28.
        if (sdkVersion < Build.VERSION_CODES.P) {
            CustomCategory systemCategory = (CustomCategory) findPreference("system");
            if (systemCategory != null) {
                systemCategory.removePreference(findPreference("prefActionScreenOnOff"));
            }
        }

        // Both one-hand entries are dropped when LauncherUtils finds no screen setting to drive
        // them.
        if (!LauncherUtils.isAnyScreenSettingPresent(context)) {
            CustomCategory systemCategory = (CustomCategory) findPreference("system");
            if (systemCategory != null) {
                systemCategory.removePreference(findPreference("prefActionOnehandDown"));
                systemCategory.removePreference(findPreference("prefActionOnehand"));
            }
        }

        // check if tasker is installed
        if (!TaskerBridge.isTaskerInstalled(this)) {
            // The entry stays visible but disabled with an install hint; because prefActionTasker
            // is also in the touch listener's pro list, a non-pro tap on it opens the promo
            // dialog.
            findPreference("prefActionTasker").setSummary(R.string.pref_tasker_install);
            findPreference("prefActionTasker").setEnabled(false);
        }

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));

            // Movement beyond this distance no longer counts as a tap
            final int touchDeviation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            // Tapping a locked pro item shows the pro dialog
            listView.setOnTouchListener(new View.OnTouchListener() {
                // These fields live across the events of one gesture and are reset on every
                // ACTION_DOWN.
                boolean isTap = true;
                float downX, downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTap = true;
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isTap) {
                        int itemPos = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        Object item = listView.getAdapter().getItem(itemPos);
                        // Disabled preferences receive no click, so the raw touch is watched
                        // instead; the promo appears only for a disabled entry, only without pro,
                        // and only for the keys listed below.
                        if (item != null && !((Preference) item).isEnabled() && !isProUser()) {
                            if (((Preference) item).getKey().equals("prefActionScreenRoot")
                                    || ((Preference) item).getKey().equals("prefActionScreen")
                                    || ((Preference) item).getKey().equals("prefActionAssistLock")
                                    || ((Preference) item).getKey().equals("prefActionMark")
                                    || ((Preference) item).getKey().equals("prefActionCancelMark")
                                    || ((Preference) item).getKey().equals("prefActionHeadsup")
                                    || ((Preference) item).getKey().equals("prefActionScreenOffGlow")
                                    || ((Preference) item).getKey().equals("prefActionScreenOnOff")
                                    || ((Preference) item).getKey().equals("prefActionRingerIOS")
                                    || ((Preference) item).getKey().equals("prefActionZello")
                                    || ((Preference) item).getKey().equals("prefActionFlashStrong")
                                    || ((Preference) item).getKey().equals("prefActionSplit")
                                    || ((Preference) item).getKey().equals("prefActionOnehandDown")
                                    || ((Preference) item).getKey().equals("prefActionOnehand")
                                    || ((Preference) item).getKey().equals("prefActionTasker")

                                    ) {
                                // The entry's title is passed so the dialog can name the locked
                                // feature.
                                LauncherUtils.showPromoDialog(SettingsActions.this, context, ((Preference) item).getTitle().toString(), false);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {// cancel
                        // Once either axis exceeds touchDeviation the gesture stops counting as a
                        // tap until the next ACTION_DOWN.
                        if (Math.abs(event.getY() - downY) > touchDeviation || Math.abs(event.getX() - downX) > touchDeviation) {
                            isTap = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isTap = false;
                    }
                    // Returning false leaves every event to the ListView, so scrolling and normal
                    // clicks still work.
                    return false;
                }
            });
        }
    }

    // open the notification listener settings when access is missing
    public void requestNotificationAccess() {
        // The settings screen opens only when the observer isn't already running; onActivityResult
        // has no branch for 1001, so returning from it changes nothing here.
        if (!LauncherUtils.isNotificationObserverRunning(context)) {
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1001);
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Change handlers run only while the screen is in the foreground, because onPause
        // unregisters this same listener.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // isProUser reads the stored flag on every call, so locking is repeated here each time the
        // screen comes back.
        if (!isProUser()) lockProPreferences();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final ListView listView = getListView();
        // The list is searched only after the window is attached, when the adapter holds the rows;
        // the first row whose key equals selectedKey is scrolled into view.
        ListAdapter adapter = listView.getAdapter();
        if (listView == null || adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null && ((Preference) item).getKey().equals(selectedKey)) {
                listView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public Boolean isProUser() {
        // Pro status is the boolean stored under key "100", false when absent; it is read fresh
        // each time rather than cached.
        return prefs.getBoolean("100", false);
    }

    public void highlightPreference(String key) {
        // Only top-level children are visited here; categories are descended by
        // highlightPreferenceInGroup.
        for (int p = 0; p < getPreferenceScreen().getPreferenceCount(); p++) {
            final Preference pref = getPreferenceScreen().getPreference(p);
            highlightPreferenceInGroup(pref, key);
        }
    }

    private void highlightPreferenceInGroup(Preference pref, String key) {
        // highlight items in category tree (recursive)
        if (pref instanceof PreferenceCategory) {
            // Recursion goes as deep as categories are nested; only leaves are compared against
            // the key.
            for (int p = 0; p < ((PreferenceCategory) pref).getPreferenceCount(); p++) {
                final Preference prefInCat
                        = ((PreferenceCategory) pref).getPreference(p);
                highlightPreferenceInGroup(prefInCat, key);
            }
        } else {
            setPreferenceChecked(pref, pref.getKey().equals(key));
        }
    }

    /**
     * Both the normal checked state and the radio indicator are set so the entry looks like one
     * option of a single choice; preferences of other types are left untouched.
     */
    public void setPreferenceChecked(Preference pref, boolean value) {
        if (pref instanceof CustomCheckBoxPreference) {
            ((CustomCheckBoxPreference) pref).setChecked(value);
            ((CustomCheckBoxPreference) pref).setRadioChecked(value);
        }
    }

    /**
     * Each locked entry is disabled and given the pro icon. Entries that onCreate may have
     * removed, or that may be absent from the XML, are null-checked, and the unguarded ones are
     * expected to exist.
     */
    public void lockProPreferences() {
        if (findPreference("prefActionScreenOnOff") != null)
            findPreference("prefActionScreenOnOff").setEnabled(false);
        if (findPreference("prefActionScreenOnOff") != null)
            findPreference("prefActionScreenOnOff").setIcon(R.drawable.pro_item_bl);
        if (findPreference("prefActionOnehandDown") != null)
            findPreference("prefActionOnehandDown").setEnabled(false);
        if (findPreference("prefActionOnehandDown") != null)
            findPreference("prefActionOnehandDown").setIcon(R.drawable.pro_item_bl);
        if (findPreference("prefActionOnehand") != null)
            findPreference("prefActionOnehand").setEnabled(false);
        if (findPreference("prefActionOnehand") != null)
            findPreference("prefActionOnehand").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionZello").setEnabled(false);
        findPreference("prefActionZello").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionSplit").setEnabled(false);
        findPreference("prefActionSplit").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionMark").setEnabled(false);
        findPreference("prefActionMark").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionCancelMark").setEnabled(false);
        findPreference("prefActionCancelMark").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionScreen").setEnabled(false);
        findPreference("prefActionScreen").setIcon(R.drawable.pro_item_bl);
        if (findPreference("prefActionScreenRoot") != null)
            findPreference("prefActionScreenRoot").setEnabled(false);
        if (findPreference("prefActionScreenRoot") != null)
            findPreference("prefActionScreenRoot").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionHeadsup").setEnabled(false);
        findPreference("prefActionHeadsup").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionRingerIOS").setEnabled(false);
        findPreference("prefActionRingerIOS").setIcon(R.drawable.pro_item_bl);
        findPreference("prefActionFlashStrong").setEnabled(false);
        findPreference("prefActionFlashStrong").setIcon(R.drawable.pro_item_bl);
        if (findPreference("prefActionTasker") != null)
            findPreference("prefActionTasker").setEnabled(false);
        if (findPreference("prefActionTasker") != null)
            findPreference("prefActionTasker").setIcon(R.drawable.pro_item_bl);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the overlay permission screen; if drawing over other apps is still not allowed on
        // return, the choice falls back to disabled.
        if (requestCode == 999) {
            if (!Settings.canDrawOverlays(this)) resetCurrentAction();
        } else if (requestCode == 22) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.isNotificationPolicyAccessGranted();
        } else if (requestCode == 330) {
            if (data != null) {
                String taskName = data.getDataString();
                if (taskName != null) {
                    String taskKey = actionTitle + "TaskerTask";
                    if (!isProUser()) {
                        prefsEditor.putString(actionTitle + "LockTaskerTask", taskName);
                    }
                    prefsEditor.putString(taskKey, taskName);
                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateCheckBoxState(Preference preference) {
        boolean isCheckBox = preference instanceof CheckBoxPreference;
    }

    public boolean isDeviceRooted() {
        // Three checks run in order and the first hit returns true: build tags containing
        // "test-keys", any of the listed su paths existing, then `which su` printing a line.
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any first line of output counts as found; an exec failure or read error is caught
            // and yields false, and the finally block destroys the process on every path.
            if (in.readLine() != null) return true;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Returns true as soon as exec starts the process, regardless of what the command then does,
     * and destroys the process at once; any exception from exec is swallowed and yields false.
     */
    private static boolean runShellCommand(String[] command) {
        boolean found = false;
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
            found = true;
            if (process != null) process.destroy();
        } catch (Exception e) {
        }
        return found;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // A single denied result reverts to disabled; an empty result array, as when the
            // request is cancelled, leaves the choice as it is.
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                resetCurrentAction();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only a key becoming true counts as a selection. The general save comes first so that any
        // branch below that calls resetCurrentAction overwrites it with the disabled action.
        if (key.contains("prefAction") && this.prefs.getBoolean(key, false)) {
            highlightPreference(key);
            // Without pro the trigger's "Lock" copy follows the selection, as resetCurrentAction does.
            if (!isProUser()) {
                prefsEditor.putString(actionTitle + "Lock", key);
            }
            prefsEditor.putString(actionTitle, key);
            prefsEditor.apply();
        }
        // The app picker gets actionTitle so it knows which trigger it serves; request code 1 has
        // no branch in onActivityResult.
        if (key.equals("prefActionApp")) {
            if (this.prefs.getBoolean(key, false)) {
                Intent intent = new Intent(this, AppsListSelection.class);
                intent.putExtra(Intent.EXTRA_TITLE, actionTitle);
                startActivityForResult(intent, 1);
            }
        } else if (key.equals("prefActionOnehandDown") || key.equals("prefActionOnehand")) {
            // Both one-hand actions require the Bixby-disabled preference. Otherwise the user is
            // told so and the action falls back to disabled; a deselection leaves the new choice.
            if (this.prefs.getBoolean(key, false) && !LauncherUtils.isBixbyDisabledPref(context)) {
                Toast.makeText(context, getString(R.string.pref_tool_onehand_enable), Toast.LENGTH_LONG).show();
                resetCurrentAction();
            }
        } else if (key.equals("prefActionTasker")) {
            if (this.prefs.getBoolean(key, false)) {

                try {
                    // A blocked access status opens the access settings with a hint; otherwise the
                    // task picker starts with code 330, whose result onActivityResult stores. Any
                    // exception here is reported with the install hint.
                    TaskerBridge.TaskerStatus status = TaskerBridge.getStatus(this);
                    if (status.equals(TaskerBridge.TaskerStatus.AccessBlocked)) {
                        startActivity(TaskerBridge.getAccessSettingsIntent());
                        Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = TaskerBridge.getTaskSelectIntent();
                        startActivityForResult(intent, 330);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.pref_tasker_install), Toast.LENGTH_LONG).show();
                }

            }
        } else if (key.equals("prefActionScreenRoot")) {
            if (this.prefs.getBoolean(key, false)) {
                // Without root only a toast is shown and the selection stays stored; with root,
                // "su" is started once through runShellCommand and its result is not used.
                if (!isDeviceRooted()) {
                    Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
                } else {
                    runShellCommand(new String[]{"su"});
                }
            }
        } else if (key.equals("prefActionFlashStrong")) {
            // The camera permission is requested when this key is selected. A denial is handled in
            // onRequestPermissionsResult.
            if (this.prefs.getBoolean(key, false) && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            }
        } else if (key.equals("prefActionScreen")) {
            // The storage permission request shares permissionRequestCode, so a denial is reverted
            // in onRequestPermissionsResult like the camera one.
            if (this.prefs.getBoolean(key, false) && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else if (key.equals("prefActionShortcut")) {
            if (this.prefs.getBoolean(key, false)) {
                // The shortcut picker receives the same title extra and the same request code 1 as
                // the app picker.
                Intent shortcutIntent = new Intent(this, MyAppsList.class);
                shortcutIntent.putExtra(Intent.EXTRA_TITLE, actionTitle);
                startActivityForResult(shortcutIntent, 1);
            }
        } else if (key.equals("prefActionMark") || key.equals("prefActionCancel") || key.equals("prefActionCancelMark")) {
            // Unlike the other branches, this one also runs when one of these keys is unchecked.
            requestNotificationAccess();
        } else if (key.equals("prefActionSilent")) {
            if (this.prefs.getBoolean(key, false)) {
                // The three choices map by list index to prefDndMode "1", "2" and "3". Index -1
                // means nothing is preselected, and backing out of the dialog leaves prefDndMode
                // unchanged.
                CharSequence[] list = {
                        getResources().getString(R.string.pref_dnd_all),
                        getResources().getString(R.string.pref_dnd_alarm),
                        getResources().getString(R.string.pref_dnd_cust), };
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(getString(R.string.app_select));
                dialog.setSingleChoiceItems(list, -1, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    prefsEditor.putString("prefDndMode", "1");
                                    prefsEditor.commit();
                                } else if (which == 1) {
                                    prefsEditor.putString("prefDndMode", "2");
                                    prefsEditor.commit();
                                } else if (which == 2) {
                                    prefsEditor.putString("prefDndMode", "3");
                                    prefsEditor.commit();
                                }
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // After any pick, missing policy access opens its settings screen
                                // with code 22 and shows a hint; the dialog closes either way.
                                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    startActivityForResult(intent, 22);
                                    Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        } else if (key.equals("prefActionFullscreenCurrent") || key.equals("prefActionFullscreen")) {
            if (this.prefs.getBoolean(key, false)) {
                // Both fullscreen actions need WRITE_SECURE_SETTINGS. From API 26 a missing grant
                // reverts the choice to disabled; below that only the info dialog is shown and the
                // choice stays.
                if (!LauncherUtils.hasCallingOrSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                    if (sdkVersion >= Build.VERSION_CODES.O) {
                        resetCurrentAction();
                        LauncherUtils.showInfoDialog(this, getResources().getString(R.string.pref_tool_full),
                                getResources().getString(R.string.pref_immers_grant) + "\n\n" + getResources().getString(R.string.pref_control_pc));
                    } else {
                        LauncherUtils.showInfoDialog(this, getResources().getString(R.string.pref_tool_full),
                                getResources().getString(R.string.pref_immers_grant) + "\n\n" + getResources().getString(R.string.pref_control_pc));
                    }
                }
            }
        } else if (key.equals("prefActionHeadsup")) {
            if (this.prefs.getBoolean(key, false)) {
                // Like rotate below, heads-up shows the info dialog and reverts to disabled when
                // WRITE_SECURE_SETTINGS is missing.
                if (!LauncherUtils.hasCallingOrSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                    LauncherUtils.showInfoDialog(this, getResources().getString(R.string.pref_tool_heads),
                            getResources().getString(R.string.pref_control_pc));
                    resetCurrentAction();
                }
            }
        } else if (key.equals("prefActionRotate")) {
            if (this.prefs.getBoolean(key, false)) {
                if (!LauncherUtils.hasCallingOrSelfPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                    LauncherUtils.showInfoDialog(this, getResources().getString(R.string.pref_tool_rotate),
                            getResources().getString(R.string.pref_control_pc));
                    resetCurrentAction();
                }
            }
        }
        updateCheckBoxState(findPreference(key));
    }

    public void resetCurrentAction() {
        // Checks the disabled entry and unchecks all others, then stores prefActionDisable under
        // actionTitle and, without pro, under actionTitle + "Lock"; apply writes asynchronously.
        highlightPreference("prefActionDisable");
        if (!isProUser() && !("prefActionDisable".contains("Vol"))) {
            prefsEditor.putString(actionTitle + "Lock", "prefActionDisable");
        }
        prefsEditor.putString(actionTitle, "prefActionDisable");
        prefsEditor.apply();
    }
}
