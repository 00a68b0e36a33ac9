/*
 * Robolectric tests for the home screen, the tutorial and the upgrade screen, driven through the
 * default preferences, a faked list of running services and the simulated main looper. Each test
 * seeds preferences or services first, then builds the activity and advances the looper so posted
 * and delayed work runs. It then checks views, dialogs, toasts, started intents and stored flags.
 * Purchases are handed straight to onPurchasesLoaded or handlePurchases as lists of g built from
 * product ids, so the pro state never waits on a billing answer. The helpers share one
 * application, and with it one preference store, with the screens under test.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.g;
import com.talvovex.bxlauncher.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The application the built activities run in, so the preferences and system services read
     * here are the ones the screens read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Wraps each product id in a g in order; with no ids the list is empty, which
     * unrelatedPurchaseClearsPro uses to show that an empty answer leaves pro as it was.
     */
    private static List<g> purchases(String... ids) {
        List<g> list = new ArrayList<>();
        for (String id : ids) list.add(new g(id));
        return list;
    }

    /**
     * Hands the purchases over as a billing answer would, then idles for zero seconds, which runs
     * tasks already due without moving the clock.
     */
    private static void load(SettingsHome home, String... ids) {
        home.onPurchasesLoaded(purchases(ids));
        idle(0);
    }

    /**
     * Replaces the whole running-service list, so a service not named again counts as stopped;
     * tutorialStepsOnAndFinishes relies on this when it swaps one service for the other.
     */
    private void running(Class<?>... services) {
        List<RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> s : services) {
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = new ComponentName(app, s);
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    /**
     * Installs an agent package with the given versionCode, builds the tutorial, lets seven
     * seconds pass so its timed steps run, and taps next once; the two callers pass 210400000 and
     * 210399999, one apart, and expect stepping on and the wrong-version dialog respectively.
     */
    private Tutorial tutorialWithAgent(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.samsung.android.bixby.agent";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        idle(7);
        tap(tutorial);
        return tutorial;
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Setting tut_4 first marks the tutorial as done, so the home screen opens without starting
     * it, unlike firstRunStartsTutorialAndFinishesIfUndone; the idle second lets delayed start-up
     * work, such as the changelog, run.
     */
    private ActivityController<SettingsHome> launch() {
        prefs.edit().putBoolean("tut_4", true).apply();
        ActivityController<SettingsHome> controller = Robolectric.buildActivity(SettingsHome.class).setup();
        idle(1);
        return controller;
    }

    private SettingsHome home() {
        return launch().get();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks a new start; a click that
     * starts nothing fails on the null intent.
     */
    private Intent opens(Activity a, View view, Class<?> screen) {
        view.performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(app, screen), sent.getComponent());
        return sent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The title sits in the action bar's custom view as float_2; the tests expect "Launcher"
     * without pro and "Launcher Pro" with it.
     */
    private static String title(SettingsHome home) {
        return ((TextView) home.getActionBar().getCustomView().findViewById(R.id.float_2)).getText().toString();
    }

    /**
     * Only the latest shown dialog is kept, so tests compare it before and after an action to tell
     * whether a new dialog appeared.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * The same "100" flag that AppsListSelection.isProUnlocked reads.
     */
    private boolean pro() {
        return prefs.getBoolean("100", false);
    }

    /**
     * Sends a lone ACTION_UP at (0, 0) to the next button, with no ACTION_DOWN before it, then
     * runs the tasks that are due.
     */
    private void tap(Activity tutorial) {
        tutorial.findViewById(R.id.next).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(0);
    }

    // Switches, seven cards, stored action label, pro text and title from a purchase.
    @Test
    public void homeShowsSwitchesCardsStoredActionAndPro() {
        // With the gesture service running and prefRemapBixby on, text1 is expected to show the
        // label of the stored prefActFromBixby action, here the flash tool.
        running(GestureServiceActionsLauncher.class);
        prefs.edit().putBoolean("prefRemapBixby", true).putString("prefActFromBixby", "prefActionFlash").apply();
        SettingsHome home = home();
        for (int id : new int[]{R.id.switch1, R.id.switch2, R.id.card_view1, R.id.card_view2,
                R.id.card_view3, R.id.card_view4, R.id.card_view5, R.id.card_view6, R.id.card_view7})
            assertNotNull(home.findViewById(id));
        assertEquals(str(R.string.pref_tool_flash), text(home, R.id.text1));
        assertEquals(str(R.string.pref_info_pro), text(home, R.id.text5));
        // A bxlauncher_coffee purchase swaps the pro info for the coffee thanks and makes the
        // title "Launcher Pro".
        load(home, "bxlauncher_coffee");
        assertEquals(str(R.string.pref_thanks_coffee), text(home, R.id.text5));
        assertEquals("Launcher Pro", title(home));
    }

    // Switches store their flag, open accessibility settings, start their watch timers; an off card toasts.
    @Test
    public void remapSwitchesStoreAndOpenAccessibility() {
        // Both switches are still off, so clicking cards 1 and 2 only toasts the toggle hint twice
        // and starts nothing.
        SettingsHome home = home();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.card_view1).performClick();
        home.findViewById(R.id.card_view2).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(str(R.string.pref_toggle_switch), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.peekNextStartedActivity());
        String[] keys = {"prefRemapBixby", "prefRemapVolume"};
        // Each switch stores its own key as true and starts accessibility settings for result
        // under request code 101.
        for (int i = 0; i < 2; i++) {
            home.findViewById(i == 0 ? R.id.switch1 : R.id.switch2).performClick();
            assertTrue(prefs.getBoolean(keys[i], false));
            ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
            assertEquals(101, sent.requestCode);
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, sent.intent.getAction());
        }
        // Once both services are listed as running, one idle second lets the watch timers the
        // switches started see them; two SettingsHome starts are expected, one per switch, among
        // all started intents.
        running(GestureServiceActionsLauncher.class, BixbyRemapService.class);
        idle(1);
        int restarts = 0;
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; )
            if (new ComponentName(app, SettingsHome.class).equals(i.getComponent())) restarts++;
        assertEquals(2, restarts);
    }

    // Each card opens its screen, dialog or store page; the promo card hides on resume.
    @Test
    public void cardsOpenTheirScreens() {
        // Both remaps on with the gesture service running, so cards 1 and 2 open their screens
        // instead of toasting.
        running(GestureServiceActionsLauncher.class);
        prefs.edit().putBoolean("prefRemapBixby", true).putBoolean("prefRemapVolume", true).apply();
        ActivityController<SettingsHome> controller = launch();
        SettingsHome home = controller.get();
        // Card 1 passes its preference key as EXTRA_TITLE; the pickers tested in PickerTest write
        // their results under keys built from that title.
        Intent actions = opens(home, home.findViewById(R.id.card_view1), SettingsActions.class);
        assertEquals("prefActFromBixby", actions.getStringExtra(Intent.EXTRA_TITLE));
        opens(home, home.findViewById(R.id.card_view2), SettingsButtonVolume.class);
        opens(home, home.findViewById(R.id.card_view3), SettingsGeneral.class);
        opens(home, home.findViewById(R.id.card_view4), SettingsTips.class);
        // Card 5 opens a dialog whose buy button, not the card itself, leads to SettingsOptions.
        home.findViewById(R.id.card_view5).performClick();
        opens(home, dialog().findViewById(R.id.buy), SettingsOptions.class);
        // Card 6 opens the other app's store page, and after a pause and resume the card is gone.
        home.findViewById(R.id.card_view6).performClick();
        assertEquals("market://details?id=com.talvovex.bxactions", shadowOf(home).getNextStartedActivity().getDataString());
        controller.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.card_view6).getVisibility());
        // Card 7 shows the rating dialog; with nothing bought its text must differ from the coffee
        // thanks.
        home.findViewById(R.id.card_view7).performClick();
        assertNotNull(dialog().findViewById(R.id.rating));
        assertNotEquals(str(R.string.pref_thanks_coffee), ((TextView) dialog().findViewById(R.id.text)).getText().toString());
    }

    // Back presses count; the ninth shows the rating dialog, a rating over 3 opens the store.
    @Test
    public void backPressShowsRatingDialogThatOpensStore() {
        SettingsHome home = home();
        AlertDialog before = dialog();
        // Eight presses raise mCount205 from 0 to 8 with no new dialog.
        for (int i = 0; i < 8; i++) home.onBackPressed();
        assertEquals(8, prefs.getInt("mCount205", 0));
        assertSame(before, dialog());
        // With a stored rating of 4.5, the ninth press shows the rating dialog with the support
        // view hidden; buy then opens this app's store page and sets mRate205.
        prefs.edit().putFloat("prefRatingVal", 4.5f).apply();
        home.onBackPressed();
        AlertDialog rating = dialog();
        assertEquals(View.GONE, rating.findViewById(R.id.sup).getVisibility());
        rating.findViewById(R.id.buy).performClick();
        assertEquals("market://details?id=com.talvovex.bxlauncher", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("mRate205", false));
    }

    // The dialog shows on counts 20 and 35 only; ratings 3 and 0 thank, only 3 offers support.
    @Test
    public void ratingRules() {
        SettingsHome home = home();
        // Each count is stored before one press; only presses made at stored counts 20 and 35
        // bring a new dialog, and the neighbours 19, 21, 34 and 36 pin those exact values.
        for (int count : new int[]{7, 9, 19, 20, 21, 34, 35, 36}) {
            prefs.edit().putInt("mCount205", count).apply();
            AlertDialog before = dialog();
            home.onBackPressed();
            assertEquals("count " + count, count == 20 || count == 35, before != dialog());
        }
        ShadowActivity shadow = shadowOf(home);
        // Ratings 0 and 3 both end in the thanks toast with nothing started, unlike 4.5 above;
        // only 3 shows the support view, which then opens SettingsTips.
        for (float stars : new float[]{0f, 3f}) {
            prefs.edit().putFloat("prefRatingVal", stars).apply();
            home.findViewById(R.id.card_view7).performClick();
            AlertDialog rating = dialog();
            View sup = rating.findViewById(R.id.sup);
            assertEquals("rating " + stars, stars == 3f ? View.VISIBLE : View.GONE, sup.getVisibility());
            rating.findViewById(R.id.buy).performClick();
            assertEquals(str(R.string.pref_thanks), ShadowToast.getTextOfLatestToast());
            assertNull(shadow.getNextStartedActivity());
            if (stars == 3f) opens(home, sup, SettingsTips.class);
        }
    }

    // A first run starts the tutorial (request 1); the home screen closes if it comes back undone.
    @Test
    public void firstRunStartsTutorialAndFinishesIfUndone() {
        // Built without tut_4, so the home screen starts Tutorial for result under request code 1,
        // and a cancelled result finishes the home screen.
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        ShadowActivity.IntentForResult tutorial = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Tutorial.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(1, tutorial.requestCode);
        shadowOf(home).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    // With Bixby 2.1 next steps on, then finishes (tut_4, prefRemapBixby) once the service runs.
    @Test
    public void tutorialStepsOnAndFinishes() {
        // At 210400000 the first step is skipped and next already reads as done.
        Tutorial tutorial = tutorialWithAgent(210400000);
        assertFalse(tutorial.firstStep);
        assertEquals(str(R.string.pref_tut_done), text(tutorial, R.id.next));
        // with only the action service running, next stays usable
        running(BixbyRemapService.class);
        idle(6);
        tap(tutorial);
        assertTrue(tutorial.findViewById(R.id.next).isEnabled());
        // With only the gesture service listed, six idle seconds and a tap store tut_4 and
        // prefRemapBixby and close the tutorial.
        running(GestureServiceActionsLauncher.class);
        idle(6);
        tap(tutorial);
        assertTrue(prefs.getBoolean("tut_4", false));
        assertTrue(prefs.getBoolean("prefRemapBixby", false));
        assertTrue(tutorial.isFinishing());
    }

    // An older Bixby agent gets the wrong-version dialog; the EULA link and setup-video card work.
    @Test
    public void tutorialWrongVersionEulaAndVideo() {
        // One version lower the tutorial stays on its first step, and the positive button of the
        // wrong-version dialog opens this app's store page.
        Tutorial tutorial = tutorialWithAgent(210399999);
        assertTrue(tutorial.firstStep);
        assertEquals(str(R.string.pref_wrong_version), message());
        assertTrue(message().contains("Continue opens bxLauncher's store page"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.talvovex.bxlauncher", shadowOf(tutorial).getNextStartedActivity().getDataString());
        // The EULA link must show the non-empty eula asset, read through EulaHelper, as the dialog
        // message.
        tutorial.findViewById(R.id.eula).performClick();
        assertTrue(message().length() > 0);
        assertEquals(new EulaHelper(tutorial).readAsset("eula"), message());
        // The third card passes the setup video's raw id in videoID, the extra PermissionApp reads
        // to build its video uri.
        Intent video = opens(tutorial, tutorial.findViewById(R.id.card3), PermissionApp.class);
        assertEquals(R.raw.setup, video.getIntExtra("videoID", 0));
    }

    // The changelog shows on the first launch of a version, not after it was confirmed.
    @Test
    public void changelogOncePerVersion() {
        // The second launch must show no new dialog once the first changelog was confirmed, so the
        // latest dialog stays the same object.
        home();
        AlertDialog changelog = dialog();
        assertTrue(shadowOf(changelog).getTitle().toString().startsWith(str(R.string.pref_changelog)));
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        home();
        assertSame(changelog, dialog());
    }

    // The unpaid purchase flow closes the upgrade screen with pro off; a purchase sets pro.
    @Test
    public void upgradeUnpaidClosesAndPurchaseSetsPro() {
        // After one idle second the upgrade screen is already finishing with pro off; handing it a
        // bxlauncher_coffee_small purchase then turns pro on, so that id counts as well as
        // bxlauncher_coffee.
        SettingsOptions options = Robolectric.buildActivity(SettingsOptions.class).setup().get();
        idle(1);
        assertTrue(options.isFinishing());
        assertFalse(pro());
        options.handlePurchases(purchases("bxlauncher_coffee_small"));
        assertTrue(pro());
    }

    // The home screen queries purchases on resume, and what they bring is applied.
    @Test
    public void homeQueriesPurchasesOnResume() {
        ActivityController<SettingsHome> controller = launch();
        SettingsHome home = controller.get();
        // Swaps in a manager whose onPurchasesLoaded always feeds a coffee purchase back, so pro
        // can only come from a call that reaches it, such as BillingManager.queryPurchases on
        // resume.
        home.billingManager = new BillingManager(home, new BillingManager.BillingCallback() {
            @Override public void onBillingReady() { }
            @Override public void onBillingError() { }
            @Override public void onPurchasesLoaded(List<g> owned) {
                home.onPurchasesLoaded(purchases("bxlauncher_coffee"));
            }
        });
        idle(1);
        assertFalse(pro());
        controller.pause().resume();
        idle(0);
        assertTrue(pro());
        assertEquals("Launcher Pro", title(home));
    }

    // Summary defaults; a Bixby remap stored on while its service is stopped is re-synced off.
    @Test
    public void summaryDefaults() {
        // prefRemapBixby stored on with no service running is expected to be written back to
        // false, and text1 shows the disabled summary.
        prefs.edit().putBoolean("prefRemapBixby", true).apply();
        SettingsHome stopped = home();
        assertFalse(prefs.getBoolean("prefRemapBixby", true));
        assertEquals(str(R.string.pref_remap_disabled), text(stopped, R.id.text1));
        // With both services running the flag stays on and text1 shows the desire summary; text2
        // changes from disabled to the remap summary once switch2 is clicked.
        running(GestureServiceActionsLauncher.class, BixbyRemapService.class);
        prefs.edit().putBoolean("prefRemapBixby", true).apply();
        SettingsHome home = home();
        assertEquals(str(R.string.pref_bixby_desire_sum), text(home, R.id.text1));
        assertEquals(str(R.string.pref_remap_disabled), text(home, R.id.text2));
        home.findViewById(R.id.switch2).performClick();
        assertEquals(str(R.string.pref_bixby_remap_sum), text(home, R.id.text2));
    }

    // An empty list leaves pro alone; a list with only an unrelated product clears it.
    @Test
    public void unrelatedPurchaseClearsPro() {
        // After a coffee purchase an empty list keeps pro, but a list holding only other_product
        // clears it and the title falls back to "Launcher".
        SettingsHome home = home();
        load(home, "bxlauncher_coffee");
        load(home);
        assertTrue(pro());
        load(home, "other_product");
        assertFalse(pro());
        assertEquals("Launcher", title(home));
    }
}
