/*
 * Runs as a notification listener that acts on broadcasts sent with the action
 * "com.talvovex.bxlauncher" and an "Action" string extra. "clearAll" cancels all notifications;
 * "markLastRead" sends the read intent of the first active notification that has one;
 * "cancelAllMark" sends every read intent and then cancels all notifications. Read intents come
 * from the unread-conversation data of each notification's car extender. The two read commands run
 * only after onListenerConnected sets listenerConnected, and the receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.talvovex.bxlauncher;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationObserverLauncher extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {


    Vibrator vibrator;
    KeyguardManager keyguardManager;
    PowerManager powerManager;
    AudioManager audioManager;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private CommandReceiver commandReceiver;
    NotificationManager notificationManager;
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    /**
     * Set once the system binds the listener; until then the read commands are ignored.
     */
    boolean listenerConnected = false;


    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                // The command name travels in the "Action" extra of the broadcast.
                String action = bundle.getString("Action");

                // clearAll is not gated on listenerConnected, unlike the two read commands.
                if (action.equals("clearAll")) {
                    cancelAllNotifications();
                }
                else if (action.equals("markLastRead") && listenerConnected) {
                    openFirstNotification();
                }
                else if (action.equals("cancelAllMark") && listenerConnected) {
                    // Read intents are sent first because cancelling removes the notifications
                    // from getActiveNotifications.
                    openAllNotifications();
                    cancelAllNotifications();
                }


            }
        }

    }


    @Override
    public void onCreate() {

        super.onCreate();

        commandReceiver = new NotificationObserverLauncher.CommandReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvovex.bxlauncher");
        // Only senders that hold this app's signature permission reach the commands
        registerReceiver(commandReceiver, intentFilter, "com.talvovex.bxlauncher.permission.NOTIFICATION_COMMAND", null);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // Registered here and unregistered in onDestroy, so this service gets preference changes
        // only while it exists.
        prefs.registerOnSharedPreferenceChangeListener(this);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors the registrations made in onCreate.
        unregisterReceiver(commandReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("prefKeyboard")) ;

        };



    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;

    }



    @Override
    public void onNotificationPosted( StatusBarNotification sbn ) {
    }



    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }




    private void openFirstNotification() {
        StatusBarNotification sbn[] = null;

        try {
                // Any exception from getActiveNotifications is caught and leaves sbn null, so
                // nothing is sent.
                sbn = getActiveNotifications();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (sbn != null && sbn.length != 0) {

            // Notifications are tried in the order of the active-notifications array.
            for (StatusBarNotification tmp: sbn) {

                Log.i("key_event", "notif: " + tmp.getPackageName());
                Notification nf = tmp.getNotification();

                if (nf != null) {
                    PendingIntent pendingIntent = getReadPendingIntent(nf);
                    if (pendingIntent != null) {
                        try {
                            // Only the first notification with a pending intent is sent
                            pendingIntent.send();
                            // Stops after the first successful send; a cancelled intent is logged
                            // and the loop moves on to the next notification.
                            return;
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }



    private void openAllNotifications() {
        StatusBarNotification sbn[] = null;

        sbn = getActiveNotifications();


        if (sbn != null && sbn.length != 0) {

            // Unlike openFirstNotification, this keeps going after each send, so every
            // notification with a read intent gets one sent.
            for (StatusBarNotification tmp: sbn) {

                Log.i("key_event", "notif: " + tmp.getPackageName());
                Notification nf = tmp.getNotification();

                if (nf != null) {
                    PendingIntent pendingIntent = getReadPendingIntent(nf);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }



    /**
     * Wraps the notification in a CarExtender and returns the read pending intent of its unread
     * conversation, or null when there is no conversation or it has no read intent.
     */
    public PendingIntent getReadPendingIntent(Notification n) {

        // Pending intent read through the support library's notification wrapper
        NotificationCompat.CarExtender.UnreadConversation unreadConversation = new NotificationCompat.CarExtender(n).getUnreadConversation();

        if(unreadConversation != null) {

                android.app.PendingIntent pendingIntent = unreadConversation.getReadPendingIntent();

                if (pendingIntent != null) return pendingIntent;
        }
        return null;
    }





        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // START_STICKY asks the system to recreate the service after it has been killed.
            return START_STICKY;
        }


    }
