/*
 * Fills a notification with a custom layout that shows the current track title and an "artist -
 * album" line, then styles it from the theme. buildNotification changes and returns the
 * notification it was given. applyStyle loads the theme values before reading its static sizes,
 * and takes its colours from the service's fields.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.NotificationHelper;
import com.ralbenex.rceval.R;

@SuppressLint({"InlinedApi"})
public class NotificationBuilder {

	// The object passed in is changed and returned; the high-priority flag is added only on API 11
	// and later.
	public static Notification buildNotification(NeutronMPService service, Notification notification) {
		
		RemoteViews notificationView = new RemoteViews(service.getPackageName(), R.layout.notification);
		
		notificationView.setTextViewText(R.id.notification__title, service.getTrackLabel());
		notificationView.setTextViewText(R.id.notification__artist_album, service.artist + " - " + service.album);
		
		NotificationHelper.bindIcon(notificationView, service);
		
		if(NeutronMP.isApi11OrLater()){
			notification.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		
		notification.contentView = notificationView;
		
		applyStyle(service, notificationView);
		
		return notification;
	}
	
	public static void applyStyle(NeutronMPService service, RemoteViews notificationView){
	
		// Loading first refreshes the static sizes read on the next two lines.
		ThemeColors.loadThemeColors(service);
		
		notificationView.setFloat(R.id.notification__title, "setTextSize", ThemeColors.titleTextSize);
		notificationView.setFloat(R.id.notification__artist_album, "setTextSize", ThemeColors.textSize);
		
		notificationView.setInt(R.id.notification__frame, "setBackgroundColor", service.defaultColor);
			     
		notificationView.setTextColor(R.id.notification__title, service.accentColor);
		notificationView.setTextColor(R.id.notification__artist_album, service.accentColor);
		     
		notificationView.setInt(R.id.notification__title, "setBackgroundColor", service.primaryColor);
		notificationView.setInt(R.id.notification__artist_album, "setBackgroundColor", service.primaryColor);
	}
}
