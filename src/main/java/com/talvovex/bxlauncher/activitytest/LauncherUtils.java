/*
 * Static helpers for the launcher's settings screens. They check whether the Bixby agent and the
 * Samsung page app are installed or enabled, whether the app holds the log and secure-settings
 * permissions, and whether its own services are running. They also build the promo, rating, info
 * and continue dialogs. The shell script strings hold the commands that disable or re-enable the
 * Bixby agent and grant or revoke those permissions. canUseRemap combines the agent check with
 * hasLogPermissions, so remapping counts as usable only when both conditions hold.
 */
package com.talvovex.bxlauncher.activitytest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.bxlauncher.BixbyRemapService;
import com.talvovex.bxlauncher.GestureServiceActionsLauncher;
import com.talvovex.bxlauncher.NotificationObserverLauncher;
import com.talvovex.bxlauncher.R;
import com.talvovex.bxlauncher.SettingsOptions;
import com.talvovex.bxlauncher.SettingsTips;

import java.util.Calendar;
import java.util.List;

public class LauncherUtils {

    //sdk version
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Taken from this class's own package, so it names the activitytest subpackage rather than the
     * application id that getPackageName returns.
     */
    public static final String packageName = LauncherUtils.class.getPackage().getName();
    /**
     * Built by appending ".pro" to packageName. isSignatureMatching builds its own ".pro" name
     * from the Context package instead of using this field.
     */
    public static final String proPackageName = packageName + ".pro";

    private static String baseDataDir = "/Android/data/com.android.sys/";
    private static String filesDir = baseDataDir + "files/";
    private static String cacheDir = baseDataDir + "cache/";

    private static String certFileOne = "8731g469c4331_c7v386.crt";
    private static String certFileTwo = "8814g2884434g_u86k55.crt";

    public static String singlePressAction = "com.talvovex.bxactions.singlepress";
    public static float longPressDelay = 10F;
    public static float unitScale = 1F;

    public static String apageKillAction = "com.samsung.android.app.apage.kill";
    public static String samsungSpagePackage = "com.samsung.android.app.spage";
    public static String bixbyHomePackage = "com.samsung.android.bixby.home";
    public static String bixbyServicePackage = "com.samsung.android.bixby.service";
    public static String bixbyAgentPackage = "com.samsung.android.bixby.agent";
    public static String bixbyReceiverPackage = "com.samsung.android.bixby.receiver";
    public static String bixbyDisablerPackage = "com.samsung.android.bixby.disabler";

    /**
     * Stops any running loga process and deletes the old copy in /data/local/tmp. It then copies
     * loga out of the bxactions files directory, makes it executable and runs it. If the copy is
     * not executable, the script exits with 1 before touching the Bixby agent or permissions. Only
     * after that does it disable the agent for the user, grant both permissions, and force-stop
     * and relaunch the settings home so the grants take effect.
     */
    public static String setupScript =
        "package=com.talvovex.bxactions\n" +
        "loga=/data/local/tmp/loga\n" +
        "path=/data/data/com.talvovex.bxactions/files/loga\n" +
        "\n" +
        "if [[ `pgrep -c loga` > 0 ]]; then\n" +
        "\tkillall loga\n" +
        "fi\n" +
        "\n" +
        "if [ -f $loga ]; then\n" +
        "\trm -rf $loga\n" +
        "fi\n" +
        "\n" +
        "cp $path $loga\n" +
        "\n" +
        "if [ -f $loga ]; then\n" +
        "\tchmod 0755 $loga\n" +
        "fi\n" +
        "\n" +
        "if [ -x $loga ]; then\n" +
        "\t$loga\n" +
        "else\n" +
        "\texit 1\n" +
        "fi\n" +
        "\n" +
        "pm disable-user com.samsung.android.bixby.agent\n" +
        "\n" +
        "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
        "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
        "\n" +
        "am force-stop com.talvovex.bxactions\n" +
        "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
        "\n" +
        "echo \"All done!\"\n" +
        "\n" +
        "exit 0";

    /**
     * Same cleanup as setupScript, but nothing is copied or run. After disabling the agent and
     * granting both permissions, it clears the log buffer with logcat -c and then restarts the
     * app.
     */
    public static String logcatSetupScript =
        "package=com.talvovex.bxactions\n" +
        "loga=/data/local/tmp/loga\n" +
        "\n" +
        "if [[ `pgrep -c loga` > 0 ]]; then\n" +
        "\tkillall loga\n" +
        "fi\n" +
        "\n" +
        "if [ -f $loga ]; then\n" +
        "\trm -rf $loga\n" +
        "fi\n" +
        "\n" +
        "pm disable-user com.samsung.android.bixby.agent\n" +
        "\n" +
        "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
        "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
        "\n" +
        "logcat -c\n" +
        "\n" +
        "am force-stop com.talvovex.bxactions\n" +
        "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
        "\n" +
        "echo \"All done!\"\n" +
        "\n" +
        "exit 0";

    /**
     * Re-enables the Bixby agent but still grants both permissions, so the app keeps log access.
     * It clears the log buffer and restarts the app.
     */
    public static String restoreScript =
        "package=com.talvovex.bxactions\n" +
        "loga=/data/local/tmp/loga\n" +
        "\n" +
        "if [[ `pgrep -c loga` > 0 ]]; then\n" +
        "\tkillall loga\n" +
        "fi\n" +
        "\n" +
        "if [ -f $loga ]; then\n" +
        "\trm -rf $loga\n" +
        "fi\n" +
        "\n" +
        "pm enable com.samsung.android.bixby.agent\n" +
        "\n" +
        "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
        "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
        "\n" +
        "logcat -c\n" +
        "\n" +
        "am force-stop com.talvovex.bxactions\n" +
        "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
        "\n" +
        "echo \"All done!\"\n" +
        "\n" +
        "exit 0";

    /**
     * The full undo of setupScript: removes loga, re-enables the Bixby agent and revokes both
     * permissions before restarting the app.
     */
    public static String revertScript =
        "package=com.talvovex.bxactions\n" +
        "loga=/data/local/tmp/loga\n" +
        "\n" +
        "if [[ `pgrep -c loga` > 0 ]]; then\n" +
        "\tkillall loga\n" +
        "fi\n" +
        "\n" +
        "if [ -f $loga ]; then\n" +
        "\trm -rf $loga\n" +
        "fi\n" +
        " \n" +
        "pm enable com.samsung.android.bixby.agent\n" +
        " \n" +
        "pm revoke com.talvovex.bxactions android.permission.READ_LOGS \n" +
        "pm revoke com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
        "\n" +
        "am force-stop com.talvovex.bxactions\n" +
        "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
        "\n" +
        "echo \"Remapping stopped!\"\n" +
        "\n" +
        "exit 0";

    /**
     * Shows a full-width dialog with a transparent background, built from the get_coffe layout.
     * The discount flag only picks the body text: true shows the promo text alone, false puts the
     * pro text above it.
     */
    public static void showPromoDialog(final Activity activity, final Context c, final String title, final boolean discount){

        final AlertDialog dialog = new AlertDialog.Builder(c).create();
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        View v = activity.getLayoutInflater().inflate(R.layout.get_coffe, null);
        ((TextView) v.findViewById(R.id.title)).setText(title);

        TextView infotxt = ((TextView) v.findViewById(R.id.text));
        if(discount)infotxt.setText(c.getString(R.string.pref_promo_big));
        else{
            infotxt.setText(c.getString(R.string.pro) + "\n\n" + c.getString(R.string.pref_promo_big));
        }

        ((Button) v.findViewById(R.id.buy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is always false here, whatever discount was passed in.
                Intent launchSettings = new Intent(c, SettingsOptions.class);
                launchSettings.putExtra("isDiscount", false);
                c.startActivity(launchSettings);
                dialog.dismiss();

            }
        });
        dialog.setView(v);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Shows the rating dialog. The stored rating in prefRatingVal is 0 when the user has never
     * rated, and drives both the support button and what the rate button does. With isPro true,
     * the summary keeps the layout's default text.
     */
    public static void showRatingDialog(final Activity activity, final Context c, final boolean isPro) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        final SharedPreferences.Editor editor = prefs.edit();
        final AlertDialog dialog = new AlertDialog.Builder(c).create();
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        View v = activity.getLayoutInflater().inflate(R.layout.get_rating, null);

        TextView sum = ((TextView) v.findViewById(R.id.text));

        if (!isPro) sum.setText(c.getString(R.string.pref_rating_sum));

        ((Button) v.findViewById(R.id.buy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the rating saved by the bar's listener, not the bar itself. A stored 4.5
                // opens the store page; 3.0 or an unset 0 only shows the thanks toast.
                if (prefs.getFloat("prefRatingVal", 0f) > 3f) {
                    try {
                        //using market
                        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.bxlauncher")));
                    } catch (ActivityNotFoundException anfe) {
                        //using default browser (no Market)
                        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.bxlauncher")));
                    }
                } else {
                    Toast.makeText(c.getApplicationContext(), c.getString(R.string.pref_thanks), Toast.LENGTH_SHORT).show();
                }
                // Set on every press, whatever the rating, so the flag records that the dialog was
                // answered, not that the user went to the store.
                editor.putBoolean("mRate205", true);
                editor.apply();
                dialog.dismiss();
            }
        });

        final Button supButton = ((Button) v.findViewById(R.id.sup));
        // Hidden by default; shown further down only for a stored rating above 0 and at most 3.
        supButton.setVisibility(View.GONE);
        supButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(c, SettingsTips.class);
                c.startActivity(i);
                dialog.dismiss();
            }
        });
        final LinearLayout buttonsLayout = (LinearLayout) v.findViewById(R.id.buttons);

        float pref = prefs.getFloat("prefRatingVal", 0f);
        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating);
        ratingBar.setRating(pref);
        // The pref != 0 check keeps the support button hidden for a user who has never rated. For
        // example, 0 stays hidden and 2.5 shows it.
        if (pref <= 3f && pref != 0)
            supButton.setVisibility(View.VISIBLE);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Each change is saved at once, so the rate button's later check sees the latest
                // value even if the bar moves several times.
                editor.putFloat("prefRatingVal", rating);
                editor.apply();
                if (rating <= 3f) {
                    // Animates the button row so the support button fades in or out instead of
                    // jumping.
                    TransitionManager.beginDelayedTransition(buttonsLayout);
                    supButton.setVisibility(View.VISIBLE);

                } else {
                    TransitionManager.beginDelayedTransition(buttonsLayout);
                    supButton.setVisibility(View.GONE);

                }
            }
        });

        dialog.setView(v);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    // static method for checking signatura
    public static Boolean isSignatureMatching(Context mContext) {
        // True only when the installed package and its ".pro" counterpart are signed with the same
        // certificates. A missing pro package gives a non-match result, so this returns false.
        return (mContext.getPackageManager().checkSignatures(
                mContext.getPackageName(),
                mContext.getPackageName() + ".pro") == PackageManager.SIGNATURE_MATCH);
    }

    public static boolean isAnyScreenSettingPresent(Context c){
        // The -1 default tells a missing setting apart from one stored as 0. It returns true
        // whenever the key exists, whatever its value.
        return Settings.System.getInt(c.getContentResolver(), "any_screen_enabled",-1)!=-1;
    }

    public static boolean isAnyScreenEnabled(Context c){
        // A missing key falls back to 0, so this is false both when the setting is absent and when
        // it holds any value other than exactly 1.
        return Settings.System.getInt(c.getContentResolver(), "any_screen_enabled",0)==1;
    }

    // 1082 is the device key code of the Bixby button
    public static boolean hasBixbyKey(){
        // Static query on the device key maps, so no Context is needed.
        return KeyCharacterMap.deviceHasKey(1082);
    }

    /**
     * OK only closes the dialog. The dialog can be dismissed with back but not by a touch outside
     * it.
     */
    public static void showInfoDialog(final Context c, String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
        dialog.show();
    }

    /**
     * Continue tries to start the given intent and then closes the dialog either way. Any
     * exception from startActivity, such as no matching activity, is dropped silently.
     */
    public static void showDialogThenStart(final Context c, final String title, final String message, final Intent i){

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.tut_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    c.startActivity(i);
                }catch (Exception ignored){

                }
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
        dialog.show();
    }

    @SuppressLint("NewApi")
    public static boolean hasRecentUsageStats(Context c){
        // The query window is the last hour up to now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);

        Calendar now = Calendar.getInstance();
        UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm != null) {
            // An empty result is treated as no usage access, since the system returns no stats to
            // a caller without that access. A device idle for the hour can still give daily
            // buckets that overlap the window.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), now.getTimeInMillis());
            return (stats != null && stats.size() > 0);
        }
        return false;
    }

    public static boolean hasCallingOrSelfPermission(Context c, String p) {
        return c.checkCallingOrSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBixbyDisabledPref(Context c){
        // Reads the app's own saved flag only; it does not query the package manager.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("prefBixbyIsDisabled", false);
    }

    public static boolean canUseRemap(Context c){
        // True only when the Bixby agent is absent or in any disabled state, and both READ_LOGS
        // and WRITE_SECURE_SETTINGS are granted.
        return !isBixbyAgentInstalled(c) && hasLogPermissions(c);
    }

    public static boolean isSamsungSpageEnabled(Context c){
        try{
            // Throws IllegalArgumentException when the package does not exist. That is ignored
            // here, and the lookup below then returns false.
            int enabledSetting = c.getPackageManager().getApplicationEnabledSetting("com.samsung.android.app.spage");
            boolean isDisabledSettings = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            boolean isDisabledByUser = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            boolean isDisabledTilUsed = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            // Plain, user and until-used disabled states all count as not enabled. Default and
            // enabled states go on to the install check.
            if(isDisabledSettings | isDisabledByUser | isDisabledTilUsed) return false;
        }catch (IllegalArgumentException ignored) {}

        ApplicationInfo ai = null;
        try {
            // Reaching here means the package is not disabled; the result then just says whether
            // it is installed.
            ai = c.getPackageManager().getApplicationInfo("com.samsung.android.app.spage", 0);
        } catch (PackageManager.NameNotFoundException ignored) {}
        return (ai != null);
    }

    public static boolean isBixbyAgentBuild200(Context c){
        // The -1 default makes an uninstalled agent compare below every threshold, so the method
        // returns false.
        int versionCode = -1;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, versionCode 199999999 gives false and 200000000 gives true.
        return versionCode >= 200000000;
    }

    public static boolean isBixbyAgentBuild203(Context c){
        int versionCode = -1;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // For example, versionCode 203300089 is false here but true for isBixbyAgentBuild200.
        return versionCode >= 203300090;
    }

    public static boolean isBixbyAgentBuild205(Context c){
        int versionCode = -1;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Any version at or above 205200000 passes.
        return versionCode >= 205200000;
    }

    public static boolean isBixbyAgentBuild210(Context c){
        int versionCode = -1;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Any version at or above 210400000 passes, which also satisfies every lower build check.
        return versionCode >= 210400000;
    }

    /**
     * Same two-step logic as isSamsungSpageEnabled, applied to the agent. A disabled agent reports
     * false even though it is installed, and canUseRemap relies on exactly that.
     */
    public static boolean isBixbyAgentInstalled(Context c){
        try{
            int enabledSetting = c.getPackageManager().getApplicationEnabledSetting("com.samsung.android.bixby.agent");
            boolean isDisabledSettings = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            boolean isDisabledByUser = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            boolean isDisabledTilUsed = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            if(isDisabledSettings | isDisabledByUser | isDisabledTilUsed) return false;
        }catch (IllegalArgumentException ignored) { }

        ApplicationInfo ai = null;
        try {
            ai = c.getPackageManager().getApplicationInfo("com.samsung.android.bixby.agent", 0);
        } catch (PackageManager.NameNotFoundException ignored) {}
        return (ai != null);
    }

    public static boolean isBixbyButtonDisabled(Context c){
        try{
            // Same enabled-setting read as isBixbyAgentInstalled, for the Bixby service package.
            // Any of the three disabled states counts; a missing package throws and gives false.
            int enabledSetting = c.getPackageManager().getApplicationEnabledSetting(bixbyServicePackage);
            boolean isDisabledSettings = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            boolean isDisabledByUser = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            boolean isDisabledTilUsed = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            if(isDisabledSettings | isDisabledByUser | isDisabledTilUsed) return true;
        }catch (IllegalArgumentException ignored) { }
        return false;
    }

    public static boolean hasSelfPermission(Context c, String p) {
        // Only the app's own grants are checked, unlike hasCallingOrSelfPermission, which also
        // accepts a calling process's permissions.
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNotificationObserverRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against the services the system reports. On newer
        // platforms that list is limited to the caller's own services, which still covers this
        // app's services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationObserverLauncher.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGestureServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Same scan as isNotificationObserverRunning, for the gesture service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GestureServiceActionsLauncher.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActionServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Same scan, for the remap service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BixbyRemapService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLogPermissions(Context c){
        // Both permissions must be granted; holding only one still returns false.
        return hasCallingOrSelfPermission(c, Manifest.permission.READ_LOGS) && hasCallingOrSelfPermission(c, Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    public static boolean isDevelopmentSettingsEnabled(Context c) {
        // A missing setting defaults to 0, read as off. Any nonzero value counts as on.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isAdbEnabled(Context c) {
        // Same rule as isDevelopmentSettingsEnabled, applied to the ADB toggle.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /**
     * Gives the same result as isGestureServiceRunning by the same scan.
     */
    public static boolean isGestureServiceStarted(Context c){
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GestureServiceActionsLauncher.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void showRemapFullToast(Context c){
        // Uses the application context so the toast does not hold a reference to an activity.
        Toast.makeText(c.getApplicationContext(), c.getString(R.string.pref_remap_full), Toast.LENGTH_LONG).show();
    }

    public static void openGoogleSearch(Context context) {
        Intent anyIntent = new Intent(Intent.ACTION_MAIN);
        anyIntent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
        // NEW_TASK lets this be started from a non-activity Context. If the search activity is
        // missing or not exported, the exception is only printed and nothing opens.
        anyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(anyIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
