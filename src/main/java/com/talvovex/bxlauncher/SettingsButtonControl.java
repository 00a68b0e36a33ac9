/*
 * Builds and runs the settings screen for remapping a hardware button. onCreate loads one
 * preference layout, chosen by what LauncherUtils reports about the device. It attaches click
 * handlers that open SettingsActions or the system settings, and it disables the paid rows when
 * pro is not unlocked. onResume re-runs the visibility pass and the action-summary pass, and it
 * registers the change listener that onPause removes. A battery receiver tracks USB charging and
 * re-runs the visibility pass when that changes. Two countdown timers poll system settings after
 * the user is sent to developer settings, then bring this screen back. Granting storage permission
 * copies a helper file from assets to public storage.
 */
package com.talvovex.bxlauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.ListPreference;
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

import com.talvovex.bxlauncher.activitytest.LauncherUtils;
import com.talvovex.bxlauncher.customclass.CustomCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("all")
public class SettingsButtonControl extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    // Only the action bar's up button is handled here, and it closes this screen instead of
    // navigating to a parent activity.
    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    	}
	}
	
    /**
     * Set to this activity in onCreate. The timers below are built during construction, before
     * onCreate runs, but they read context only when they tick, which happens after it is set.
     */
    private Context context;

    final android.os.Handler handler = new android.os.Handler();

    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Derived from this class's package, so proPackageName becomes that package plus ".pro", for
     * example com.talvovex.bxlauncher.pro.
     */
    public static final String packageName = SettingsButtonControl.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    String ownPackageName = SettingsButtonControl.class.getPackage().getName();
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult. Any other
     * request code is ignored there.
     */
    int permissionRequestCode = 4422;
    /**
     * Cached USB-charging state. BatteryStateReceiver compares each broadcast against it, so the
     * visibility pass runs only when the state actually flips.
     */
    boolean usbPlugged = false;
    BatteryStateReceiver batteryReceiver;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Intent batteryIntent;

    NotificationManager notificationManager;

    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default shared preferences, the same store the PreferenceActivity rows write to.
        // Every summary and pro check reads from here.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        // Before Lollipop, the action bar gets the app colour and a transparent icon in code. On
        // later versions the bar is left to the theme.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing. This gives the USB state at once, before any live broadcast
        // arrives.
        batteryIntent = registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        usbPlugged = isUsbCharging(batteryIntent);

        // Live subscription to battery changes. It is paired with unregisterReceiver in onDestroy.
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryStateReceiver();
        registerReceiver(batteryReceiver, batteryIntentFilter);

        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));

            // Converts 10 dp to pixels so the drag threshold is the same physical distance on any
            // screen. At density 3.0, for example, it is 30 px.
            final int scroll_tolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            // Tapping a disabled pro-only item shows the upgrade dialog; scrolling cancels the tap
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Set true on each finger-down and cleared by a drag past the tolerance or by a
                // cancel. Only a finger-up while it is still true counts as a tap.
                private boolean click_pending = true;
                private float start_x, start_y;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int act = event.getAction();
                    if (act == MotionEvent.ACTION_DOWN) {
                        click_pending = true;
                        start_x = event.getX();
                        start_y = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (click_pending) {
                            // Maps the lift point to a list row, and the adapter returns that
                            // row's Preference. The title of that Preference is then used for the
                            // promo dialog.
                            int listPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                            ListAdapter itemsAdapter = listView.getAdapter();
                            Preference itemPressed = (Preference) itemsAdapter.getItem(listPosition);
                            if (itemPressed != null) {
                                // Disabled rows get no click callbacks, so this touch listener is
                                // the only way to react to them. It fires only while pro is
                                // locked, and only for the seven keys that disableProItems
                                // disables.
                                if (!itemPressed.isEnabled() && !isProUnlocked()) {
                                    if (itemPressed.getKey().equals("prefDoublePressSelect") ||
                                            itemPressed.getKey().equals("prefLongPressSelect") ||
                                            itemPressed.getKey().equals("prefSinglePressLockedNew") ||
                                            itemPressed.getKey().equals("prefDoublePressSelectLock") ||
                                            itemPressed.getKey().equals("prefLongPressSelectLock") ||
                                            itemPressed.getKey().equals("prefDoubleLongPressSelect") ||
                                            itemPressed.getKey().equals("prefDoubleLongPressSelectLock")) {
                                        LauncherUtils.showPromoDialog(SettingsButtonControl.this, context, itemPressed.getTitle().toString(), false);
                                    }
                                }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        boolean cancel = false;
                        // Either axis beyond the tolerance cancels the tap. With a 30 px
                        // tolerance, a press at y=100 that moves to y=135 has moved 35 px, so the
                        // tap is dropped and the list just scrolls.
                        if (Math.abs(event.getY() - start_y) > scroll_tolerance) {
                            cancel = true;
                        } else if (Math.abs(event.getX() - start_x) > scroll_tolerance) {
                            cancel = true;
                        } else {
                            cancel = false;
                        }
                        if (cancel) {
                            click_pending = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        click_pending = false;
                    }

                    // Returning false leaves the event unconsumed, so the list still scrolls and
                    // handles normal clicks. This listener only watches the gesture.
                    return false;
                }
            });
        }

        loadRemapPreferences();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues only when exactly one result comes back and it is a grant. A denial, or any
        // other request code, does nothing.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LauncherUtils.showInfoDialog(context, getResources().getString(R.string.pref_control_title),
                        getResources().getString(R.string.pref_control_pc));
                extractUnlockFile();
            }
        }
    }

    /**
     * Writes the "unlock" asset as bxLauncher.exe inside a bxLauncher folder in public external
     * storage. It then deletes any file named "Activate Control Mode.exe" in that folder. It is
     * called after write permission is granted or already held.
     */
    public void extractUnlockFile() {
        File copyFile = null;
        File pcDirectory = Environment.getExternalStoragePublicDirectory(
                "/bxLauncher/");
        // The result of mkdirs is not checked. If the folder can't be made, opening the output
        // stream throws an IOException, and the catch below handles it.
        if (!pcDirectory.exists())
            pcDirectory.mkdirs();
        copyFile = new File(pcDirectory, "bxLauncher.exe");
        try {
            // Opening the asset, creating the file and copying can each throw an IOException.
            // copyStream closes both streams before the catch block deletes the partial file.
            copyStream(getAssets().open("unlock"), new FileOutputStream(copyFile));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy leaves no truncated file behind
            copyFile.delete();
        }

        copyFile = new File(pcDirectory, "Activate Control Mode.exe");
        if (copyFile.exists()) {
            try {
                copyFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns a value of 0 or less. Both streams are closed on
     * every path; an IOException goes to the caller.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] b = new byte[1024];
        int count;
        try {
            while ((count = in.read(b)) > 0) {
                out.write(b, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Picks one layout in this order. Full remap gives remap_bixby_full. If log permission is
     * held, agent build 203 gives _full_21, then build 200 gives _full_2, and otherwise
     * remap_bixby_full is used. Without log permission, build 200 gives remap_bixby_2, and
     * otherwise remap_bixby is used. Because 203 is tested first, a device matching both builds
     * gets _full_21. addPreferencesFromResource appends rows, so this must run once per activity
     * instance, which onCreate does.
     */
    public void loadRemapPreferences() {
        if (LauncherUtils.canUseRemap(context)) {
            addPreferencesFromResource(R.xml.remap_bixby_full);
        } else {
            if (LauncherUtils.hasLogPermissions(this) && LauncherUtils.isBixbyAgentBuild203(context)) {
                addPreferencesFromResource(R.xml.remap_bixby_full_21);
            } else if (LauncherUtils.hasLogPermissions(this) && LauncherUtils.isBixbyAgentBuild200(context)) {
                addPreferencesFromResource(R.xml.remap_bixby_full_2);
            } else if (LauncherUtils.hasLogPermissions(this)) {
                addPreferencesFromResource(R.xml.remap_bixby_full);
            } else if (LauncherUtils.isBixbyAgentBuild200(context)) {
                addPreferencesFromResource(R.xml.remap_bixby_2);
            } else {
                addPreferencesFromResource(R.xml.remap_bixby);
            }
        }

        // Walks the top-level entries and recurses into categories so that each list row starts
        // with a summary of its stored value.
        for (int j = 0; j < getPreferenceScreen().getPreferenceCount(); j++) {
            updatePreferenceSummary(getPreferenceScreen().getPreference(j));
        }

        // Each chosen layout may leave out some of these keys, so every handler below is attached
        // only when its row exists.
        Preference prefDev = getPreferenceManager().findPreference("prefDev");
        if (prefDev != null) {
            prefDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // When developer settings are already on, the click is consumed with no
                    // dialog. Otherwise the dialog offers to open the device-info screen.
                    if (!LauncherUtils.isDevelopmentSettingsEnabled(context)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.pref_controldev);
                        builder.setMessage(R.string.pref_controldev_tip);

                        builder.setPositiveButton(R.string.tut_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Request code 200 lets onActivityResult cancel
                                            // devModeTimer when the user comes back. If starting
                                            // the settings screen throws, the timer is not
                                            // started, but the dialog still closes.
                                            startActivityForResult(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), 200);
                                            devModeTimer.start();
                                        } catch (Exception e) {

                                        }
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                        alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
                        alert.show();
                    }
                    return true;
                }
            });
        }

        Preference prefDebug = getPreferenceManager().findPreference("prefDebug");
        if (prefDebug != null) {
            prefDebug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // Same flow as the developer row, but it checks ADB and opens the development
                    // settings with request code 201, which debugModeTimer is tied to.
                    if (!LauncherUtils.isAdbEnabled(context)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.pref_controldebug);
                        builder.setMessage(R.string.pref_controldebug_tip);

                        builder.setPositiveButton(R.string.tut_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 201);
                                            debugModeTimer.start();
                                        } catch (Exception e) {

                                        }
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setCancelable(true);
                        alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                        alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
                        alert.show();
                    }
                    return true;
                }
            });
        }

        Preference prefPermission = getPreferenceManager().findPreference("prefPermission");
        if (prefPermission != null) {
            prefPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference prefPermission) {

                    // If write permission is missing, it is requested, and
                    // onRequestPermissionsResult shows the dialog and extracts the file once it is
                    // granted. If it is already held, both happen here at once.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    } else {
                        LauncherUtils.showInfoDialog(context, getResources().getString(R.string.pref_controlpc),
                                getResources().getString(R.string.pref_control_pc));
                        extractUnlockFile();
                    }
                    return true;
                }
            });
        }

        // Each action row opens SettingsActions with request code 77. The title extra is the
        // shared-preference key that updateActionSummaries reads for that row, here prefAct. The
        // new summary appears when onResume runs on return.
        Preference unlockSet = getPreferenceManager().findPreference("prefSinglePressUnlocked");
        if (unlockSet != null) {
            unlockSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefAct");
                    startActivityForResult(didIntent, 77);
                return true;
                }
            });
        }

        Preference bixbySet = getPreferenceManager().findPreference("prefPressFromBixby");
        if (bixbySet != null) {
            bixbySet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActFromBixby");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }

        Preference doublePressSet = getPreferenceManager().findPreference("prefDoublePressSelect");
        if (doublePressSet != null) {
            doublePressSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActDoublePress");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }

        Preference longPressSet = getPreferenceManager().findPreference("prefLongPressSelect");
        if (longPressSet != null) {
            longPressSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActLongPress");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }
        Preference doubleLongPressSet = getPreferenceManager().findPreference("prefDoubleLongPressSelect");
        if (doubleLongPressSet != null) {
            doubleLongPressSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPress");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }
        // The row key and the stored key differ here: the prefSinglePressLockedNew row edits
        // prefActLock.
        Preference singlePressLockedSet = getPreferenceManager().findPreference("prefSinglePressLockedNew");
        if (singlePressLockedSet != null) {
            singlePressLockedSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActLock");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }

        Preference doublePressLockedSet = getPreferenceManager().findPreference("prefDoublePressSelectLock");
        if (doublePressLockedSet != null) {
            doublePressLockedSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActDoublePressLock");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }

        Preference longPressLockedSet = getPreferenceManager().findPreference("prefLongPressSelectLock");
        if (longPressLockedSet != null) {
            longPressLockedSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActLongPressLock");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }
        Preference doubleLongPressLockedSet = getPreferenceManager().findPreference("prefDoubleLongPressSelectLock");
        if (doubleLongPressLockedSet != null) {
            doubleLongPressLockedSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    Intent didIntent = new Intent(context, SettingsActions.class);
                    didIntent.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPressLock");
                    startActivityForResult(didIntent, 77);
                    return true;
                }
            });
        }

        // Runs after the handlers are attached. Disabling a row only blocks those click handlers,
        // and the touch listener shows the promo instead.
        if (!isProUnlocked()) {
            disableProItems();
        }

        updateActionSummaries();
    }

    /**
     * Called from onResume and from BatteryStateReceiver. Rows removed here stay gone for the life
     * of this activity, because the layout is loaded only once, in onCreate.
     */
    public void updatePreferenceVisibility() {
        // The prefPressFromBixby row is kept only while LauncherUtils.isBixbyDisabledPref returns
        // true.
        if (!LauncherUtils.isBixbyDisabledPref(context)) {
            removePreferenceFromCategory("unlock", "prefPressFromBixby");
        }
        // With log permission, the permission row shows which remap mode applies and gets the
        // check state. The rows for developer mode, ADB, USB and launch are removed.
        if (LauncherUtils.hasLogPermissions(this)) {
            if (LauncherUtils.canUseRemap(context)) {
                findPreference("prefPermission").setSummary(R.string.pref_remap_mode_full);
            } else {
                findPreference("prefPermission").setSummary(R.string.pref_remap_mode_easy);
            }
            setPermissionState("prefPermission", true);

            removePreferenceFromCategory("extra", "prefDev");
            removePreferenceFromCategory("extra", "prefDebug");
            removePreferenceFromCategory("extra", "prefUsb");

            removePreferenceFromCategory("extra", "prefLaunch");
        } else {
            // Without log permission, each step row shows a check or a cross from its live state.
            // The USB row uses usbPlugged, which the battery receiver keeps current.
            if (LauncherUtils.isDevelopmentSettingsEnabled(context)) {
                setPermissionState("prefDev", true);
            } else {
                setPermissionState("prefDev", false);
            }
            if (LauncherUtils.isAdbEnabled(context)) {
                setPermissionState("prefDebug", true);
            } else {
                setPermissionState("prefDebug", false);
            }
            if (usbPlugged) {
                setPermissionState("prefUsb", true);
            } else {
                setPermissionState("prefUsb", false);
            }
            setPermissionState("prefPermission", false);
        }

        // prefDisable is kept only for devices that have log permission but not full remap and are
        // not on agent build 200. Every other combination removes it, and a removed row stays
        // removed when the state changes later.
        if (LauncherUtils.hasLogPermissions(context) && !LauncherUtils.canUseRemap(context)) {
            if (!LauncherUtils.isBixbyAgentBuild200(context)) {
                if (LauncherUtils.hasLogPermissions(context) && findPreference("prefDisable") != null) {
                    // The first matching branch wins. Without the stored canButtonDisabled flag,
                    // which defaults to false, the second and third branches are skipped, and the
                    // row falls through to the cross state unless isSamsungSpageEnabled is false.
                    if (!LauncherUtils.isSamsungSpageEnabled(this)) {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_bix);
                        setPermissionState("prefDisable", true);
                    } else if (prefs.getBoolean("canButtonDisabled", false) && LauncherUtils.isBixbyButtonDisabled(this)) {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_but);
                        setPermissionState("prefDisable", true);
                    } else if (prefs.getBoolean("canButtonDisabled", false) && !LauncherUtils.isBixbyButtonDisabled(this)) {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_butt_not);
                        setPermissionState("prefDisable", false);
                    } else {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_not);
                        setPermissionState("prefDisable", false);
                    }
                }
            }
        } else {
            removePreferenceFromCategory("extra", "prefDisable");
        }
    }

    /**
     * parentKey must name a CustomCategory, or the cast throws. If the parent or the child is
     * missing, nothing happens. A child that sits under a different parent is not removed from
     * that parent.
     */
    public void removePreferenceFromCategory(String parentKey, String key) {
        CustomCategory parentCategory = (CustomCategory) findPreference(parentKey);
        if (parentCategory != null) {
            if (findPreference(key) != null) {
                parentCategory.removePreference(findPreference(key));
            }
        }
    }

    /**
     * True gives the check icon and the ok layout, and false gives the delete icon and the plain
     * permission layout. An unknown key is ignored.
     */
    public void setPermissionState(String key, boolean okState) {
        Preference p = findPreference(key);
        if (p != null) {
            if (okState) {
                p.setIcon(R.drawable.check);
                p.setLayoutResource(R.layout.preference_mat_permission_ok);
            } else {
                p.setIcon(R.drawable.delete);
                p.setLayoutResource(R.layout.preference_mat_permission);
            }
        }
    }

    /**
     * True only when the status is charging or full and the plug type is USB. A full battery on an
     * AC charger gives false. A missing extra reads as -1, which matches neither test, so the
     * result is false.
     */
    public boolean isUsbCharging(Intent batteryIntent) {
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean usbCharge = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        usbCharge &= chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        return usbCharge;
    }

    /**
     * Runs for up to 60 s and polls every 200 ms, which is up to 300 checks. On the first tick
     * that sees developer settings on, it brings this screen back and stops. If the setting never
     * turns on, onFinish brings the screen back anyway. Started only from the developer dialog,
     * and cancelled by onActivityResult for request code 200.
     */
    CountDownTimer devModeTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (LauncherUtils.isDevelopmentSettingsEnabled(context)) {
                restartSettings();
                cancel();
            }
        }

        public void onFinish() {
            restartSettings();
        }
    };

    /**
     * Same pattern as devModeTimer, but it polls LauncherUtils.isAdbEnabled and is cancelled for
     * request code 201.
     */
    CountDownTimer debugModeTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (LauncherUtils.isAdbEnabled(context)) {
                restartSettings();
                cancel();
            }
        }

        public void onFinish() {
            restartSettings();
        }
    };

    /**
     * Starts this activity with clear-top and single-top flags. When an instance is already in the
     * task, that instance comes to the front instead of a new one being stacked. It then resumes,
     * and onResume refreshes the rows.
     */
    public void restartSettings() {
        Intent i = new Intent(context, SettingsButtonControl.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Registering in onResume and unregistering in onPause means list summaries update only while
     * the screen is visible. The two update passes bring the rows up to date after the user
     * returns from SettingsActions or the system settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updatePreferenceVisibility();
        updateActionSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the live registration in onCreate. The null-receiver sticky query made there
        // needs no unregister.
        unregisterReceiver(batteryReceiver);
    }

    /**
     * An inner class, not a static one, so it can update the activity's usbPlugged field and call
     * updatePreferenceVisibility. The local variable inside it shadows that field until the
     * comparison.
     */
    public class BatteryStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean usbPlugged = isUsbCharging(intent);
            if (SettingsButtonControl.this.usbPlugged != usbPlugged) {
                SettingsButtonControl.this.usbPlugged = usbPlugged;
                updatePreferenceVisibility();
            }
        }
    }

    /**
     * The defaults differ by key. prefAct defaults to prefActionAssistExtra, prefActFromBixby
     * defaults to prefActBixbyHint, and every other key defaults to prefActionDisable. Rows
     * missing from the loaded layout are skipped.
     */
    public void updateActionSummaries() {
        String sdActSingle = prefs.getString("prefAct", "prefActionAssistExtra");
        if (findPreference("prefSinglePressUnlocked") != null) {
            findPreference("prefSinglePressUnlocked").setSummary(getActionLabel(sdActSingle, "prefAct"));
        }
        String sdActSingleLock = prefs.getString("prefActLock", "prefActionDisable");
        // While pro is locked, only the single-press locked row swaps its stored action for the
        // pro-only label. The other locked rows still show their stored action.
        if (!isProUnlocked() && findPreference("prefSinglePressLockedNew") != null) {
            findPreference("prefSinglePressLockedNew").setSummary(getString(R.string.pref_action_unlocked));
        } else {
            if (findPreference("prefSinglePressLockedNew") != null) {
                findPreference("prefSinglePressLockedNew").setSummary(getActionLabel(sdActSingleLock, "prefActLock"));
            }
        }
        String sdActDouble = prefs.getString("prefActDoublePress", "prefActionDisable");
        if (findPreference("prefDoublePressSelect") != null) {
            findPreference("prefDoublePressSelect").setSummary(getActionLabel(sdActDouble, "prefActDoublePress"));
        }
        String sdActLongPress = prefs.getString("prefActLongPress", "prefActionDisable");
        if (findPreference("prefLongPressSelect") != null) {
            findPreference("prefLongPressSelect").setSummary(getActionLabel(sdActLongPress, "prefActLongPress"));
        }
        String sdActDoubleLongPress = prefs.getString("prefActDoubleLongPress", "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelect") != null) {
            findPreference("prefDoubleLongPressSelect").setSummary(getActionLabel(sdActDoubleLongPress, "prefActDoubleLongPress"));
        }

        String sdActDoubleLock = prefs.getString("prefActDoublePressLock", "prefActionDisable");
        if (findPreference("prefDoublePressSelectLock") != null) {
            findPreference("prefDoublePressSelectLock").setSummary(getActionLabel(sdActDoubleLock, "prefActDoublePressLock"));
        }
        String sdActLongPressLock = prefs.getString("prefActLongPressLock", "prefActionDisable");
        if (findPreference("prefLongPressSelectLock") != null) {
            findPreference("prefLongPressSelectLock").setSummary(getActionLabel(sdActLongPressLock, "prefActLongPressLock"));
        }
        String sdActDoubleLongPressLock = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelectLock") != null) {
            findPreference("prefDoubleLongPressSelectLock").setSummary(getActionLabel(sdActDoubleLongPressLock, "prefActDoubleLongPressLock"));
        }

        String sdActBixby = prefs.getString("prefActFromBixby", "prefActBixbyHint");
        if (findPreference("prefPressFromBixby") != null) {
            findPreference("prefPressFromBixby").setSummary(getActionLabel(sdActBixby, "prefActFromBixby"));
        }
    }

    /**
     * Maps a stored action id to display text. prefKey is the preference key, and it prefixes
     * the extra keys for app, shortcut and Tasker data. An id not in this list yields an empty
     * string.
     */
    public String getActionLabel(String action, String prefKey) {
        String actionText = "";
        if (action.equals("prefActionDisable")) {
            actionText = getString(R.string.pref_disabled);
        } else if (action.equals("prefActBixbyHint")) {
            actionText = getString(R.string.pref_bixby_press_sum);
        } else if (action.equals("prefActionEnable")) {
            actionText = getString(R.string.pref_enabled);
        } else if (action.equals("prefActionHome")) {
            actionText = getString(R.string.pref_buttons_home);
        } else if (action.equals("prefActionBack")) {
            actionText = getString(R.string.pref_buttons_back);
        } else if (action.equals("prefActionCam")) {
            actionText = getString(R.string.pref_app_camera);
        } else if (action.equals("prefActionApp")) {
            // App actions store a package name under prefKey plus "ActionApp_pkg". With prefKey
            // prefActDoublePress, for example, the key is prefActDoublePressActionApp_pkg. The
            // label comes from getAppLabel and is empty when the lookup fails.
            actionText = prefs.getString(prefKey + "ActionApp_pkg", "");
            actionText = getAppLabel(actionText);
        } else if (action.equals("prefActionShortcut")) {
            // Shortcut and prefActionTasker values are stored as ready-made text, under prefKey
            // plus "ActionShortcut_name" and prefKey plus "TaskerTask". They are shown as they
            // are.
            actionText = prefs.getString(prefKey + "ActionShortcut_name", "");
        } else if (action.equals("prefActionDialer")) {
            actionText = getString(R.string.pref_app_dialer);
        } else if (action.equals("prefActionAssist")) {
            actionText = getString(R.string.pref_goo_assist);
        } else if (action.equals("prefActionAssistExtra")) {
            actionText = getString(R.string.pref_goo_assist_extra);
        } else if (action.equals("prefActionAssistLock")) {
            actionText = getString(R.string.pref_goo_assist_lock);
        } else if (action.equals("prefActionNow")) {
            actionText = getString(R.string.pref_goo_now);
        } else if (action.equals("prefActionTask")) {
            actionText = getString(R.string.pref_sys_recent);
        } else if (action.equals("prefActionPower")) {
            actionText = getString(R.string.pref_sys_power);
        } else if (action.equals("prefActionNotif")) {
            actionText = getString(R.string.pref_sys_notif);
        } else if (action.equals("prefActionSet")) {
            actionText = getString(R.string.pref_sys_set);
        } else if (action.equals("prefActionMark")) {
            actionText = getString(R.string.pref_notif_mark);
        } else if (action.equals("prefActionCancel")) {
            actionText = getString(R.string.pref_notif_cancel);
        } else if (action.equals("prefActionCancelMark")) {
            actionText = getString(R.string.pref_notif_cancelmark);
        } else if (action.equals("prefActionOnehandDown")) {
            // prefActionOnehandDown and prefActionOnehand share one label, so the summary can't
            // tell them apart. The same applies to the two screen ids further down.
            actionText = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionOnehand")) {
            actionText = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionScreenOnOff")) {
            actionText = getString(R.string.pref_tool_screenoff);
        } else if (action.equals("prefActionSplit")) {
            actionText = getString(R.string.pref_tool_split);
        } else if (action.equals("prefActionLast")) {
            actionText = getString(R.string.pref_tool_lastapp);
        } else if (action.equals("prefActionSilent")) {
            actionText = getString(R.string.pref_tool_silent);
        } else if (action.equals("prefActionRinger")) {
            actionText = getString(R.string.pref_tool_ringer);
        } else if (action.equals("prefActionFlash")) {
            actionText = getString(R.string.pref_tool_flash);
        } else if (action.equals("prefActionFullscreen")) {
            actionText = getString(R.string.pref_tool_full);
        } else if (action.equals("prefActionFullscreenCurrent")) {
            actionText = getString(R.string.pref_tool_full_current);
        } else if (action.equals("prefActionDrawer")) {
            actionText = getString(R.string.pref_tool_drawer);
        } else if (action.equals("prefActionRotate")) {
            actionText = getString(R.string.pref_tool_rotate);
        } else if (action.equals("prefActionHeadsup")) {
            actionText = getString(R.string.pref_tool_heads);
        } else if (action.equals("prefActionPlay")) {
            actionText = getString(R.string.pref_tool_music_play);
        } else if (action.equals("prefActionMusicNext")) {
            actionText = getString(R.string.pref_tool_music_next);
        } else if (action.equals("prefActionMusicPrev")) {
            actionText = getString(R.string.pref_tool_music_prev);
        } else if (action.equals("prefActionRingerIOS")) {
            actionText = getString(R.string.pref_tool_ringer_ios);
        } else if (action.equals("prefActionVolumeUp")) {
            actionText = getString(R.string.pref_tool_volume_up);
        } else if (action.equals("prefActionVolumeDown")) {
            actionText = getString(R.string.pref_tool_volume_down);
        } else if (action.equals("prefActionFlashStrong")) {
            actionText = getString(R.string.pref_tool_flash_strong);
        } else if (action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {
            actionText = getString(R.string.pref_screen);
        } else if (action.equals("prefActionTasker")) {
            actionText = prefs.getString(prefKey + "TaskerTask", "");
        }

        return actionText;
    }

    /**
     * Reads the boolean stored under key "100", which is false when unset. The result is boxed,
     * and callers unbox it with the not operator.
     */
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    /**
     * Disables these seven rows and gives each the pro icon. This class never enables them again,
     * so they stay disabled until the layout is reloaded in a new instance.
     */
    public void disableProItems() {
        if (findPreference("prefDoublePressSelect") != null) {
            findPreference("prefDoublePressSelect").setEnabled(false);
        }
        if (findPreference("prefDoublePressSelect") != null) {
            findPreference("prefDoublePressSelect").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefLongPressSelect") != null) {
            findPreference("prefLongPressSelect").setEnabled(false);
        }
        if (findPreference("prefLongPressSelect") != null) {
            findPreference("prefLongPressSelect").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefDoubleLongPressSelect") != null) {
            findPreference("prefDoubleLongPressSelect").setEnabled(false);
        }
        if (findPreference("prefDoubleLongPressSelect") != null) {
            findPreference("prefDoubleLongPressSelect").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefSinglePressLockedNew") != null) {
            findPreference("prefSinglePressLockedNew").setEnabled(false);
        }
        if (findPreference("prefSinglePressLockedNew") != null) {
            findPreference("prefSinglePressLockedNew").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefDoublePressSelectLock") != null) {
            findPreference("prefDoublePressSelectLock").setEnabled(false);
        }
        if (findPreference("prefDoublePressSelectLock") != null) {
            findPreference("prefDoublePressSelectLock").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefLongPressSelectLock") != null) {
            findPreference("prefLongPressSelectLock").setEnabled(false);
        }
        if (findPreference("prefLongPressSelectLock") != null) {
            findPreference("prefLongPressSelectLock").setIcon(R.drawable.pro_item_bl);
        }
        if (findPreference("prefDoubleLongPressSelectLock") != null) {
            findPreference("prefDoubleLongPressSelectLock").setEnabled(false);
        }
        if (findPreference("prefDoubleLongPressSelectLock") != null) {
            findPreference("prefDoubleLongPressSelectLock").setIcon(R.drawable.pro_item_bl);
        }
    }

    /**
     * Only 200 and 201 are handled, and each cancels its polling timer once the user comes back.
     * Results for 77 are not read here; onResume refreshes the summaries instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            devModeTimer.cancel();
        } else if (requestCode == 201) {
            debugModeTimer.cancel();
        }
    }

    /**
     * Recurses into PreferenceCategory only. Every other entry, including a nested screen, goes to
     * updateListSummary, which ignores anything that is not a ListPreference.
     */
    private void updatePreferenceSummary(Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                updatePreferenceSummary(cat.getPreference(i));
            }
        } else {
            updateListSummary(pref);
        }
    }

    private void updateListSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // An unset key reads as "1". The stored value "h_11" switches the summary to an app
            // label looked up under the key plus "_pkg". Any other value shows the list's entry
            // text for that value.
            if (prefs.getString(pref.getKey(), "1").equals("h_11")) {
                pref.setSummary(getAppLabel(prefs.getString(pref.getKey() + "_pkg", "")));
            } else {
                pref.setSummary(listPref.getEntry());
            }
        }
    }

    /**
     * Returns the installed app's label. It returns an empty string when getApplicationInfo throws
     * NameNotFoundException, for example when the package is not installed.
     */
    public String getAppLabel(String pname) {
        String name = "";
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pname, 0);
            name = pm.getApplicationLabel(ai).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only list rows refresh here. The action-row summaries wait for the next onResume. A key
        // with no row gives null, which fails the instanceof test and is ignored.
        updateListSummary(findPreference(key));
    }
}
