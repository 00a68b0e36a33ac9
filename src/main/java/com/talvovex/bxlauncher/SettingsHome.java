/*
 * Runs the app's home settings screen. It wires two remap switches and seven cards to the default
 * SharedPreferences, opens the sub-screens, and shows whether pro is unlocked. onCreate sets up
 * billing, the broadcast receiver, the action bar, the switches and the cards, then starts the
 * tutorial (request 1) or shows the changelog. onResume queries purchases again, re-syncs the
 * first switch and refreshes the card summaries. Pro state is kept in the "100" preference:
 * setProUnlocked writes it from purchase results or a signature match, and the action bar, the
 * upgrade text and the upgrade card read it. prefs and prefsEditor are only assigned in onCreate,
 * so every other method depends on it having run first.
 */
package com.talvovex.bxlauncher;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.g;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsHome extends Activity {

    private static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String PACKAGE_NAME = SettingsHome.class.getPackage().getName();
    /**
     * Formed by adding ".pro" to the package name taken from this class, not to a fixed string.
     */
    public static final String PRO_PACKAGE = PACKAGE_NAME + ".pro";
    com.talvovex.bxlauncher.billing.BillingManager billingManager;
    Switch bixbySwitch, volumeSwitch;
    SharedPreferences prefs;
    /**
     * A single editor is shared by the whole activity, and every put on it is followed by apply()
     * so the value is stored right away.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Created when the activity is constructed, so its thread is the one that builds the activity;
     * onPurchasesLoaded posts setProUnlocked through it.
     */
    final Handler handler = new Handler();
    String lastTitle = "";    String lastSummary = "";
    boolean hasPendingFlag = false;

    private ArrayList<String> pendingKeysBixby = null;
    private ArrayList<String> pendingKeysVolume = null;
    private ArrayList<String> pendingActions = null;
    private ArrayList<String> pendingLabels = null;
    private Context appContext;
    NotificationManager notificationManager;
    RunningStateReceiver runningReceiver;
    String packageName = SettingsHome.class.getPackage().getName();
    String optionF = "b", optionG = "k", optionH = "o",
            optionI = "g", optionJ = "p", optionK = "f",
            optionL = "r", optionM = "i", optionN = "h";
    final int maxRateCount =   5;

    AlertDialog dialog = null;

    /**
     * Set to true when the promo card is tapped; each onResume then hides card_view6 and divider6.
     */
    String promoKey =   "bxPromo17";
    String hintKey =    "alphaHint13";

    /**
     * Set to true while the user is sent to accessibility settings or the actions screen. It is
     * cleared by request codes 77 and 101 in onActivityResult, or when bixbyWatchTimer finishes.
     */
    boolean remapPending = false;
    /**
     * proSupported is worked out again for each non-empty purchase list and is read later, inside
     * the runnable that onPurchasesLoaded posts.
     */
    boolean proSupported = false,  restartPending = false;

    public SettingsHome() {

    }

    @SuppressLint("NewApi")
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.switch1 || buttonView.getId() == R.id.switch2){
                // switch1 remaps the Bixby button through the gesture service, switch2 the volume
                // buttons through the action service.
                boolean forBixby = buttonView.getId() == R.id.switch1;
                prefsEditor.putBoolean(forBixby ? "prefRemapBixby" : "prefRemapVolume", isChecked);
                prefsEditor.apply();
                boolean serviceRunning = forBixby ? com.talvovex.bxlauncher.activitytest.LauncherUtils.isGestureServiceRunning(appContext)
                        : com.talvovex.bxlauncher.activitytest.LauncherUtils.isActionServiceRunning(appContext);
                // Only when the switch is turned on while its service is not running: it starts
                // the 60 s watch timer and sends the user to enable the service.
                if(!serviceRunning && isChecked) {
                    (forBixby ? bixbyWatchTimer : volumeWatchTimer).start();
                    remapPending = true;
                    Intent intent = new Intent("com.samsung.accessibility.installed_service");
                    // If no activity handles the vendor accessibility action, it falls back to the
                    // standard system accessibility settings.
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    }
                    // Request code 101 makes onActivityResult cancel the watch timers and clear
                    // remapPending when the user comes back.
                    startActivityForResult(intent, 101);
                    Toast.makeText(appContext, getString(R.string.app_select) + "\n\n" + getString(R.string.pref_access_bix),
                            Toast.LENGTH_LONG).show();
                }
            }
            setupCardClicks();
            updateRemapSummaries();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("state", "onNewIntent");
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("state", "onCreate");
        // Every creation begins with no remap pending, even when the activity is created again
        // after restartActivity.
        remapPending = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

        onPreInit();
        setContentView(R.layout.activity_home);
        appContext = this;
        // prefs must be assigned before syncBixbySwitch, setupActionBar and isTutorialDone run
        // below, because all of them read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The callback queries purchases once billing is ready, and the results come back through
        // onPurchasesLoaded.
        billingManager = new com.talvovex.bxlauncher.billing.BillingManager(this, new BillingCallback());

        runningReceiver = new RunningStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvovex.bxactions.running");
        // Any exception from registration is ignored; onDestroy unregisters the same receiver.
        try {
            registerReceiver(runningReceiver, filter);
        }catch (Exception ignored){}
        disableGestureService();
        setupActionBar();
        bixbySwitch =   (Switch)findViewById(R.id.switch1);
        volumeSwitch =  (Switch)findViewById(R.id.switch2);
        // Syncing before the listeners are attached means this setChecked call does not run
        // checkedListener.
        syncBixbySwitch();
        volumeSwitch.setChecked(prefs.getBoolean("prefRemapVolume", false));
        bixbySwitch.setOnCheckedChangeListener(checkedListener);
        volumeSwitch.setOnCheckedChangeListener(checkedListener);
        setupCardClicks();
        com.talvovex.bxlauncher.activitytest.LauncherUtils.hasBixbyKey();
        // Request code 1: if the tutorial flags are still unset when it returns, onActivityResult
        // finishes this activity.
        if(!isTutorialDone()){
            Intent startTutorial = new Intent(this, Tutorial.class);
            startActivityForResult(startTutorial, 1);
        }else {
            new ChangelogHelper(this).showChangelog(false);
        }
    }

    public boolean isTutorialDone(){
        // Either tutorial flag counts, so setting one of the two keys is enough to skip the
        // tutorial.
        return  prefs.getBoolean("tut_3", false) ||
                prefs.getBoolean("tut_4", false);
    }

    /**
     * Only on devices where hasBixbyKey() is false. It disables the GestureServiceActionsLauncher
     * component, then sets the whole application disabled and enabled again, all with
     * DONT_KILL_APP. The state check means this runs only while the component is not yet disabled.
     */
    public void disableGestureService(){
        PackageManager p = getApplicationContext().getPackageManager();
        ComponentName componentName;
        if(!com.talvovex.bxlauncher.activitytest.LauncherUtils.hasBixbyKey()) {
            componentName = new ComponentName(SettingsHome.class.getPackage().getName(), GestureServiceActionsLauncher.class.getName());
            if(p.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                p.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                p.setApplicationEnabledSetting(SettingsHome.class.getPackage().getName(),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                p.setApplicationEnabledSetting(SettingsHome.class.getPackage().getName(),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Log.i("Key_event", "disableAccess");
            }
        }
    }

    /**
     * Puts a custom two-text title on the left, vertically centred. The second text shows
     * "Launcher Pro" or "Launcher" depending on the pro flag.
     */
    public void setupActionBar(){
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = getLayoutInflater();
            View customActbarView = inflater.inflate(R.layout.action_bar_home, null);
            TextView tvFloat1 =     (TextView)customActbarView.findViewById(R.id.float_1);
            TextView tvFloat2 =     (TextView)customActbarView.findViewById(R.id.float_2);
            Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            tvFloat1.setTypeface(typeface, Typeface.BOLD);
            tvFloat2.setTypeface(typeface, Typeface.NORMAL);
            // String.valueOf(100) is "100", the same key that isPro and setProUnlocked use.
            if(prefs.getBoolean(String.valueOf(100), false))
                tvFloat2.setText("Launcher Pro");
            else
                tvFloat2.setText("Launcher");
            // Converts 25 dp to pixels for the left margin; at a density of 3.0 this gives 75 px.
            int marginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, this.getResources().getDisplayMetrics());
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            params.leftMargin =     marginPx;
            actionBar.setCustomView(customActbarView, params);
        }
    }

    /**
     * Shows the full remap toast only when all of these hold: the device has the key,
     * prefRemapBixby is on, isBixbyAgentInstalled is false, and hasLogPermissions is false.
     */
    public void applyBixbyRemap(){
        if(com.talvovex.bxlauncher.activitytest.LauncherUtils.hasBixbyKey()) {
            if (prefs.getBoolean("prefRemapBixby", false) && !com.talvovex.bxlauncher.activitytest.LauncherUtils.isBixbyAgentInstalled(appContext))
                if(!com.talvovex.bxlauncher.activitytest.LauncherUtils.hasLogPermissions(appContext)){
                    com.talvovex.bxlauncher.activitytest.LauncherUtils.showRemapFullToast(appContext);
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("state", "onResume");
        onPreInit();
        // 0: billing client is connected
        if(billingManager != null && billingManager.getResponseCode() == 0) {
            billingManager.queryPurchases();
        }
        // A matching signature unlocks pro whatever the purchase results are, and
        // setProUnlocked(false) will not clear it afterwards.
        if(com.talvovex.bxlauncher.activitytest.LauncherUtils.isSignatureMatching(appContext)){
            setProUnlocked(true);
        }
        // syncBixbySwitch checks the switch only when the gesture service is running, so if
        // checkedListener fires here its accessibility branch is not entered.
        syncBixbySwitch();
        updateProText();
        applyBixbyRemap();
        updateRemapSummaries();

        // Once the promo card has been tapped, the card and its divider stay hidden every time the
        // screen resumes.
        if (prefs.getBoolean(promoKey, false)) {
            LinearLayout promoButton = (LinearLayout) findViewById(R.id.card_view6);
            promoButton.setVisibility(View.GONE);
            findViewById(R.id.divider6).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate.
        unregisterReceiver(runningReceiver);
        // A watch timer would otherwise hold this instance and relaunch the screen later
        accessWatchTimer.cancel();
        volumeWatchTimer.cancel();
        bixbyWatchTimer.cancel();
    }

    // Counts back presses until the app is rated; on the 8th, 20th and 35th press
    // the rating dialog is shown instead of moving the task to the back.
    @Override
    public void onBackPressed() {
        // The counter stops growing at 65 and once rated is set. With stored counts 8, 20 or 35
        // the rating dialog opens; any other count, for example 9, moves the task to the back.
        final int count = prefs.getInt("mCount205", 0);
        final Boolean rated = prefs.getBoolean("mRate205", false);
        if(!rated && count < 65) {
            prefsEditor.putInt("mCount205", count + 1);
            prefsEditor.apply();
        }
        if((count == 8 || count == 20 || count == 35) && !rated){
            com.talvovex.bxlauncher.activitytest.LauncherUtils.showRatingDialog(this, appContext, false);
        }else {
            // Moves the task to the back rather than finishing, so the activity keeps its state.
            moveTaskToBack(true);
        }
    }

    /**
     * Reads the same "100" key that setProUnlocked writes.
     */
    public Boolean isPro(){
        return prefs.getBoolean("100", false);
    }

    public void updateProText(){
        TextView upgrade =      (TextView)findViewById(R.id.text5);
        if(isPro())
        upgrade.setText(R.string.pref_thanks_coffee);
        else
            upgrade.setText(R.string.pref_info_pro);
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Request codes used here: 1 is the tutorial, 77 the actions screen, 101 accessibility
        // settings, and 103 only re-syncs the switch.
        if(requestCode == 1) {
            if(!isTutorialDone()){
                // Finishes the activity if the user leaves the tutorial without setting either
                // tutorial flag.
                finish();
            }else {
                syncBixbySwitch();
                updateProText();
            }
        }
        if(requestCode == 77) {//If returned from setting
            remapPending = false;
        }else if(requestCode == 101){//Accessibility setting
            bixbyWatchTimer.cancel();
            volumeWatchTimer.cancel();
            remapPending = false;
        }else if(requestCode == 103){
            syncBixbySwitch();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns an empty string when the package cannot be found, so the card summary shows nothing
     * rather than failing.
     */
    public String getAppLabel(String pkg) {
        String name = "";
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pkg, 0);
            name = packageManager.getApplicationLabel(ai).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    @Override protected void onStart() {
        super.onStart();
    }

    /**
     * A null or empty list returns early and leaves the pro preference untouched. Otherwise
     * proSupported is true if a() of any entry equals either of the two fixed strings.
     */
    public void onPurchasesLoaded(List<g> purchases) {
        if(purchases != null && purchases.size() > 0) {
            // Reset first so that a non-empty list with no matching entry clears pro.
            proSupported = false;
            for (g purchase : purchases) {
                if (purchase.a().equals("bxlauncher_coffee") || purchase.a().equals("bxlauncher_coffee_small")) {
                    proSupported = true;
                }
            }
            // Applying the result through handler runs setProUnlocked and its view updates on the
            // activity's thread.
            handler.post(new Runnable() {
                @Override public void run() {
                    setProUnlocked(proSupported);
                }
            });
        }
    }

    /**
     * true stores pro. false clears it only when the signature does not match, so a
     * signature-matched install keeps pro. Either way, the title and the upgrade text are redrawn.
     */
    public void setProUnlocked(boolean mBuyPro){
        if(mBuyPro){
            prefsEditor.putBoolean("100", true);
            prefsEditor.apply();
        }else if(!mBuyPro){
            if(!com.talvovex.bxlauncher.activitytest.LauncherUtils.isSignatureMatching(appContext)) {
                prefsEditor.putBoolean("100", false);
                prefsEditor.apply();
            }
        }
        setupActionBar();
        updateProText();
    }

    /**
     * Called from onCreate and after every switch change; it binds cardClickListener to all seven
     * cards each time. Cards hidden here are never shown again within this instance.
     */
    public void setupCardClicks(){
        LinearLayout fromBixby =    (LinearLayout)findViewById(R.id.card_view1);
        fromBixby.setOnClickListener(cardClickListener);
        if(!com.talvovex.bxlauncher.activitytest.LauncherUtils.hasBixbyKey()) {
            // On devices without the key, the first card and its divider are hidden.
            fromBixby.setVisibility(View.GONE);
            findViewById(R.id.divide_1).setVisibility(View.GONE);
        }
        final LinearLayout fromVolume = (LinearLayout)findViewById(R.id.card_view2);
        fromVolume.setOnClickListener(cardClickListener);
        final LinearLayout general =    (LinearLayout)findViewById(R.id.card_view3);
        general.setClickable(true);
        general.setOnClickListener(cardClickListener);
         final LinearLayout tips =    (LinearLayout)findViewById(R.id.card_view4);
        tips.setClickable(true);
        tips.setOnClickListener(cardClickListener);
        final LinearLayout upgrade =    (LinearLayout)findViewById(R.id.card_view5);
        upgrade.setClickable(true);
        upgrade.setOnClickListener(cardClickListener);
        final LinearLayout promoBxActions =    (LinearLayout)findViewById(R.id.card_view6);
        promoBxActions.setClickable(true);
        promoBxActions.setOnClickListener(cardClickListener);
        final LinearLayout ratePro =    (LinearLayout)findViewById(R.id.card_view7);
        ratePro.setClickable(true);
        ratePro.setOnClickListener(cardClickListener);
    }

    /**
     * Routes each card tap by view id to a sub-screen, the pro dialog, the store page or the
     * rating dialog.
     */
    View.OnClickListener cardClickListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.card_view1:
                    if (prefs.getBoolean("prefRemapBixby", true)) {
                        remapPending = true;
                        Intent setAct = new Intent(appContext, SettingsActions.class);
                        setAct.putExtra(Intent.EXTRA_TITLE, "prefActFromBixby");
                        // Request code 77 clears remapPending when the actions screen returns.
                        startActivityForResult(setAct, 77);
                    } else {
                        Toast.makeText(appContext, getString(R.string.pref_toggle_switch), Toast.LENGTH_SHORT).show();
                        // When remapping is off, the matching switch is shaken instead. It moves 2
                        // dp, for example 6 px at density 3.0, over two cycles in 300 ms.
                        int dX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                        findViewById(R.id.switch1).animate().setStartDelay(0).xBy(-dX).setInterpolator(new CycleInterpolator(2f)).setDuration(300);
                    }
                    break;
                case R.id.card_view2:
                    if (prefs.getBoolean("prefRemapVolume", false)) {
                        Intent setAct = new Intent(appContext, SettingsButtonVolume.class);
                        startActivity(setAct);
                } else {
                    Toast.makeText(appContext, getString(R.string.pref_toggle_switch), Toast.LENGTH_SHORT).show();
                    int dX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                    findViewById(R.id.switch2).animate().setStartDelay(0).xBy(-dX).setInterpolator(new CycleInterpolator(2f)).setDuration(300);
                    }
                    break;
                case R.id.card_view3:
                    Intent setAct = new Intent(appContext, SettingsGeneral.class);
                    startActivity(setAct);
                    break;
                case R.id.card_view4:
                    Intent tipsAct = new Intent(appContext, SettingsTips.class);
                    startActivity(tipsAct);
                    break;
                case R.id.card_view5:
                    // Without pro, the promo dialog opens; with pro, a thank-you toast is shown
                    // instead.
                    if (!prefs.getBoolean("100", false)) {
                        com.talvovex.bxlauncher.activitytest.LauncherUtils.showPromoDialog(SettingsHome.this, appContext, getString(R.string.pref_pro), true);
                    } else {
                        Toast.makeText(appContext, getString(R.string.pref_thanks_coffee), Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.card_view6:
                    try {
                        // Tries the store app scheme first and falls back to the web page when no
                        // activity handles it.
                        appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.bxactions")));

                    } catch (ActivityNotFoundException anfe) {
                        appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.bxactions")));

                    }
                    // Marks the promo as seen, so the next onResume hides this card.
                    prefsEditor.putBoolean(promoKey, true);
                    prefsEditor.apply();
                    break;
                case R.id.card_view7:
                    com.talvovex.bxlauncher.activitytest.LauncherUtils.showRatingDialog(SettingsHome.this, appContext, true);
                    break;
            }
        }
    };

    /**
     * Refreshes the two card summaries. text1 shows the label of the chosen action, or the
     * disabled text; text2 shows a fixed summary or the disabled text.
     */
    public void updateRemapSummaries(){
        /// From Bixby card
        TextView titleFrom =    (TextView)findViewById(R.id.title1);
        ImageView fromIcon =    (ImageView)findViewById(R.id.icon1);
        TextView fromSummary =      (TextView)findViewById(R.id.text1);
        TextView fromVolSummary =      (TextView)findViewById(R.id.text2);
        if (prefs.getBoolean("prefRemapBixby", false)) {
            // When nothing has been chosen yet, the default key "prefActBixbyHint" maps to the
            // pref_bixby_desire_sum label.
            String selected = prefs.getString("prefActFromBixby", "prefActBixbyHint");

            fromSummary.setText(getActionLabel(selected, "prefActFromBixby"));
        } else {
            fromSummary.setText(R.string.pref_remap_disabled);
        }
        /// From Volume card
        TextView titleFromVol =    (TextView)findViewById(R.id.title2);
        ImageView fromVolIcon =    (ImageView)findViewById(R.id.icon2);
        if (prefs.getBoolean("prefRemapVolume", false)) {
            fromVolSummary.setText(R.string.pref_bixby_remap_sum);
        } else {
            fromVolSummary.setText(R.string.pref_remap_disabled);
        }
    }

    /**
     * Maps a stored action key to its label. For app, shortcut and Tasker actions it builds a
     * preference key from prefKey, for example "prefActFromBixby" + "ActionApp_pkg". Unknown
     * keys return an empty string.
     */
    public String getActionLabel(String key, String prefKey){
        String label = "";
        if (key.equals("prefActionDisable")) {
            label = getString(R.string.pref_disabled);
        } else if (key.equals("prefActBixbyHint")) {
            label = getString(R.string.pref_bixby_desire_sum);
        } else if (key.equals("prefActionEnable")) {
            label = getString(R.string.pref_enabled);
        } else if (key.equals("prefActionHome")) {
            label = getString(R.string.pref_buttons_home);
        } else if (key.equals("prefActionBack")) {
            label = getString(R.string.pref_buttons_back);
        } else if (key.equals("prefActionCam")) {
            label = getString(R.string.pref_app_camera);
        } else if (key.equals("prefActionApp")) {
            // The stored package name is turned into an app label; a missing or unknown package
            // gives "".
            label = getAppLabel(prefs.getString(prefKey + "ActionApp_pkg", ""));
        } else if (key.equals("prefActionShortcut")) {// Shortcuts
            label = prefs.getString(prefKey + "ActionShortcut_name", "");
        } else if (key.equals("prefActionDialer")) {
            label = getString(R.string.pref_app_dialer);
        } else if (key.equals("prefActionAssist")) {
            label = getString(R.string.pref_goo_assist);
        } else if (key.equals("prefActionAssistExtra")) {
            label = getString(R.string.pref_goo_assist_extra);
        } else if (key.equals("prefActionAssistLock")) {
            label = getString(R.string.pref_goo_assist_lock);
        } else if (key.equals("prefActionNow")) {
            label = getString(R.string.pref_goo_now);
        } else if (key.equals("prefActionTask")) {
            label = getString(R.string.pref_sys_recent);
        } else if (key.equals("prefActionPower")) {
            label = getString(R.string.pref_sys_power);
        } else if (key.equals("prefActionNotif")) {
            label = getString(R.string.pref_sys_notif);
        } else if (key.equals("prefActionSet")) {
            label = getString(R.string.pref_sys_set);
        } else if (key.equals("prefActionMark")) {
            label = getString(R.string.pref_notif_mark);
        } else if (key.equals("prefActionCancel")) {
            label = getString(R.string.pref_notif_cancel);
        } else if (key.equals("prefActionCancelMark")) {
            label = getString(R.string.pref_notif_cancelmark);
        } else if (key.equals("prefActionOnehandDown")) {
            // The Down variant and plain onehand share one label.
            label = getString(R.string.pref_tool_onehand);
        }else if (key.equals("prefActionOnehand")) {
            label = getString(R.string.pref_tool_onehand);
        } else if (key.equals("prefActionScreenOnOff")) {
            label = getString(R.string.pref_tool_screenoff);
        } else if (key.equals("prefActionSplit")) {
            label = getString(R.string.pref_tool_split);
        } else if (key.equals("prefActionLast")) {
            label = getString(R.string.pref_tool_lastapp);
        } else if (key.equals("prefActionSilent")) {
            label = getString(R.string.pref_tool_silent);
        } else if (key.equals("prefActionRinger")) {
            label = getString(R.string.pref_tool_ringer);
        } else if (key.equals("prefActionFlash")) {
            label = getString(R.string.pref_tool_flash);
        } else if (key.equals("prefActionFullscreen")) {
            label = getString(R.string.pref_tool_full);
        } else if (key.equals("prefActionFullscreenCurrent")) {
            label = getString(R.string.pref_tool_full_current);
        } else if (key.equals("prefActionDrawer")) {
            label = getString(R.string.pref_tool_drawer);
        } else if (key.equals("prefActionRotate")) {
            label = getString(R.string.pref_tool_rotate);
        } else if (key.equals("prefActionHeadsup")) {
            label = getString(R.string.pref_tool_heads);
        } else if (key.equals("prefActionPlay")) {
            label = getString(R.string.pref_tool_music_play);
        } else if (key.equals("prefActionMusicNext")) {
            label = getString(R.string.pref_tool_music_next);
        } else if (key.equals("prefActionMusicPrev")) {
            label = getString(R.string.pref_tool_music_prev);
        } else if (key.equals("prefActionRingerIOS")) {
            label = getString(R.string.pref_tool_ringer_ios);
        } else if (key.equals("prefActionVolumeUp")) {
            label = getString(R.string.pref_tool_volume_up);
        } else if (key.equals("prefActionVolumeDown")) {
            label = getString(R.string.pref_tool_volume_down);
        } else if (key.equals("prefActionFlashStrong")) {
            label = getString(R.string.pref_tool_flash_strong);
        } else if (key.equals("prefActionScreen") || key.equals("prefActionScreenRoot")) {
            label = getString(R.string.pref_screen);
        } else if (key.equals("prefActionTasker")) {// Tasker
            label = prefs.getString(prefKey + "TaskerTask", "");
        }
        return label;
    }

    @SuppressLint("NewApi")
    public void syncBixbySwitch(){
        boolean bixbyEnabled = prefs.getBoolean("prefRemapBixby", true);
        bixbySwitch.setChecked(bixbyEnabled && com.talvovex.bxlauncher.activitytest.LauncherUtils.isGestureServiceRunning(appContext));
        prefsEditor.putBoolean("prefRemapBixby", bixbySwitch.isChecked());
        prefsEditor.apply();
    }

    /**
     * Checks every 200 ms for up to 60 s, about 300 ticks. It brings the activity back as soon as
     * usage stats are available, or when time runs out.
     */
    CountDownTimer accessWatchTimer = new CountDownTimer(60 * 1000, 200) {
        @Override
        public void onTick(long l) {
            if (com.talvovex.bxlauncher.activitytest.LauncherUtils.hasRecentUsageStats(appContext)) {
                restartActivity();
                cancel();
            }
        }

        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    /**
     * Follows the same 60 s and 200 ms pattern, but waits for the action service to be running.
     */
    CountDownTimer volumeWatchTimer = new CountDownTimer(60 * 1000, 200) {
        @Override public void onTick(long l) {
            if(com.talvovex.bxlauncher.activitytest.LauncherUtils.isActionServiceRunning(appContext)){
                restartActivity();
                cancel();
            }
        }

        @Override public void onFinish() {
            restartActivity();
        }
    };

    /**
     * Started by checkedListener after the user is sent to accessibility settings. It keeps
     * remapPending set while polling, returns as soon as the gesture service runs, and clears the
     * flag on timeout.
     */
    CountDownTimer bixbyWatchTimer = new CountDownTimer(60 * 1000, 200) {
        @Override
        public void onTick(long l) {
            remapPending = true;
            if (com.talvovex.bxlauncher.activitytest.LauncherUtils.isGestureServiceRunning(appContext)) {
                restartActivity();
                cancel();
            }
        }

        @Override
        public void onFinish() {
            remapPending = false;
            restartActivity();
        }
    };

    /**
     * Brings the existing instance back to the front rather than stacking a new one. With
     * SINGLE_TOP, an instance already on top gets onNewIntent, which here only logs.
     */
    public void restartActivity() {
        Intent intent = new Intent(appContext, SettingsHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void onPreInit(){  }

    ////BILLING CALLBACK
    private class BillingCallback implements com.talvovex.bxlauncher.billing.BillingManager.BillingCallback {

        @Override
        public void onBillingError() {
        }

        @Override
        public void onBillingReady() {
            // Queries purchases as soon as billing is ready, so pro state updates without waiting
            // for the next onResume.
            billingManager.queryPurchases();
        }

        @Override
        public void onPurchasesLoaded(List<g> purchases) {
            // Passes the results on to the activity, which handles empty lists and switches to the
            // activity's thread.
            SettingsHome.this.onPurchasesLoaded(purchases);
        }

    }

    /**
     * Registered in onCreate for the running action and unregistered in onDestroy.
     */
    class RunningStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i != null) {
                i.getStringExtra("state");
                if (i.getAction().equals("com.talvovex.bxactions.running")) {
                    prefs.getBoolean("prefRemapDirect", false);
                }
            }
        }
    }

    /*
     * Dialog click listener that cancels whichever dialog received the click.
     */
    static class DialogCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }
}
