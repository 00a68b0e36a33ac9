/*
 * Robolectric tests for the action picker, the app and shortcut pickers and the excluded-apps
 * list, each opened with an intent whose EXTRA_TITLE names the preference key to write. Helpers
 * add fake launcher or shortcut-maker activities to the shadow package manager, find a list row by
 * preference key or package name, and click or touch it. After each step the main looper is
 * drained so posted work runs. Results are read back from the default preferences, shared by the
 * screens and the tests, including keys derived from the title such as <title>Lock and
 * <title>ActionApp_pkg.
 */
package com.talvovex.bxlauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // The chosen action is stored under the trigger title, one row checked; no title closes.
    @Test
    public void pickerStoresOneActionUnderTitle() {
        // Two taps in a row leave only the last action stored, under both the title key and its
        // Lock key, with only that row checked.
        SettingsActions picker = open(SettingsActions.class, "prefActFromBixby").get();
        tap(picker, "prefActionFlash");
        tap(picker, "prefActionHome");
        assertEquals("prefActionHome", prefs.getString("prefActFromBixby", null));
        assertEquals("prefActionHome", prefs.getString("prefActFromBixbyLock", null));
        assertTrue(checked(picker, "prefActionHome"));
        assertFalse(checked(picker, "prefActionFlash"));
        assertFalse(checked(picker, "prefActionDisable"));
        // Opened with no title, the picker finishes at once.
        assertTrue(open(SettingsActions.class, null).get().isFinishing());
    }

    // Follow-ups of app, shortcut, Tasker and do-not-disturb choices.
    @Test
    public void pickerFollowUps() {
        // With pro bought, choosing app or shortcut starts the matching picker for result, passing
        // on the same title.
        buyPro();
        SettingsActions picker = open(SettingsActions.class, "prefActFromBixby").get();
        tap(picker, "prefActionApp");
        assertStarted(picker, AppsListSelection.class, "prefActFromBixby");
        tap(picker, "prefActionShortcut");
        assertStarted(picker, MyAppsList.class, "prefActFromBixby");
        // No Tasker package is installed in the test, and the row is expected disabled with the
        // install summary.
        Preference tasker = picker.findPreference("prefActionTasker");
        assertFalse(tasker.isEnabled());
        assertEquals(context.getString(R.string.pref_tasker_install), tasker.getSummary());
        // The do-not-disturb action asks for a mode; choosing item 1 stores "2" in prefDndMode as
        // well as the action itself.
        tap(picker, "prefActionSilent");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        assertEquals("2", prefs.getString("prefDndMode", null));
        assertEquals("prefActionSilent", prefs.getString("prefActFromBixby", null));
    }

    // Without pro the pro actions are locked and a touch on one shows the promo dialog.
    @Test
    public void pickerLocksProActionsUntilPurchase() {
        // Without pro each of the four listed actions is disabled and shows the pro_item_bl icon,
        // while a plain action stays enabled.
        SettingsActions picker = open(SettingsActions.class, "prefActFromBixby").get();
        for (String key : new String[]{"prefActionZello", "prefActionSplit", "prefActionFlashStrong", "prefActionHeadsup"}) {
            Preference p = picker.findPreference(key);
            assertFalse(key, p.isEnabled());
            assertEquals(key, R.drawable.pro_item_bl, shadowOf(p.getIcon()).getCreatedFromResId());
        }
        assertTrue(picker.findPreference("prefActionFlash").isEnabled());
        // A touch on the locked row, not an item click, is what brings up the dialog titled with
        // that action.
        touch(picker, "prefActionZello");
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(picker.findPreference("prefActionZello").getTitle(), title.getText().toString());

        // A picker opened after buying enables the row and shows no icon on it.
        buyPro();
        picker = open(SettingsActions.class, "prefActFromBixby").get();
        assertTrue(picker.findPreference("prefActionZello").isEnabled());
        assertNull(picker.findPreference("prefActionZello").getIcon());
    }

    // A missing or denied permission resets the trigger to prefActionDisable.
    @Test
    public void pickerResetsWhenPermissionMissingOrDenied() {
        SettingsActions picker = open(SettingsActions.class, "prefActFromBixby").get();
        // Without WRITE_SECURE_SETTINGS, rotate resets both keys to prefActionDisable and leaves a
        // dialog showing.
        tap(picker, "prefActionRotate");
        assertEquals("prefActionDisable", prefs.getString("prefActFromBixby", null));
        assertEquals("prefActionDisable", prefs.getString("prefActFromBixbyLock", null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once the permission is granted, the same tap keeps rotate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        tap(picker, "prefActionRotate");
        assertEquals("prefActionRotate", prefs.getString("prefActFromBixby", null));

        buyPro();
        // Under prefActVolUp, strong flash is stored at once and the camera permission is
        // requested.
        picker = open(SettingsActions.class, "prefActVolUp").get();
        tap(picker, "prefActionFlashStrong");
        assertEquals("prefActionFlashStrong", prefs.getString("prefActVolUp", null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the camera under request code 4422 resets the key to disable and checks that
        // row.
        picker.onRequestPermissionsResult(4422, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("prefActionDisable", prefs.getString("prefActVolUp", null));
        assertTrue(checked(picker, "prefActionDisable"));
    }

    // The app picker lists launcher apps and a tap stores <title>ActionApp_pkg.
    @Test
    public void appPickerStoresTappedApp() {
        // One fake launcher app; tapping its row stores the package under
        // prefActFromBixbyActionApp_pkg, the key selectApp builds from the title, and closes the
        // list.
        installLauncherApp("com.example.notes");
        AppsListSelection list = open(AppsListSelection.class, "prefActFromBixby").get();
        rowFor(list.getListView(), "com.example.notes").performClick();
        assertEquals("com.example.notes", prefs.getString("prefActFromBixbyActionApp_pkg", null));
        assertTrue(list.isFinishing());
    }

    // The shortcut picker lists shortcut makers and stores the returned name and uri.
    @Test
    public void shortcutPickerStoresResult() {
        // A single activity answering ACTION_CREATE_SHORTCUT gives exactly one row, and tapping it
        // starts that activity for result.
        ComponentName maker = new ComponentName("com.example.contacts", "com.example.contacts.MakeShortcut");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        MyAppsList list = open(MyAppsList.class, "prefActVolUp").get();
        assertEquals(1, list.getListAdapter().getCount());
        rowFor(list.getListView(), "com.example.contacts").performClick();
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(maker, request.getComponent());

        // The result carries a name and a target intent; the name and the target's toUri(0) form
        // are stored under the title's _name and _uri keys.
        Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.contacts", "com.example.contacts.Show");
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mum");
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Mum", prefs.getString("prefActVolUpActionShortcut_name", null));
        assertEquals(target.toUri(0), prefs.getString("prefActVolUpActionShortcut_uri", null));
        assertTrue(list.isFinishing());
    }

    // Excluded apps are a multi-select with the pro limit, saved as a "|" list and restored.
    @Test
    public void excludedAppsSavedAndRestored() {
        // Two apps are picked; the third row, this app's own, brings up the pro_info dialog and is
        // not kept, so after pause exactly two packages are saved, joined by "|".
        installLauncherApp("com.example.a");
        installLauncherApp("com.example.b");
        ActivityController<ExcludeAppsList> controller = open(ExcludeAppsList.class, "prefExcludeApps");
        ListView list = controller.get().getListView();
        rowFor(list, "com.example.a").performClick();
        rowFor(list, "com.example.b").performClick();
        rowFor(list, context.getPackageName()).performClick();
        assertEquals(context.getString(R.string.pro_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        controller.pause();
        String saved = prefs.getString("prefExcludeApps", null);
        assertEquals(2, saved.split("\\|").length);
        assertTrue(saved.contains("com.example.a") && saved.contains("com.example.b"));

        // Reopened, the saved packages are checked again and the refused row is not.
        list = open(ExcludeAppsList.class, "prefExcludeApps").get().getListView();
        assertTrue(list.isItemChecked(position(list, "com.example.a")));
        assertFalse(list.isItemChecked(position(list, context.getPackageName())));
        // with pro, the menu item clears a selection, then selects all
        buyPro();
        // With pro the same menu item toggles: the first click clears the restored selection to
        // zero, the second checks every row.
        ExcludeAppsList pro = open(ExcludeAppsList.class, "prefExcludeApps").get();
        pro.onMenuItemClick(new RoboMenuItem(0));
        assertEquals(0, pro.getListView().getCheckedItemCount());
        pro.onMenuItemClick(new RoboMenuItem(0));
        assertEquals(pro.getListView().getCount(), pro.getListView().getCheckedItemCount());

        // The general settings row opens this list with prefExcludeApps as EXTRA_TITLE, the key
        // the selection was saved under.
        Intent row = open(SettingsGeneral.class, null).get().findPreference("prefExcludeList").getIntent();
        assertEquals(ExcludeAppsList.class.getName(), row.getComponent().getClassName());
        assertEquals("prefExcludeApps", row.getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Builds and sets up the activity with EXTRA_TITLE only when title is not null, drains the
     * looper, and returns the controller so a test can pause or reopen.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, String title) {
        Intent intent = new Intent(context, cls);
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Only create runs; handing a bxlauncher_coffee purchase to handlePurchases sets pro for
     * pickers opened afterwards.
     */
    private void buyPro() {
        Robolectric.buildActivity(SettingsOptions.class).create().get()
                .handlePurchases(Collections.singletonList(new g("bxlauncher_coffee")));
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, the same intent AppsListSelection queries
     * to list apps.
     */
    private void installLauncherApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Matches preference rows by key, ResolveInfo rows by package name, and any other item by
     * equals; an unmatched name throws, so a missing row fails the test there.
     */
    private static int position(ListView list, Object keyOrPkg) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            Object id = item instanceof Preference ? ((Preference) item).getKey() : item;
            if (item instanceof android.content.pm.ResolveInfo) id = ((android.content.pm.ResolveInfo) item).activityInfo.packageName;
            if (keyOrPkg.equals(id)) return i;
        }
        throw new AssertionError("no row " + keyOrPkg);
    }

    /**
     * Scrolls the row into view and drains the looper so it is laid out, then turns the adapter
     * index into a child index; with row 5 and first visible 3 it returns child 2.
     */
    private static View rowFor(ListView list, String pkg) {
        int i = position(list, pkg);
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /**
     * Passes the index as both position and id to performItemClick, the path an item click on a
     * preference row takes.
     */
    private static void tap(PreferenceActivity activity, String key) {
        int i = position(activity.getListView(), key);
        activity.getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down and an up 50 ms apart at the row's centre, measured from the row's left and top
     * inside the list.
     */
    private static void touch(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        int i = position(list, key);
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts to CheckBoxPreference, so it only serves check-box rows.
     */
    private static boolean checked(PreferenceActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    /**
     * Consumes the next activity started for result and checks its class and the title passed on.
     */
    private static void assertStarted(Activity from, Class<?> cls, String title) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), started.getComponent().getClassName());
        assertEquals(title, started.getStringExtra(Intent.EXTRA_TITLE));
    }
}
