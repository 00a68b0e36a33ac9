/*
 * Stand-in for the support library's NotificationCompat: only its Builder, with the obfuscated
 * member names that WindowHelper.showScreenshotNotification calls, each handing on to the
 * platform's Notification.Builder: a(CharSequence) the title, b(CharSequence) the text, a(int) the
 * small icon, a(PendingIntent) the content intent, b(int) the priority, setVibrate the vibration
 * pattern, a(boolean) auto-cancel, and b() builds the notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    @SuppressWarnings("deprecation")
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
