package com.talvovex.bxlauncher;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GestureServiceActionsLauncher extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads; canDrawOverlays compares it with Marshmallow to decide
     * whether the runtime overlay permission has to be checked at all.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Derived from the Java package of this class, not from the installed application id;
     * proPackageName just appends ".pro" to it.
     */
    public static final String packageName = GestureServiceActionsLauncher.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    WindowManager.LayoutParams overlayParams;
    KeyguardManager keyguardManager;
    String launcherPackage;
    SharedPreferences prefs;
    private Camera camera;
    Intent homeIntent;
    Intent closeDialogsIntent;
    UsageStatsManager usageStatsManager;
    AudioManager audioManager;
    TelephonyManager telephonyManager;
    NotificationManager notificationManager;
    Vibrator vibrator;
    PowerManager.WakeLock screenWakeLock;
    PowerManager.WakeLock torchWakeLock;
    CameraManager cameraManager;
    SensorManager sensorManager;
    Sensor sensor;
    SharedPreferences.Editor prefsEditor;
    WindowManager windowManager;
    Context appContext;
    AudioManager ringerAudioManager;

    KeyEventReceiver receiver;
    SurfaceTexture surfaceTexture;

    /**
     * Portrait dimensions in pixels set in onCreate, so screenWidth is always the shorter side
     * whatever the orientation at startup; openAppDrawer builds its swipe path from them.
     */
    int screenWidth, screenHeight;

    /**
     * Created while the service is being constructed, so it is bound to the main looper; every
     * delayed action, auto-off timer, reset and repeater in this class is posted here, which lets
     * onDestroy cancel them all with one call.
     */
    final Handler handler = new Handler();

    Boolean logEnabled = true;
    public boolean busy = false;
    boolean pendingKey=false;
    public boolean dispatching = false;
    String lastAction = "";
    boolean assistActive = false;
    boolean assistExtraActive = false;
    boolean screenToggled = false;
    boolean ringerLocked = false;
    /**
     * onCreate replaces this with the preference "seekLongPressTime" (default 750), so 800 only
     * holds before onCreate runs.
     */
    int longPressTime = 800;
    int pressCount = 0;
    public boolean notifyOnChange = false;
    public boolean wasHomePressed = false;
    public boolean immersiveOn = false;
    boolean hapticsEnabled = false;
    boolean proEnabled = false;
    String lastTaskerTask = "";
    /**
     * notifEnabled and homeKeyFlag both start true; toggleScreen locks the screen while the flag
     * for its branch is true, and when it is false it briefly wakes the screen and sets it back to
     * true. notifEnabled also gates the three notification broadcasts.
     */
    boolean screenOffPending = false, flashPending = false, overlayShown = false,  notifEnabled = true, homeKeyFlag = true;
    ImageView overlayView = null;
    /**
     * Delay in milliseconds before performAction dispatches; even at 0 the dispatch goes through
     * the handler queue, so it runs after the current message finishes rather than inline.
     */
    int actionDelay = 0;
    /**
     * torchOn mirrors the torch state last reported to torchCallback, so toggleFlashlight flips
     * the reported state, including torch changes made outside this service.
     */
    boolean wakeOnPress = true, torchPending=false, torchOn=false, cameraBusy=false;
    long lastPressTime=0L, lastReleaseTime = 0L, lastClickTime = 0L;
    String lastPackage = "";
    boolean resultPending=false;
    /**
     * Set by toggleImmersiveMode to the foreground package when immersive mode is turned on for
     * the current app, and to an empty string otherwise or when the overlay is hidden again.
     */
    String savedPolicy = "";
    boolean methodBlock = true;
    /**
     * Package of the last window whose state changed, kept by handleAccessibilityEvent; stays
     * empty until the first such event, so openAppDrawer treats the foreground as not being the
     * home app until then.
     */
    String currentPackage = "";
    String lastShortcut = "";
    String lastApp = "";
    String lastUri = "";
    String pendingAction = "";
    String lastExtra = "";

    /**
     * START_STICKY asks the system to recreate the service after it is killed, without
     * redelivering the last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The same audio service fetched a second time; the ringer cycling, the two-state ringer
        // toggle and adjustVolume all go through this reference.
        ringerAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        appContext = GestureServiceActionsLauncher.this;
        // With a null handler the torch callbacks are delivered on the calling thread's looper,
        // here the main one, so torchOn is written on the same thread that runs the actions and
        // timers reading it.
        cameraManager.registerTorchCallback(torchCallback, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy; prefsEditor is taken once and kept for reuse.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();

        methodBlock = prefs.getBoolean("prefMethodBlock",true);

        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on the moment the lock is taken and
        // ON_AFTER_RELEASE keeps it lit briefly after release; the shown callers only take it with
        // a timeout, so it frees itself. torchWakeLock below only keeps the CPU running while a
        // flash auto-off timer is pending.
        screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bx");
        torchWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bx");

        screenToggled = false;

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Forces portrait order: a display reported as 2220 x 1080 yields screenWidth 1080 and
        // screenHeight 2220.
        if (size.x > size.y) {
            screenWidth = size.y;
            screenHeight = size.x;
        }

        // Adds 200 ms to the stored value; the default 350 gives 550, matching the field's initial
        // value, and a stored 400 gives 600.
        doublePressTime = prefs.getInt("seekDoublePressTime", 350) + 200;

        receiver = new KeyEventReceiver();

        IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            filter.addAction("android.intent.action.PHONE_STATE");
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            // Of the actions in this filter, only this custom one leads to work in
            // KeyEventReceiver; the others reach an empty branch.
            filter.addAction("com.talvovex.bxactions.singlepress");
            // A registration failure is swallowed so the service still starts without the
            // receiver; onDestroy guards its unregister call the same way.
            try {
                registerReceiver(receiver, filter);
            } catch (Exception e) {
            }

        longPressTime = prefs.getInt("seekLongPressTime", 750);

            ResolveInfo resolveInfo = null;
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            PackageManager pckManager = getPackageManager();
            // With a default home app chosen, resolveActivity returns that app; without one it
            // returns the system chooser, whose package is "android", which is why that package is
            // rejected and the fallback name kept.
            resolveInfo = pckManager
                    .resolveActivity(mainIntent, 0);

            String defaultLauncher = "com.android.launcher";
            if (resolveInfo != null && resolveInfo.activityInfo != null && !resolveInfo.activityInfo.packageName.equals("android"))
                defaultLauncher = resolveInfo.activityInfo.packageName;
            launcherPackage = defaultLauncher;

            homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed because the intent is started from a service context;
            // REORDER_TO_FRONT brings an existing home activity forward instead of stacking a new
            // instance.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // goHome broadcasts this before its back action to ask system windows such as the
            // recents screen or notification shade to close; the "reason" extra names the recents
            // case.
            closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            closeDialogsIntent.putExtra("reason", "recentapps");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        cameraManager.unregisterTorchCallback(torchCallback);
        // Drops every pending runnable: delayed actions, the five-minute torch and flash auto-off
        // timers, the assist reset and the volume repeaters.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
    }

    /**
     * Only the listed actions take the lock, with a 5000 ms timeout, so no matching release call
     * is needed; most of them bring up an activity or a system window that needs the screen on.
     * Any other action string leaves the screen state untouched.
     */
    public void acquireForAction(String action) {
        if (action.equals("prefActionCam") || action.equals("prefActionApp") || action.equals("prefActionShortcut") ||
                action.equals("prefActionNow") || action.equals("prefActionAssist") || action.equals("prefActionAssistExtra") ||
                action.equals("prefActionAssistLock") || action.equals("prefActionTask") || action.equals("prefActionPower") ||
                action.equals("prefActionNotif") || action.equals("prefActionSet") || action.equals("prefActionLast") ||
                action.equals("prefActionScreen") || action.equals("prefActionScreenRoot"))
            screenWakeLock.acquire(5000);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        handleAccessibilityEvent(event);
    }

    /**
     * Compares the runtime class name with this class's name, so an instance of a subclass returns
     * false; the result decides whether launched activities get FLAG_ACTIVITY_TASK_ON_HOME and
     * whether the receiver acts regardless of LauncherUtils.isGestureServiceRunning.
     */
    public boolean isDirectInstance() {
        String name = getClass().getName();
        if (GestureServiceActionsLauncher.class.getName().equals(name)) {
            return true;
        }
        return false;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        if (logEnabled)
            Log.i("Notif added", "onServiceConnected");
    }

    /**
     * inKeyguardRestrictedInputMode reports true while the keyguard screen is showing; the assist
     * actions and launchVoiceCommand branch on this.
     */
    public boolean isKeyguardLocked() {
        if (keyguardManager.inKeyguardRestrictedInputMode())
            return true;
        else
            return false;
    }

    /**
     * Delivered on the main thread for the actions registered in onCreate; only the single-press
     * action leads to performAction.
     */
    class KeyEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // All three conditions must hold: the remap preference is on, and either this
                // object is exactly this class or LauncherUtils.isGestureServiceRunning returns
                // false, so a subclass instance acts only while that check reports no running
                // service.
                if (intent.getAction().equals(LauncherUtils.singlePressAction) && prefs.getBoolean("prefRemapBixby", false)
                        && (isDirectInstance() || !LauncherUtils.isGestureServiceRunning(context))) {
                    Log.i("Key_event","broadcastSingle");
                    // The default "prefActionDisable" matches no branch in performAction, so an
                    // unset preference makes the press do nothing. The preference key itself is
                    // passed as the extra, so app, shortcut and task lookups read keys formed by
                    // appending a suffix to it.
                    String fromBixby = prefs.getString("prefActFromBixby", "prefActionDisable");
                    performAction(fromBixby, "prefActFromBixby");
                }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)
                        || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") || intent.getAction().equals("android.intent.action.PHONE_STATE")) {

                }
            }
        }
    }

    /**
     * action and extra are captured by the anonymous Runnable, so they must stay effectively
     * final. The wake lock is taken before posting, so with a delay below its 5000 ms timeout the
     * screen is already on when the dispatch runs; an action string matching no branch does
     * nothing.
     */
    public void performAction(String action, String extra) {

        acquireForAction(action);


        handler.postDelayed(new Runnable() {
            public void run() {
                    if (action.equals("prefActionHome")) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                    } else if (action.equals("prefActionBack")) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    } else if (action.equals("prefActionCam")) {
                        openCamera();
                    } else if (action.equals("prefActionApp")) {
                        launchApp(extra);
                    } else if (action.equals("prefActionShortcut")) {
                        launchShortcut(extra);
                    } else if (action.equals("prefActionAssist")) {
                        // While locked, the assistant is not launched; assistActive is set and
                        // resetAssistRunnable clears it 10 s after the latest press, because any
                        // pending reset is removed before the new one is posted.
                        if (isKeyguardLocked()) {
                            assistActive = true;
                            handler.removeCallbacks(resetAssistRunnable);
                            handler.postDelayed(resetAssistRunnable, 10000);
                        } else {
                            launchWebSearch();
                        }
                    } else if (action.equals("prefActionAssistExtra")) {
                        if (isKeyguardLocked()) {
                            // Shares resetAssistRunnable with the plain assist branch, so a press
                            // of either restarts one 10 s timer that clears both flags.
                            assistExtraActive = true;
                            handler.removeCallbacks(resetAssistRunnable);
                            handler.postDelayed(resetAssistRunnable, 10000);
                        } else {
                            launchAssist();
                        }
                    } else if (action.equals("prefActionAssistLock")) {
                        launchVoiceCommand();
                    } else if (action.equals("prefActionNow")) {
                        LauncherUtils.openGoogleSearch(appContext);
                    } else if (action.equals("prefActionTask")) {
                        performGlobalAction(GLOBAL_ACTION_RECENTS);
                    } else if (action.equals("prefActionPower")) {
                        performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                    } else if (action.equals("prefActionNotif")) {
                        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    } else if (action.equals("prefActionSet")) {
                        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                    } else if (action.equals("prefActionSplit")) {
                        performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    } else if (action.equals("prefActionLast")) {
                        switchToLastApp();
                    } else if (action.equals("prefActionSilent")) {
                        toggleDoNotDisturb();
                    } else if (action.equals("prefActionFlash")) {
                        toggleFlashlight();
                    } else if (action.equals("prefActionFlashStrong")) {
                        // This path uses the legacy Camera API and so needs the runtime CAMERA
                        // permission; passing false makes setCameraFlash toggle the flash rather
                        // than force it off.
                        if (LauncherUtils.hasSelfPermission(appContext, Manifest.permission.CAMERA))
                            setCameraFlash(false);
                        else
                            Toast.makeText(appContext, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                    } else if (action.equals("prefActionFullscreen")) {
                        toggleImmersiveMode(false);
                    } else if (action.equals("prefActionFullscreenCurrent")) {
                        toggleImmersiveMode(true);
                    } else if (action.equals("prefActionRinger")) {
                        cycleRingerMode();
                    } else if (action.equals("prefActionDrawer")) {
                        openAppDrawer();
                    } else if (action.equals("prefActionRotate")) {
                        toggleAutoRotate();
                    } else if (action.equals("prefActionDialer")) {
                        openDialer();
                    } else if (action.equals("prefActionPlay")) {
                        playPause();
                    } else if (action.equals("prefActionMusicNext")) {
                        nextTrack();
                    } else if (action.equals("prefActionMusicPrev")) {
                        previousTrack();
                    } else if (action.equals("prefActionScreen")) {
                        takeScreenshot();
                    } else if (action.equals("prefActionTasker")) {
                        runTaskerTask(extra);
                    } else if (action.equals("prefActionScreenRoot")) {
                        takeScreenshotRoot();
                    } else if (action.equals("prefActionHeadsup")) {
                        toggleHeadsUp();
                    } else if (action.equals("prefActionRingerIOS")) {
                        toggleRingerIos();
                    } else if (action.equals("prefActionVolumeUp")) {
                        adjustVolume(1, true);
                    } else if (action.equals("prefActionVolumeDown")) {
                        adjustVolume(0, true);
                    } else if (action.equals("prefActionOnehandDown")) {
                        startOneHandMode(true);
                    } else if (action.equals("prefActionOnehand")) {
                        startOneHandMode(false);
                    } else if (action.equals("prefActionMark")) {
                        markNotificationsRead();
                    } else if (action.equals("prefActionCancel")) {
                        clearAllNotifications();
                    } else if (action.equals("prefActionCancelMark")) {
                        cancelNotificationMarks();
                    } else if (action.equals("prefActionScreenOnOff")) {
                        toggleScreen();
                    } else if (action.equals("prefActionZello")) {
                        // Each press alternates: with zelloActive false the down broadcast is
                        // sent, with it true the up broadcast, and pttDown and pttUp flip the
                        // field accordingly.
                        if (zelloActive)
                            pttUp();
                        else
                            pttDown();
                    }

            }
        }, actionDelay);
    }

    /**
     * Cycles normal to vibrate to silent and back to normal; any other reported mode also goes to
     * normal. Example: a phone on vibrate moves to silent.
     */
    private void cycleRingerMode() {
        int ringerMode = ringerAudioManager.getRingerMode();
        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException se) {
            // setRingerMode throws SecurityException when the change would alter Do Not Disturb
            // without notification policy access; in that case the user is sent to that settings
            // screen with NEW_TASK, since the context is a service. If access is already granted
            // the exception is dropped without feedback.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Two-state version: normal becomes vibrate, and both vibrate and silent become normal, so
     * silent is never entered from here.
     */
    private void toggleRingerIos() {
        int ringerMode = ringerAudioManager.getRingerMode();
        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException se) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * direction 1 raises and 0 lowers; any other value does nothing. FLAG_SHOW_UI always brings up
     * the volume panel, and playSound adds the feedback tone; the repeaters pass false so held
     * steps stay silent.
     */
    public void adjustVolume(int direction, boolean playSound) {
        int flags = 0;
        if (playSound) flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        else flags = AudioManager.FLAG_SHOW_UI;
        if (direction == 1)
            ringerAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, flags);
        else if (direction == 0)
            ringerAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, flags);
    }

    /**
     * Reads the package stored under key + "ActionApp_pkg". getLaunchIntentForPackage returns null
     * for an app that is not installed or has no launcher activity; setFlags then throws
     * NullPointerException, which the catch turns into the "App not found!" toast. setFlags
     * replaces every flag of the launch intent, it does not add to them.
     */
    public void launchApp(String key) {
        String packageName = prefs.getString(key + "ActionApp_pkg", "");
        if (!packageName.equals("")) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (!isDirectInstance())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the intent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so intents
     * equal under Intent.filterEquals share one record whose extras are replaced by the newest.
     * Only CanceledException is handled here; any other exception reaches the caller, which is
     * what the catches in launchApp, launchWebSearch and the others rely on.
     */
    public void startIntentActivity(Intent intent) {
            PendingIntent pendingIntent = null;
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
    }

    /**
     * Parses the stored string with Intent.parseUri and flags 0; a malformed string throws
     * URISyntaxException, caught by the generic catch and shown as the same "App not found!"
     * toast.
     */
    public void launchShortcut(String key) {
        String shortcutUri = prefs.getString(key + "ActionShortcut_uri", "");
        if (!shortcutUri.equals("")) {
            try {
                Intent intent = Intent.parseUri(shortcutUri,0);
                if (!isDirectInstance())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
    }

    public void switchToLastApp() {
        // Opens recents, then issues a second recents action 200 ms later while the recents screen
        // is showing, to switch to the previously used app.
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        handler.postDelayed(new Runnable() {
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    public void openDialer() {
            // ACTION_DIAL with no data opens the dial pad empty; it goes through the same
            // PendingIntent path as the other launches.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            startIntentActivity(intent);
    }

    /**
     * The check uses WRITE_SECURE_SETTINGS; without it only a toast appears. A missing rotation
     * setting reads as 1, so it is treated as on and switched off.
     */
    public void toggleAutoRotate() {
        if (LauncherUtils.hasCallingOrSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            int rotationSetting = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            if (rotationSetting == 1) rotationSetting = 0;
            else
                rotationSetting = 1;
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotationSetting);
            // Vibration length tells the new state: 180 ms when rotation was turned on, 60 ms when
            // turned off.
            if (vibrator != null && rotationSetting == 1)
                vibrator.vibrate(180);
            if (vibrator != null && rotationSetting == 0)
                vibrator.vibrate(60);
        } else
            Toast.makeText(appContext, "Please grant permission over PC", Toast.LENGTH_LONG).show();
    }

    public void openAppDrawer() {
        // Swipes only when the foreground package equals the home package resolved in onCreate;
        // otherwise it just goes home, and no swipe follows in this call.
        if (currentPackage.equals(launcherPackage)) {
            int bottomPadding = (int) (screenHeight * 0.85F);
            int centerW = screenWidth/2;
            Path tap = new Path();
            // Example with screenHeight 2220, screenWidth 1080 and density 3: the stroke starts at
            // (540, 1887), 85% down the screen, and moves 750 px up to (540, 1137) over 250 ms.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            tap.moveTo(centerW, bottomPadding);
            tap.lineTo(centerW, bottomPadding - height);
            GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(tap, 0, 250));
            dispatchGestureSafely(gestureBuilder.build());
        } else
            goHome();
    }

    public void startOneHandMode(boolean withDown) {
        // Proceeds only when the system setting "any_screen_enabled" reads 1, a missing value
        // counting as 0; otherwise a toast shows the enable hint.
        if (Settings.System.getInt(getContentResolver(), "any_screen_enabled", 0) == 1) {
            Intent intent = new Intent("com.samsung.action.EASYONEHAND_SERVICE").setComponent(new ComponentName("com.sec.android.easyonehand", "com.sec.android.easyonehand.EasyOneHandService"));
            addOneHandExtras(intent, withDown);
            try {
                // Any failure to start the explicit service component, such as a
                // SecurityException, becomes a toast instead of a crash.
                startService(intent);
            } catch (Exception e) {
                Toast.makeText(appContext, "Launching one handed mode is not allowed on this device unfortunately!", Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(appContext, getString(R.string.pref_tool_onehand_enable), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the home activity, then asks system dialogs to close, then sends a back action; a
     * failed start is only logged and the broadcast and back still run.
     */
    public void goHome() {
        try {
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * "MoveDown" is added only when withDown is true and is absent otherwise, rather than set to
     * false.
     */
    public void addOneHandExtras(Intent intent, boolean withDown) {
        intent.putExtra("StartByHomeKey", true);
        intent.putExtra("HandType", false);
        if (withDown)
        intent.putExtra("MoveDown", true);
    }

    /**
     * Callbacks run on the main thread since the handler argument is null; they only log, and the
     * boolean returned by dispatchGesture is ignored, so a rejected gesture gives no feedback.
     */
    public void dispatchGestureSafely(GestureDescription gesture) {
        dispatchGesture(gesture, new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                Log.i("Key_event","onCancelled");
                super.onCancelled(gestureDescription);
            }
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                Log.i("Key_event","onCompleted " + gesture.toString());
                super.onCompleted(gestureDescription);
            }
        }, null);
    }

    public void pttDown() {
        zelloActive = true;
        Intent pttIntent = new Intent("com.zello.ptt.down");
        pttIntent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(pttIntent);
    }

    public void pttUp() {
        zelloActive = false;
        Intent pttIntent = new Intent("com.zello.ptt.up");
        pttIntent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(pttIntent);
    }

    public void playPause() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sends a down then an up event one millisecond apart, starting one millisecond before
        // now; dispatchMediaKeyEvent routes them to the current media session as a full key press.
        // nextTrack and previousTrack repeat this with their own keycodes.
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        mAudioManager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        mAudioManager.dispatchMediaKeyEvent(upEvent);
    }

    public void nextTrack() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        mAudioManager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        mAudioManager.dispatchMediaKeyEvent(upEvent);
    }

    public void previousTrack() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        mAudioManager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        mAudioManager.dispatchMediaKeyEvent(upEvent);
    }

    private void markNotificationsRead() {
        // Broadcasts only when LauncherUtils.isNotificationObserverRunning returns true and
        // notifEnabled is set; otherwise the access toast is shown. The broadcast action is the
        // app's package string, with the "Action" extra naming the operation, and
        // clearAllNotifications and cancelNotificationMarks follow the same pattern.
        if (!LauncherUtils.isNotificationObserverRunning(appContext) || !notifEnabled) {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent it = new Intent("com.talvovex.bxlauncher");
            it.putExtra("Action", "markLastRead");
            sendBroadcast(it);
        }
    }

    private void clearAllNotifications() {
        if (!LauncherUtils.isNotificationObserverRunning(appContext) || !notifEnabled) {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent it = new Intent("com.talvovex.bxlauncher");
            it.putExtra("Action", "clearAll");
            sendBroadcast(it);
        }
    }

    private void cancelNotificationMarks() {
        if (!LauncherUtils.isNotificationObserverRunning(appContext) || !notifEnabled) {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent it = new Intent("com.talvovex.bxlauncher");
            it.putExtra("Action", "cancelAllMark");
            sendBroadcast(it);
        }
    }

    private void takeScreenshotRoot() {
        try {
            String command;
            command = "input keyevent 120";
            // exec throws IOException when the su binary cannot be started, which the catch turns
            // into the no-root toast; once started the command runs on its own.
            final Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // su waits for the root prompt; the service's main thread does not wait with it.
            new Thread() {
                @Override
                public void run() {
                    try {
                        su.waitFor();
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    public void runTaskerTask(String key) {
        // An unset preference yields an empty task name. Only the AccessBlocked and OK statuses
        // lead to anything: the first opens the access settings with a toast, the second
        // broadcasts a TaskerBridge for the task, which sendBroadcast accepts as an Intent.
        String task = prefs.getString(key + "TaskerTask", "");
        Log.i("Key_event", task +" - stat: "+TaskerBridge.getStatus(this));
        if (TaskerBridge.getStatus(this).equals(TaskerBridge.TaskerStatus.AccessBlocked)) {
            startIntentActivity(TaskerBridge.getAccessSettingsIntent());
            Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
        } else if (TaskerBridge.getStatus(this).equals(TaskerBridge.TaskerStatus.OK)) {
            TaskerBridge tb = new TaskerBridge(task);
            sendBroadcast(tb);
        }
    }

    public void toggleScreen() {
       // && binds tighter than ||, so the first branch runs when canUseRemap is true, or when both
       // the build check is false and log permissions are held. Each branch locks while its own
       // flag is true and otherwise wakes the screen for 500 ms and sets the flag, so the next
       // call locks.
       if (LauncherUtils.canUseRemap(appContext) || !LauncherUtils.isBixbyAgentBuild200(appContext) && LauncherUtils.hasLogPermissions(appContext)) {
           if (notifEnabled)
               performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
           else {
               screenWakeLock.acquire(500);
               notifEnabled = true;
           }
       } else {
           if (!homeKeyFlag) {
               screenWakeLock.acquire(500);
               homeKeyFlag = true;
           } else
               performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
       }
    }

    public void takeScreenshot() {
        // From Android P the global screenshot action is used; when LauncherUtils reports the
        // build-200 agent installed it is delayed by 1000 ms.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (LauncherUtils.isBixbyAgentBuild200(appContext) && LauncherUtils.isBixbyAgentInstalled(appContext))
                handler.postDelayed(new Runnable() {
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
                    }
                }, 1000);
            else
                performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
        } else {
            if (LauncherUtils.hasSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Below P, WindowHelper is started as a fresh, history-less activity with no
                // animation; CLEAR_TASK removes any earlier instance from its task first.
                final Intent intent = new Intent(this, WindowHelper.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (LauncherUtils.isBixbyAgentBuild200(appContext) && LauncherUtils.isBixbyAgentInstalled(appContext))
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            startIntentActivity(intent);
                        }
                    }, 1000);
                else
                    startIntentActivity(intent);
            } else
                Toast.makeText(appContext, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
        }
    }

    public void openCamera() {
        // Unlocked, the camera package's launch intent is used; a null intent fails at setFlags
        // and is shown as "App not found!". Locked, the secure still-image action restricted to
        // that package is sent, which opens over the keyguard.
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                if (!isDirectInstance())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent cameraIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            cameraIntent.setPackage("com.sec.android.app.camera");
            try {
                startIntentActivity(cameraIntent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void toggleDoNotDisturb() {
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // Any filter other than ALL counts as on and is switched back to ALL with a single 180
            // ms buzz. From ALL the preference picks the new filter: "1" none, "2" alarms, "3" or
            // any other value priority.
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                if (vibrator != null)
                    vibrator.vibrate(180);
            } else {
                int mode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                String modeString = prefs.getString("prefDndMode", "3");
                if (modeString.equals("1"))
                    mode = NotificationManager.INTERRUPTION_FILTER_NONE;
                else if (modeString.equals("2"))
                    mode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                else if (modeString.equals("3"))
                    mode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;

                // Pattern read as off/on pairs: start at once, buzz 70 ms, pause 170 ms, buzz 70
                // ms; -1 means no repeat.
                long[] pattern = {0, 70, 170, 70};
                if (vibrator != null)
                    vibrator.vibrate(pattern, -1);
                notificationManager.setInterruptionFilter(mode);
            }
        }
    }

    public void toggleFlashlight() {
        setTorchMode(!torchOn);
    }

    /**
     * Toggles through the legacy Camera API, opening the camera on first use. With flash off and
     * forceOff false it picks torch, then on, then auto from the supported modes; otherwise it
     * turns the flash off and releases the camera.
     */
    public void setCameraFlash(final boolean forceOff) {
        try {
            if (camera == null)
                camera = android.hardware.Camera.open();
            final android.hardware.Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                if (!forceOff && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes != null) {
                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        else
                            return;
                        if (surfaceTexture != null)
                            surfaceTexture.release();
                        // The preview gets an offscreen texture and is started after the
                        // parameters are set; any earlier texture is released first so only one is
                        // held.
                        surfaceTexture = new SurfaceTexture(1);
                        camera.setPreviewTexture(surfaceTexture);
                        camera.setParameters(parameters);
                        camera.startPreview();
                        handler.removeCallbacks(cameraFlashOffRunnable);
                        // Auto-off after 300000 ms (5 minutes); the wake lock lasts 325000 ms (5
                        // min 25 s), 25 s longer, so the CPU is still awake when the off runnable
                        // fires.
                        handler.postDelayed(cameraFlashOffRunnable, 300000);
                        torchWakeLock.acquire(325000);
                    }
                } else {
                    // Reached when forceOff is true or the flash mode is not off, so a second call
                    // on a lit flash turns it off, releases the camera and cancels the auto-off
                    // timer.
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    handler.removeCallbacks(cameraFlashOffRunnable);
                    if (torchWakeLock.isHeld())
                        torchWakeLock.release();
                }
            } else if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            // Any failure, including Camera.open throwing while another app holds the camera,
            // releases the camera and clears the field so the next call opens it again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    Runnable cameraFlashOffRunnable = new Runnable() {
        public void run() {
            // Forces the legacy flash off whatever its current mode; posted five minutes after it
            // was turned on.
            setCameraFlash(true);
        }
    };

    public void setTorchMode(boolean enabled) {
        // Rebuilds the manager and re-registers the callback if the field is null, so torchOn
        // stays tracked.
        if (cameraManager == null) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds != null)
                for (String cameraID : cameraIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraID);
                    if (characteristics != null) {
                        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        // Every back-facing camera with a flash gets the same state, and for each
                        // one the five-minute auto-off timer and the 325000 ms wake lock are
                        // restarted; a failure on one camera is ignored and the loop continues.
                        if (hasFlash && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            try {
                                cameraManager.setTorchMode(cameraID, enabled);
                                if (enabled) {
                                    handler.removeCallbacks(torchOffRunnable);
                                    handler.postDelayed(torchOffRunnable, 300000);
                                    torchWakeLock.acquire(325000);
                                } else {
                                    handler.removeCallbacks(torchOffRunnable);
                                    if (torchWakeLock.isHeld())
                                        torchWakeLock.release();
                                }
                            } catch (CameraAccessException | IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports for any camera id update one field, so with several flash units torchOn holds
     * whichever change came last.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.i("Key_event", "onTorchModeChanged: "+enabled);
            torchOn = enabled;
        }

        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    Runnable torchOffRunnable = new Runnable() {
        public void run() {
            // Posted for five minutes after the torch is turned on; forces every back torch off.
            setTorchMode(false);
        }
    };

    public boolean ensureOverlay() {
        // Creates a 1 x 1 pixel, initially hidden overlay at the top right; NOT_TOUCH_MODAL lets
        // touches outside it reach windows beneath. It is added only with overlay permission,
        // otherwise the permission screen is requested, and true is returned in both cases,
        // leaving an unattached view in the second.
        overlayView = new ImageView(this);
        overlayParams = new WindowManager.LayoutParams(1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
        overlayView.setVisibility(View.GONE);
        if (canDrawOverlays())
            windowManager.addView(overlayView, overlayParams);
        else
            requestOverlayPermission();
        return true;
    }

    public void requestOverlayPermission() {
        try {
            // The package URI makes the settings screen open on this app's own entry; any failure
            // to start it is swallowed.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void toggleHeadsUp() {
        if (LauncherUtils.hasCallingOrSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            // A missing value reads as 0, so heads-up is then turned on; without the permission
            // nothing happens and no toast is shown.
            int isHeadsUpOn = Settings.Global.getInt(GestureServiceActionsLauncher.this.getContentResolver(), "heads_up_notifications_enabled", 0);
            if (isHeadsUpOn == 1) {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
                Toast.makeText(appContext.getApplicationContext(),
                        appContext.getString(R.string.perf_heads_off),
                        Toast.LENGTH_SHORT).show();
            } else {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
                Toast.makeText(appContext.getApplicationContext(),
                        appContext.getString(R.string.pref_heads_on),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void toggleImmersiveMode(boolean includePackage) {
        if (LauncherUtils.hasCallingOrSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            String currentSetting = Settings.Global.getString(getContentResolver(), "policy_control");
            // When the stored value contains the full wildcard it is replaced by "immersive.full="
            // with nothing after it, turning immersive off; any other value, null included, is
            // overwritten with the wildcard, so earlier rules in the setting are not kept.
            if (currentSetting != null && currentSetting.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                if (includePackage) savedPolicy = currentPackage;
                else savedPolicy = "";
            }
        } else {
            // Without the settings permission an overlay view is used instead; isShown is true
            // only when the view and its parents are visible and attached.
            if (overlayView == null)
                ensureOverlay();
            if (overlayView.isShown()) {
                savedPolicy = "";
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            } else {
                if (includePackage) savedPolicy = currentPackage;
                else savedPolicy = "";
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // updateViewLayout is called only for an attached view, since it throws for a view
                // that was never added, as happens when overlay permission was missing.
                if (overlayView.isAttachedToWindow())
                    windowManager.updateViewLayout(overlayView, overlayParams);
            }
        }
    }

    public void handleAccessibilityEvent(final AccessibilityEvent event) {
        // Only window-state changes with a package name update the foreground package; every other
        // event type is ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null)
            currentPackage = event.getPackageName().toString();
    }

    @SuppressLint("NewApi")
    private boolean canDrawOverlays() {
        // Below Marshmallow overlay permission comes with installation, so the runtime check is
        // skipped.
        return sdkVersion < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        if (clazz == null)
            return null;
        try {
            // getMethod finds public methods only, inherited ones included; a null class or a
            // missing method both return null so callers test one value.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // The method name is assembled from parts and looked up by reflection
    String assistSuffix = "sist";
    String launchPrefix = "launch";
    String assistInfix = "As";
    /**
     * launchAssist passes this service name to getSystemService; the returned SearchManager is the
     * object the looked-up method is invoked on.
     */
    String searchServiceName = "search";

    public void launchAssist() {
        Object searchService = getSystemService(searchServiceName);
        // The three string fields join into the name of a public SearchManager method that takes a
        // Bundle.
        Method launchAssistAction = findMethod(SearchManager.class, launchPrefix + assistInfix + assistSuffix, Bundle.class);
        // When the method is absent, or invoking it fails with an access or invocation error, the
        // code falls back to launchWebSearch; an empty Bundle is passed as the argument.
        if (launchAssistAction == null) {
            launchWebSearch();
            return;
        }
            try {
                launchAssistAction.invoke(searchService, new Bundle());
            } catch (IllegalAccessException e) {
                launchWebSearch();
            } catch (InvocationTargetException e) {
                launchWebSearch();
            }
    }

    public void launchWebSearch() {
        // startIntentActivity handles only CanceledException itself, so any other failure to start
        // the web-search intent reaches this catch and opens the search fallback instead.
        Intent assistIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startIntentActivity(assistIntent);
            } catch (Exception e) {
                LauncherUtils.openGoogleSearch(appContext);
            }
    }



    public void launchVoiceCommand() {
        // Locked, the voice-command activity is started with CLEAR_TASK so it opens as a fresh
        // task; unlocked, the assistant path is used instead.
        if (isKeyguardLocked()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startIntentActivity(intent);
            }
            catch (Exception e) {
                Toast.makeText(appContext.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else
            launchAssist();
    }


    /**
     * Each run steps the volume without the tone and reposts itself after 50 ms, giving 20 steps
     * per second until it is removed from the handler; removing before posting keeps only one copy
     * queued. volumeDownRepeater works the same way downward.
     */
    Runnable volumeUpRepeater = new Runnable() {
        public void run() {
            adjustVolume(1, false);
            handler.removeCallbacks(volumeUpRepeater);
            handler.postDelayed(volumeUpRepeater, 50);
        }
    };

    Runnable volumeDownRepeater = new Runnable() {
        public void run() {
            adjustVolume(0, false);
            handler.removeCallbacks(volumeDownRepeater);
            handler.postDelayed(volumeDownRepeater, 50);
        }
    };


    /**
     * Initial value only; onCreate replaces it with the stored preference plus 200.
     */
    int doublePressTime = 550;


    /**
     * Shared by both assist branches of performAction, so either assist press restarts the one 10
     * s timer that clears both flags.
     */
    Runnable resetAssistRunnable = new Runnable() {
        public void run() {
            assistExtraActive=false;
            assistActive = false;
        }
    };

    /**
     * Passes completion and cancellation straight to the base class and keeps no state.
     */
    AccessibilityService.GestureResultCallback gestureCallback = new AccessibilityService.GestureResultCallback() {
        @Override
        public void onCompleted(GestureDescription gestureDescription) {
            super.onCompleted(gestureDescription);
        }

        @Override
        public void onCancelled(GestureDescription gestureDescription) {
            super.onCancelled(gestureDescription);
        }
    };


    /**
     * True between a pttDown and the following pttUp; performAction reads it to choose which
     * broadcast to send.
     */
    boolean zelloActive = false;

    Runnable enableTapRunnable = new Runnable() {
        // Sets homeKeyFlag, so the next toggleScreen call in its second branch locks the screen
        // instead of waking it.
        public void run() {
            homeKeyFlag = true;
        }
    };

}
