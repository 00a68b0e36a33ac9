/*
 * The app's link to Tasker, following Tasker's public convention for third-party apps. An instance
 * is the broadcast that runs one named task: new TaskerBridge(task) carries Tasker's task action,
 * the task name and a random "id:" data uri, so two of them never match as the same intent. The
 * static helpers tell whether Tasker is installed and whether it accepts tasks from other apps,
 * and give the intents for Tasker's external access settings and its task picker. The picker
 * returns the chosen task's name as the result's data string.
 */
package com.talvovex.bxlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.Random;

public class TaskerBridge extends Intent {

    // Tasker is published under two package names; both share the same actions and provider
    private static final String taskerPackage = "net.dinglisch.android.tasker";
    private static final String taskerPackageMarket = taskerPackage + "m";

    private static final String actionTask = taskerPackage + ".ACTION_TASK";
    private static final String actionTaskSelect = taskerPackage + ".ACTION_TASK_SELECT";
    private static final String actionOpenPrefs = taskerPackage + ".ACTION_OPEN_PREFS";

    /**
     * Tasker answers a query on this uri with one row; its "ext_access" column is "true" only
     * while Misc / Allow External Access is set in Tasker's preferences.
     */
    private static final String taskerPrefsUri = "content://" + taskerPackage + "/prefs";

    private static final Random random = new Random();

    /**
     * NotInstalled: neither Tasker package is on the device. AccessBlocked: Tasker is installed
     * but does not allow external access. OK: a TaskerBridge broadcast will reach Tasker.
     */
    public enum TaskerStatus {NotInstalled, AccessBlocked, OK}

    public TaskerBridge(String task) {
        super(actionTask);
        setData(Uri.parse("id:" + Long.toString(random.nextLong())));
        putExtra("version_number", "1.1");
        putExtra("task_name", task);
    }

    public static boolean isTaskerInstalled(Context c) {
        PackageManager pm = c.getPackageManager();
        for (String pkg : new String[]{taskerPackageMarket, taskerPackage}) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        return false;
    }

    public static TaskerStatus getStatus(Context c) {
        if (!isTaskerInstalled(c)) return TaskerStatus.NotInstalled;

        // No cursor, or a refused query, counts as blocked access.
        boolean access = false;
        try {
            Cursor cursor = c.getContentResolver().query(Uri.parse(taskerPrefsUri), new String[]{"ext_access"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) access = Boolean.TRUE.toString().equals(cursor.getString(0));
                cursor.close();
            }
        } catch (Exception ignored) {}
        return access ? TaskerStatus.OK : TaskerStatus.AccessBlocked;
    }

    /**
     * Opens Tasker's preferences on the Misc tab (index 3), which holds the external access
     * switch. NEW_TASK lets the gesture service start it as well as an activity.
     */
    public static Intent getAccessSettingsIntent() {
        Intent intent = new Intent(actionOpenPrefs);
        intent.putExtra("tno", 3);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // For startActivityForResult; getDataString() of the result holds the task name
    public static Intent getTaskSelectIntent() {
        return new Intent(actionTaskSelect).setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
}
