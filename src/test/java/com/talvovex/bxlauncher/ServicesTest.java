/*
 * Robolectric tests that drive the app's key-remapping services and helpers from stored preference
 * to visible effect. A typical test creates a service with remapping on, stores an action key in
 * the default shared preferences, then broadcasts the single-press intent and idles the main
 * looper so the service's receiver runs before any assertion. Results are read back from
 * Robolectric shadows: global actions performed, torch and ringer state, started activities,
 * toasts, sent broadcasts and dispatched gestures. Each test arranges its own preferences,
 * installed packages, running-service list and content cursors, since Robolectric resets that
 * state between tests. The last tests send command broadcasts to the notification listener and
 * deliver consent results to the screen-capture activity.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Broadcasts and activity starts made by the services are recorded on this application's
     * shadow, which sent() and started() read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The services read the remap switch and the stored actions from these default preferences, so
     * writing here steers what a press does.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Switches remap on and then builds and creates the service, so its press receiver is
     * registered; only onCreate runs, with no start command.
     */
    private <T extends GestureServiceActionsLauncher> T start(Class<T> c) {
        prefs.edit().putBoolean("prefRemapBixby", true).apply();
        return Robolectric.buildService(c).create().get();
    }

    /**
     * Stores the action to run and then broadcasts a single press. The key is read at press time,
     * so successive calls in one test can run different actions.
     */
    private void press(String action) {
        prefs.edit().putString("prefActFromBixby", action).apply();
        send(new Intent(LauncherUtils.singlePressAction));
    }

    /**
     * Broadcasts are queued on the paused main looper; idle() runs every pending receiver and
     * posted task, so callers can assert as soon as this returns.
     */
    private void send(Intent i) {
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes and returns the oldest recorded activity start, or null when none is left, so
     * repeated calls see successive launches.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Collects every broadcast since the test began whose action starts with prefix, as "action
     * extra". The Action extra is used when present, else task_name, and a missing one prints as
     * null, e.g. "read.first null". The list is cumulative across the test.
     */
    private List<String> sent(String prefix) {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().startsWith(prefix))
                out.add(i.getAction() + " " + i.getStringExtra(i.hasExtra("Action") ? "Action" : "task_name"));
        return out;
    }

    /**
     * Replaces the activity manager's running-service list with exactly these classes, so any code
     * that checks which services run sees only them.
     */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    /**
     * Installs pkg. With a category it also adds a pkg.Main activity filtering MAIN plus that
     * category, so launcher or home queries resolve to it; with null the package exists but has no
     * activities.
     */
    private void install(String pkg, String category) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        if (category == null) return;
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(category);
        pm.addIntentFilterForActivity(cn, f);
    }

    // The press performs the stored global action, and the screenshot; remap off, nothing
    @Test
    public void singlePressPerformsGlobalActionsOnlyWhenRemapOn() {
        // Built directly rather than through start(), so remap is still off and the first press
        // must perform nothing.
        GestureServiceActionsLauncher s = Robolectric.buildService(GestureServiceActionsLauncher.class).create().get();
        press("prefActionHome");
        assertTrue(shadowOf(s).getGlobalActionsPerformed().isEmpty());
        // Remap is switched on after creation and the next presses act, so the switch is read per
        // press rather than once at startup.
        prefs.edit().putBoolean("prefRemapBixby", true).apply();
        press("prefActionHome");
        // Both actions are recorded in press order: home, then take-screenshot.
        press("prefActionScreen");
        assertEquals(asList(GLOBAL_ACTION_HOME, GLOBAL_ACTION_TAKE_SCREENSHOT), shadowOf(s).getGlobalActionsPerformed());
    }

    // Flashlight turns the back torch on; ringer goes from normal to vibrate
    @Test
    public void flashlightAndRinger() {
        GestureServiceActionsLauncher s = start(GestureServiceActionsLauncher.class);
        // A back-facing camera with a flash unit, registered as id 0, gives the flashlight action
        // a torch to switch on.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = s.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", back);
        press("prefActionFlash");
        assertTrue(shadowOf(cm).getTorchMode("0"));
        AudioManager am = s.getSystemService(AudioManager.class);
        // Starting from normal, one ringer press lands on vibrate.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        press("prefActionRinger");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
    }

    // DND turns on prefDndMode ("1": none), off when on; priority by default
    @Test
    public void doNotDisturbTogglesStoredMode() {
        NotificationManager nm = start(GestureServiceActionsLauncher.class).getSystemService(NotificationManager.class);
        // Without notification-policy access the silent action toasts and opens the policy-access
        // settings instead of changing the filter.
        press("prefActionSilent");
        assertEquals(app.getString(R.string.pref_accnoti), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().getAction());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Starting from ALL makes the next press the turn-on case.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        prefs.edit().putString("prefDndMode", "1").apply();
        // Mode "1" gives NONE on the first press; the second press returns to ALL, so the action
        // toggles between ALL and the stored mode.
        press("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        press("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        // With prefDndMode removed, the turn-on case falls back to PRIORITY.
        prefs.edit().remove("prefDndMode").apply();
        press("prefActionSilent");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }

    // The stored app opens; none stored or not installed toasts
    @Test
    public void appKeyLaunchesStoredApp() {
        start(GestureServiceActionsLauncher.class);
        // No package stored yet, so the "select app" toast appears.
        press("prefActionApp");
        assertEquals("Please select app in settings!", ShadowToast.getTextOfLatestToast());
        prefs.edit().putString("prefActFromBixbyActionApp_pkg", "com.example.app").apply();
        press("prefActionApp");
        assertEquals("App not found!", ShadowToast.getTextOfLatestToast());
        // A package that is stored but not installed toasts and starts nothing.
        assertNull(started());
        // Installing it with a launcher activity lets the action resolve pkg.Main.
        install("com.example.app", Intent.CATEGORY_LAUNCHER);
        press("prefActionApp");
        Intent i = started();
        assertEquals("com.example.app.Main", i.getComponent().getClassName());
        // This launch carries no TASK_ON_HOME flag, unlike the shortcut launch from
        // BixbyRemapService checked below.
        assertEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    }

    // One press acts once: the remap service leaves it to a running gesture service
    @Test
    public void pressActsOnceWithBothServices() {
        GestureServiceActionsLauncher gesture = start(GestureServiceActionsLauncher.class);
        BixbyRemapService remap = start(BixbyRemapService.class);
        // Both services are created, so both receive the press; with both listed as running, only
        // the gesture service performs the action.
        running(GestureServiceActionsLauncher.class, BixbyRemapService.class);
        press("prefActionHome");
        assertEquals(singletonList(GLOBAL_ACTION_HOME), shadowOf(gesture).getGlobalActionsPerformed());
        assertTrue(shadowOf(remap).getGlobalActionsPerformed().isEmpty());
        // Once only the remap service is listed, it performs home itself; the gesture service's
        // list still holds just the first press.
        running(BixbyRemapService.class);
        press("prefActionHome");
        assertEquals(singletonList(GLOBAL_ACTION_HOME), shadowOf(remap).getGlobalActionsPerformed());
    }

    // BixbyRemapService handles the same press; its shortcut launch goes on the home task
    @Test
    public void remapServiceLaunchesStoredShortcut() {
        start(BixbyRemapService.class);
        // The shortcut is stored as an intent URI; the service parses it back, so the launched
        // action matches the original.
        prefs.edit().putString("prefActFromBixbyActionShortcut_uri", new Intent("com.example.SHORTCUT").toUri(0)).apply();
        press("prefActionShortcut");
        Intent i = started();
        assertEquals("com.example.SHORTCUT", i.getAction());
        // The non-zero masked value shows the shortcut launch is placed on the home task.
        assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    }

    // The dialer opens; the media key sends play/pause down and up
    @Test
    public void dialerAndMediaKeys() {
        GestureServiceActionsLauncher s = start(GestureServiceActionsLauncher.class);
        press("prefActionDialer");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        press("prefActionPlay");
        List<KeyEvent> keys = shadowOf(s.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        // Two events are dispatched, key down then key up; the second is checked for the
        // play/pause keycode.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());
    }

    // No Tasker, nothing; access blocked, its settings and a toast; allowed, the task runs
    @Test
    public void taskerRunsStoredTaskByStatus() {
        start(GestureServiceActionsLauncher.class);
        prefs.edit().putString("prefActFromBixbyTaskerTask", "Lights").apply();
        // With no Tasker package installed, the action starts nothing.
        press("prefActionTasker");
        assertNull(started());
        // Installed with no activities; presence of the package is enough to pass the first check.
        install("net.dinglisch.android.taskerm", null);
        press("prefActionTasker");
        Intent i = started();
        assertEquals("net.dinglisch.android.tasker.ACTION_OPEN_PREFS", i.getAction());
        // While the prefs provider returns no cursor, access counts as blocked: the action opens
        // the ACTION_OPEN_PREFS screen with tno extra 3, toasts, and sends no task broadcast.
        assertEquals(3, i.getIntExtra("tno", 0));
        assertEquals(app.getString(R.string.pref_tasker_access), ShadowToast.getTextOfLatestToast());
        assertTrue(sent("net.dinglisch").isEmpty());
        // Tasker's prefs provider answers that external access is allowed
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://net.dinglisch.android.tasker/prefs"), new BaseCursor() {
            // Every row and column read as "true", so whichever column the service queries reports
            // access allowed.
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "true"; }
        });
        press("prefActionTasker");
        // Allowed, the task stored in prefActFromBixbyTaskerTask goes out as an ACTION_TASK
        // broadcast with its name in task_name.
        assertEquals(singletonList("net.dinglisch.android.tasker.ACTION_TASK Lights"), sent("net.dinglisch"));
    }

    // Notification commands go to a running listener, else the access toast
    @Test
    public void notificationCommandsReachRunningListener() {
        start(GestureServiceActionsLauncher.class);
        press("prefActionCancel");
        // No listener is running, so only the notification-access toast appears.
        assertEquals(app.getString(R.string.pref_notif_access), ShadowToast.getTextOfLatestToast());
        running(NotificationObserverLauncher.class);
        press("prefActionCancel");
        // With the listener listed as running, the cancel action broadcasts the app-package action
        // carrying Action extra clearAll.
        assertEquals(singletonList("com.talvovex.bxlauncher clearAll"), sent("com.talvovex.bxlauncher"));
    }

    // The drawer action goes home, but swipes once a launcher window was recorded
    @Test
    public void drawerSwipesOnLauncherWindowElseGoesHome() {
        // A home package with a HOME-category activity is installed before the service starts.
        install("com.example.home", Intent.CATEGORY_HOME);
        GestureServiceActionsLauncher s = start(GestureServiceActionsLauncher.class);
        press("prefActionDrawer");
        // No launcher window has been seen yet, so the drawer action starts a HOME intent.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.example.home");
        // A window-state change from the home package is fed straight to the service, which
        // records it as a launcher window.
        s.onAccessibilityEvent(e);
        press("prefActionDrawer");
        assertNull(started());
        // Now the drawer action starts no activity and dispatches exactly one gesture instead.
        assertEquals(1, shadowOf(s).getGesturesDispatched().size());
    }

    /**
     * Creates the listener without connecting it and posts two notifications whose
     * unread-conversation extensions carry read intents broadcasting read.first and read.second,
     * in that order.
     */
    private NotificationObserverLauncher listener() {
        NotificationObserverLauncher s = Robolectric.buildService(NotificationObserverLauncher.class).create().get();
        for (String read : new String[]{"read.first", "read.second"}) {
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(read), PendingIntent.FLAG_IMMUTABLE);
            Notification.CarExtender car = new Notification.CarExtender()
                    .setUnreadConversation(new Notification.CarExtender.Builder("x").setReadPendingIntent(pi).build());
            shadowOf(s).addActiveNotification(read, 1, new Notification.Builder(app, "c").extend(car).build());
        }
        return s;
    }

    /**
     * Commands reach the listener as a broadcast of the app-package action with the command name
     * in the Action extra.
     */
    private void command(String action) {
        send(new Intent("com.talvovex.bxlauncher").putExtra("Action", action));
    }

    // markLastRead sends the first read intent; cancelAllMark sends all and cancels
    @Test
    public void notificationListenerMarksReadAndClears() {
        NotificationObserverLauncher s = listener();
        s.onListenerConnected();
        command("markLastRead");
        // Only read.first is fired, so markLastRead uses the first of the two posted
        // notifications.
        assertEquals(singletonList("read.first null"), sent("read"));
        command("cancelAllMark");
        // Cumulative list: the earlier read.first, then both read intents from cancelAllMark,
        // after which no notification stays active.
        assertEquals(asList("read.first null", "read.first null", "read.second null"), sent("read"));
        assertEquals(0, s.getActiveNotifications().length);
    }

    // Before the listener connects, markLastRead does nothing; clearAll still cancels
    @Test
    public void clearAllWorksBeforeListenerConnects() {
        NotificationObserverLauncher s = listener();
        // Without onListenerConnected, markLastRead fires no read intent, yet clearAll still
        // empties the active list.
        command("markLastRead");
        assertTrue(sent("read").isEmpty());
        command("clearAll");
        assertEquals(0, s.getActiveNotifications().length);
    }

    // Consent refused, nothing; granted, capture into DCIM/Screenshots; its end posts the notification
    @Test
    public void screenCaptureOnConsentPostsNotification() throws Exception {
        // Android applies change 269849258 only to apps targeting 34+; this app targets 30
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // The compatibility overrides apply process-wide, so they are cleared in finally even when
        // capture() fails.
        try {
            capture();
        } finally {
            Compatibility.clearOverrides();
        }
    }

    private void capture() throws Exception {
        // setup() runs the lifecycle through resume; the activity requests capture consent
        // straight away, with request code 100.
        WindowHelper a = Robolectric.buildActivity(WindowHelper.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);
        DisplayManager dm = a.getSystemService(DisplayManager.class);
        // Refusal creates no virtual display, leaving only the default one, and finishes the
        // activity.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, dm.getDisplays().length);
        assertTrue(a.isFinishing());
        // A fresh activity for the granted case, as the first one is finishing.
        a = Robolectric.buildActivity(WindowHelper.class).setup().get();
        consent = shadowOf(a).getNextStartedActivityForResult();
        SensorManager sensors = a.getSystemService(SensorManager.class);
        // The accelerometer is added before the consent result arrives, so it exists when the
        // capture begins.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The system's side of the granted projection records its calls and the app's callback
        List<Object> system = new ArrayList<>();
        // The binder carries a proxied IMediaProjection that records each call's first argument,
        // or the method name for calls without arguments, and answers true to boolean calls and
        // null otherwise.
        Binder token = new Binder();
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    // The first recorded entry is therefore the first argument the app passes,
                    // which the test later casts to the registered stop callback.
                    system.add(args == null ? m.getName() : args[0]);
                    return m.getReturnType() == boolean.class ? (Object) true : null;
                }), IMediaProjection.class.getName());
        // The token goes in the projection extra that the framework reads to build the
        // MediaProjection from the result data.
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, data);
        // Granted, the screenshot folder exists under external storage and a second display named
        // screencap has been created.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots").isDirectory());
        assertEquals("screencap", dm.getDisplays()[1].getName());
        // a slight tilt of the upright phone turns no display: the capture goes on
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 9.7f, 0.5f}).build());
        assertFalse(a.stopping);

        ((IMediaProjectionCallback) system.get(0)).onStop();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Saving completes off the main thread, so the loop sleeps and advances the looper in 100
        // ms steps, up to 500 tries, until a notification appears.
        for (int i = 0; i < 500 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The app also called stop on the projection.
        assertTrue(system.contains("stop"));
        Notification n = shadowOf(nm).getNotification(1111);
        assertEquals(app.getString(R.string.pref_screen_captured), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.pref_screen_captured_sum), n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens a VIEW of the saved file through the app's FileProvider
        // screenshots path.
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("content://com.talvovex.bxactions.fileprovider/screenshots/"));
    }
}
