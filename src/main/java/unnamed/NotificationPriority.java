/*
 * Writes a given priority value straight into the notification's priority field.
 */
package unnamed;

import android.app.Notification;

public final class NotificationPriority {
	public static void setPriority(Notification notification, int priority) {
		notification.priority = priority;
	}
}
