/*
 * The remap service: a second accessibility service that the user enables for remapping. It does
 * everything GestureServiceActionsLauncher does; only its class differs, so isDirectInstance is
 * false here: app and shortcut launches add FLAG_ACTIVITY_TASK_ON_HOME, and it performs the Bixby
 * press only while the gesture service is not running.
 * LauncherUtils.isActionServiceRunning looks for this class among the running services.
 */
package com.talvovex.bxlauncher;

public class BixbyRemapService extends GestureServiceActionsLauncher {
}
