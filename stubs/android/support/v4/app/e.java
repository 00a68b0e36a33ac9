/*
 * Stand-in for the support library's NotificationCompat, under the obfuscated name the code uses
 * (android.support.v4.app.e). Only its car extender is here: new e.c(notification) reads the
 * notification's car extras through the platform's Notification.CarExtender; c.a() gives the
 * unread conversation (e.c.a) or null, and that conversation's a() gives its read PendingIntent.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;

public class e {

    @SuppressWarnings("deprecation")
    public static class c {

        private final Notification.CarExtender extender;

        public c(Notification notification) {
            extender = new Notification.CarExtender(notification);
        }

        public a a() {
            Notification.CarExtender.UnreadConversation conversation =
                    extender.getUnreadConversation();
            return conversation == null ? null : new a(conversation);
        }

        public static class a {

            private final Notification.CarExtender.UnreadConversation conversation;

            a(Notification.CarExtender.UnreadConversation conversation) {
                this.conversation = conversation;
            }

            public PendingIntent a() {
                return conversation.getReadPendingIntent();
            }
        }
    }
}
