package com.ralbenex.mp;

import android.app.Notification;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a device does (launcher intent) with Robolectric as the host, and prints
 * what the user would see. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host host = new Host();
		NeutronMPCore core = host.launch();
		System.out.println("Splash progress: " + String.join(", ", host.progress));
		System.out.println("Notifications shown: " + String.join(", ", host.notifications));
		// The GL layer may not exist yet, so this is null-checked before asking for its view.
		View view = core.coreLayer == null ? null : core.coreLayer.getSurfaceView();
		System.out.println("GL view showing: " + (view != null && view.getParent() != null) + ", splash gone: "
				+ (core.splashView == null));
		// Pausing and then stopping puts the activity in the background. The notification is read
		// only after host.run(300).
		host.activity.pause().stop();
		host.run(300);
		Notification n = host.notification();
		System.out.println("In the background, notification: " + (n == null ? "none" : Host.describe(n)));
		System.out.println("Engine calls:");
		for (String call : host.engineCalls()) {
			System.out.println("  " + call);
		}
	}
}
