/*
 * Robolectric tests that open the app's preference screens as activities and check which rows
 * appear, their layouts, summaries and enabled state, and what tapping them starts. Device state
 * is arranged before a screen opens: a sticky battery broadcast sets how the phone is plugged, and
 * the tests add granted permissions, the ADB global setting, an agent package with a chosen
 * versionCode, stored preferences or a handled purchase. Rows are found by key through the list
 * adapter and tapped with performItemClick, then the main looper is idled so posted work
 * completes. Started activities, toasts, dialogs and written files are read back from shadows and
 * the file system.
 */
package com.talvovex.bxlauncher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.g;
import com.talvovex.bxlauncher.activitytest.LauncherUtils;
import com.talvovex.bxlauncher.customclass.CustomCategorySwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Setup rows use CROSS for an unmet step and CHECK for a met one, so the tests read a row's
     * state from its layout resource.
     */
    private static final int CROSS = R.layout.preference_mat_permission, CHECK = R.layout.preference_mat_permission_ok;

    // Bixby screen's setup rows, its Bixby switch and gesture row, pro lock and PC helper file.
    @Test
    public void bixbyScreenRowsAndPcHelper() throws Exception {
        // AC power and no permissions: the press row is absent, the dev and USB rows show the
        // cross, and the pro-locked double press is disabled.
        SettingsButtonControl screen = bixbyScreen(BatteryManager.BATTERY_PLUGGED_AC);
        assertNull(screen.findPreference("prefPressFromBixby"));
        assertEquals(CROSS, screen.findPreference("prefDev").getLayoutResource());
        assertEquals(CROSS, screen.findPreference("prefUsb").getLayoutResource());
        assertFalse(screen.findPreference("prefDoublePressSelect").isEnabled());
        assertEquals(str(R.string.pref_goo_assist_extra), summary(screen, "prefSinglePressUnlocked"));
        // Tapping the disable row stores true, which the next screen reads to show the press row.
        tap(screen, "prefBixbyIsDisabled");
        assertTrue(prefs.getBoolean("prefBixbyIsDisabled", false));

        screen = bixbyScreen(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(str(R.string.pref_bixby_press_sum), summary(screen, "prefPressFromBixby"));
        tap(screen, "prefPressFromBixby");
        // The press row opens the action picker for result, titled with the preference key the
        // chosen action is stored under.
        assertStarted(screen, SettingsActions.class, "prefActFromBixby");

        // Writing the helper file needs the storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric resolves the app's "/bxLauncher/" from the file-system root, so the file is removed after.
        File exe = new File(Environment.getExternalStoragePublicDirectory("/bxLauncher/"), "bxLauncher.exe");
        // Deleted first so a file left by an earlier run cannot pass the check.
        exe.delete();
        try {
            tap(screen, "prefPermission");
            InputStream asset = context.getAssets().open("unlock");
            byte[] expected = new byte[asset.available()];
            asset.read(expected);
            // The file written on tap must equal the unlock asset byte for byte.
            assertArrayEquals(expected, Files.readAllBytes(exe.toPath()));
        } finally {
            exe.delete();
            exe.getParentFile().delete();
        }
    }

    // The setup rows follow the permissions, ADB, USB and the Bixby agent's build.
    @Test
    public void bixbyScreenChoosesRowsByDevice() {
        // ADB on and USB plugged with no permissions: the debug and USB rows are checked, dev
        // stays crossed, and no disable row is shown.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        SettingsButtonControl screen = bixbyScreen(BatteryManager.BATTERY_PLUGGED_USB), first = screen;
        assertEquals(CHECK, screen.findPreference("prefDebug").getLayoutResource());
        assertEquals(CHECK, screen.findPreference("prefUsb").getLayoutResource());
        assertEquals(CROSS, screen.findPreference("prefDev").getLayoutResource());
        assertNull(screen.findPreference("prefDisable"));

        // With both permissions granted every setup row disappears, and the permission row shows
        // full mode with a check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_LOGS, Manifest.permission.WRITE_SECURE_SETTINGS);
        screen = bixbyScreen(0);
        for (String key : new String[]{"prefDev", "prefDebug", "prefUsb", "prefLaunch", "prefDisable"})
            assertNull(key, screen.findPreference(key));
        assertEquals(str(R.string.pref_remap_mode_full), summary(screen, "prefPermission"));
        assertEquals(CHECK, screen.findPreference("prefPermission").getLayoutResource());

        // Agent build 199999999 switches the permission row to easy mode and adds a checked
        // disable row.
        installAgent(199999999);
        screen = bixbyScreen(0);
        assertEquals(str(R.string.pref_remap_mode_easy), summary(screen, "prefPermission"));
        assertEquals(str(R.string.pref_permiss_bix), summary(screen, "prefDisable"));
        assertEquals(CHECK, screen.findPreference("prefDisable").getLayoutResource());
        // the first screen, refreshed by a USB change, keeps its row removed
        bixbyScreen(BatteryManager.BATTERY_PLUGGED_USB);
        assertNull(first.findPreference("prefDisable"));
        // Builds 200000000 and 203300090 both drop the disable row again.
        for (int build : new int[]{200000000, 203300090}) {
            installAgent(build);
            assertNull("build " + build, bixbyScreen(0).findPreference("prefDisable"));
        }

        // Each pair is a build and its rank: rank above 0 means build 203300090 or later, above 2
        // means 210400000 or later. So 203300089 gives false for both, 210399999 gives true then
        // false, and 210400000 gives true for both.
        int[][] builds = {{203300089, 0}, {203300090, 1}, {210399999, 2}, {210400000, 3}};
        for (int[] b : builds) {
            installAgent(b[0]);
            assertEquals(b[1] > 0, LauncherUtils.isBixbyAgentBuild203(context));
            assertEquals(b[1] > 2, LauncherUtils.isBixbyAgentBuild210(context));
        }
    }

    // Sixteen volume rows with default summaries, pro rows locked, rows open the picker.
    @Test
    public void volumeScreenRows() {
        // Only adapter items that are not categories are counted, so the sixteen are action rows.
        SettingsButtonVolume screen = open(SettingsButtonVolume.class);
        ListAdapter adapter = screen.getListView().getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getCount(); i++)
            if (!(adapter.getItem(i) instanceof PreferenceCategory)) rows++;
        assertEquals(16, rows);
        assertEquals(str(R.string.pref_tool_volume_up), summary(screen, "prefSinglePressUnlockedVolUp"));
        // Volume-down long press defaults to disabled, and the locked double press is pro-only and
        // disabled.
        assertEquals(str(R.string.pref_disabled), summary(screen, "prefLongPressSelectVolDown"));
        assertFalse(screen.findPreference("prefDoublePressSelectLockVolDown").isEnabled());
        tap(screen, "prefSinglePressLockedNewVolDown");
        // The row key differs from the key passed to the picker, which is the one the chosen
        // action is stored under.
        assertStarted(screen, SettingsActions.class, "prefActSinglePressLockVolDown");
    }

    // Each summary falls back to its own key's default and shows its stored action.
    @Test
    public void volumeSummariesDefaultsAndStoredActions() {
        // commit() writes synchronously, so the values are in place before the screen opens.
        prefs.edit().putString("prefActSinglePressVolDown", "prefActionFlash")
                .putString("prefActDoublePressVolUp", "prefActionShortcut")
                .putString("prefActDoublePressVolUpActionShortcut_name", "Mum").commit();
        SettingsButtonVolume screen = open(SettingsButtonVolume.class);
        // Volume-down unlocked shows flash from its own stored key, while the locked rows keep
        // their defaults.
        assertEquals(str(R.string.pref_tool_flash), summary(screen, "prefSinglePressUnlockedVolDown"));
        assertEquals(str(R.string.pref_tool_volume_down), summary(screen, "prefSinglePressLockedNewVolDown"));
        assertEquals(str(R.string.pref_tool_volume_up), summary(screen, "prefSinglePressLockedNewVolUp"));
        // A shortcut action shows its stored name rather than a generic label.
        assertEquals("Mum", summary(screen, "prefDoublePressSelectVolUp"));
    }

    // Call switch asks for its permission and is turned off when denied; device rows; category switch.
    @Test
    public void generalSettingsSwitches() {
        SettingsGeneral screen = open(SettingsGeneral.class);
        assertNull(screen.findPreference("prefVibrateLong"));
        assertNull(screen.findPreference("prefPeekActions"));
        assertFalse(screen.findPreference("prefPocketDisable").isEnabled());
        // Switching the call option on requests READ_PHONE_STATE; the pending start is discarded
        // so the later check sees only new starts.
        tap(screen, "prefCallDisable");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).getNextStartedActivity();
        // A denial reported with request code 4422 turns the stored switch back off.
        screen.onRequestPermissionsResult(4422, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("prefCallDisable", true));

        tap(screen, "prefExcludeList");
        // While the exclude category is off, tapping its list row starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ListView list = screen.getListView();
        // The row view index is the adapter position minus the first visible position; clicking
        // its activate control enables the category.
        list.getChildAt(position(screen, "prefExclude") - list.getFirstVisiblePosition()).findViewById(R.id.activate).performClick();
        assertTrue(prefs.getBoolean("prefExcludeEnabled", false));
        // a category bound to a row reused from another leaves the other's value alone
        CustomCategorySwitch other = new CustomCategorySwitch(screen);
        other.setKey("prefOther");
        // Binding another category to that same row view must leave prefExcludeEnabled unchanged.
        other.getView(list.getChildAt(position(screen, "prefExclude") - list.getFirstVisiblePosition()), list);
        assertTrue(prefs.getBoolean("prefExcludeEnabled", false));
        tap(screen, "prefExcludeList");
        // With the category enabled, the list row opens ExcludeAppsList.
        assertEquals(ExcludeAppsList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // Pro unlocks the locked rows; the answer-call switch needs a Bixby key.
    @Test
    public void generalSettingsProAndDeviceRows() {
        // handlePurchases is given one g for bxlauncher_coffee; after that the general screen
        // enables its locked row.
        Robolectric.buildActivity(SettingsOptions.class).create().get()
                .handlePurchases(Collections.singletonList(new g("bxlauncher_coffee")));
        SettingsGeneral screen = open(SettingsGeneral.class);
        assertTrue(screen.findPreference("prefPocketDisable").isEnabled());
        // The answer-call row exists exactly when hasBixbyKey() is true, so the check holds either
        // way.
        assertEquals(LauncherUtils.hasBixbyKey(), screen.findPreference("prefAcceptCall") != null);
    }

    // The tips rows and buttons start their pages, mails and screens; Help forces the changelog.
    @Test
    public void tipsRowsAndButtons() throws Exception {
        SettingsTips tips = open(SettingsTips.class);
        // Each support row starts a VIEW of its stored link; the translate row wraps a mail intent
        // as the EXTRA_INTENT of the started chooser.
        assertEquals("fb://group/000000000000000", tapAndStart(tips, "prefSupport").getDataString());
        assertEquals("fb://page/0000000000000000", tapAndStart(tips, "prefSupportNews").getDataString());
        Intent mail = tapAndStart(tips, "prefSupportTranslate").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://support.google.com/googleplay/answer/1050566", tapAndStart(tips, "prefPurchase").getDataString());
        assertEquals(SettingsButtonControl.class.getName(), tapAndStart(tips, "prefSeeBix").getComponent().getClassName());
        // The setup tutorial opens PermissionApp with the raw video id in videoID.
        Intent video = tapAndStart(tips, "prefTutSetup");
        assertEquals(PermissionApp.class.getName(), video.getComponent().getClassName());
        assertEquals(R.raw.setup, video.getIntExtra("videoID", 0));

        // With no stack.trace file, the log row only toasts.
        tap(tips, "prefSendLogs");
        assertEquals("No log files found!", ShadowToast.getTextOfLatestToast());
        try (FileOutputStream out = tips.openFileOutput("stack.trace", Context.MODE_PRIVATE)) {
            out.write("boom at line 7".getBytes());
        }
        // The log text goes into the mail body, and the file is deleted once read.
        Intent logs = tapAndStart(tips, "prefSendLogs").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(logs.getStringExtra(Intent.EXTRA_TEXT).contains("boom at line 7"));
        assertFalse(tips.getFileStreamPath("stack.trace").exists());

        // The two image buttons open web links, and the wl view stays hidden.
        tips.findViewById(R.id.t).performClick();
        assertTrue(shadowOf(tips).getNextStartedActivity().getDataString().startsWith("https://twitter.com/"));
        tips.findViewById(R.id.f).performClick();
        assertTrue(shadowOf(tips).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        assertEquals(View.GONE, tips.findViewById(R.id.wl).getVisibility());

        PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The changelog for this versionCode is marked as seen, yet menu item 0 still shows it,
        // titled with the version name.
        prefs.edit().putBoolean("log_" + self.versionCode, true).commit();
        shadowOf(tips).getOptionsMenu().performIdentifierAction(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.pref_changelog) + " v" + self.versionName, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    // The setup video screen shows its title and plays the raw video it is given.
    @Test
    public void setupVideoPlays() {
        // videoID picks the raw resource to play and titleText the heading shown above it.
        Intent intent = new Intent(context, PermissionApp.class).putExtra("videoID", R.raw.setup).putExtra("titleText", "Setup");
        PermissionApp app = Robolectric.buildActivity(PermissionApp.class, intent).setup().get();
        ShadowVideoView video = shadowOf(app.videoView);
        assertEquals("android.resource://com.talvovex.bxlauncher/" + R.raw.setup, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The title is the first child of the video view's parent.
        assertEquals("Setup", ((TextView) ((ViewGroup) app.videoView.getParent()).getChildAt(0)).getText().toString());
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED: plugged 0 reports discharging, any other value
     * charging with that plug type. Being sticky, it is delivered when the screen registers on
     * open.
     */
    private SettingsButtonControl bixbyScreen(int plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        return open(SettingsButtonControl.class);
    }

    /**
     * setup() runs create through resume and makes the window visible, so the preference list and
     * its adapter are populated.
     */
    private static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * Installs the agent package with the given versionCode and an ApplicationInfo carrying the
     * same package name.
     */
    private void installAgent(int versionCode) {
        PackageInfo agent = new PackageInfo();
        agent.packageName = LauncherUtils.bixbyAgentPackage;
        agent.versionCode = versionCode;
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = agent.packageName;
        shadowOf(context.getPackageManager()).installPackage(agent);
    }

    private String str(int id) {
        return context.getString(id);
    }

    /**
     * String.valueOf turns a null summary into "null" rather than throwing; a missing key still
     * throws.
     */
    private static String summary(PreferenceActivity activity, String key) {
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    /**
     * Returns the adapter position, categories included, which is the index performItemClick
     * expects; an absent key fails the test.
     */
    private static int position(PreferenceActivity activity, String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) return i;
        throw new AssertionError("no row " + key);
    }

    /**
     * Clicks with a null view, which the preference list routes to the preference at that
     * position, then idles so posted work runs.
     */
    private static void tap(PreferenceActivity activity, String key) {
        int i = position(activity, key);
        activity.getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tapAndStart(PreferenceActivity activity, String key) {
        tap(activity, key);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks that the next for-result start targets cls and carries title as its EXTRA_TITLE.
     */
    private static void assertStarted(Activity from, Class<?> cls, String title) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        assertEquals(title, started.getStringExtra(Intent.EXTRA_TITLE));
    }
}
