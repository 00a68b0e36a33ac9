/*
 * Stand-in for the support library's NotificationCompat, with only the members the code calls,
 * each handing on to the platform's classes: Builder (what WindowHelper.showScreenshotNotification
 * sets, handed to Notification.Builder) and CarExtender (NotificationObserverLauncher reads a
 * notification's unread conversation and its read PendingIntent through Notification.CarExtender).
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    @SuppressWarnings("deprecation")
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Calls the platform's two-argument Notification.Builder, which exists only from API
            // 26. The support library's Builder takes a channel id on every level and drops it on
            // older ones.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    @SuppressWarnings("deprecation")
    public static class CarExtender {

        private final Notification.CarExtender extender;

        public CarExtender(Notification notification) {
            // Reads through the platform's Notification.CarExtender (API 23 and up). The support
            // library's CarExtender parses the notification's extras itself.
            extender = new Notification.CarExtender(notification);
        }

        /** The notification's unread conversation, or null when it has none. */
        public UnreadConversation getUnreadConversation() {
            Notification.CarExtender.UnreadConversation conversation =
                    extender.getUnreadConversation();
            return conversation == null ? null : new UnreadConversation(conversation);
        }

        public static class UnreadConversation {

            private final Notification.CarExtender.UnreadConversation conversation;

            UnreadConversation(Notification.CarExtender.UnreadConversation conversation) {
                this.conversation = conversation;
            }

            public PendingIntent getReadPendingIntent() {
                return conversation.getReadPendingIntent();
            }
        }
    }
}
