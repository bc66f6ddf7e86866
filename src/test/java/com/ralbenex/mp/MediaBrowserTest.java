package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowUIModeManager;

/** A car or the system UI browses the engine's library and plays from it. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {

	/**
	 * The package a car client connects as: onGetRoot answers it with the full root, while other
	 * packages get the empty one.
	 */
	private static final String CAR = "com.google.android.projection.gearhead";

	private Host host;
	private NeutronMPMediaBrowserService browser;

	@Test
	public void carBrowsesTheLibraryAndPlaysAnItem() throws Exception {
		host = new Host();
		// The service runs first because the browser hands on that service's session token, which
		// is compared below.
		host.startService();
		// A folder in the engine's folder list, as the folder grant adds it.
		NeutronMP.APPUserFolder("/sdcard/Music/Jazz", true, false);
		MediaBrowser car = connect(CAR);
		assertEquals("root", car.getRoot());
		assertTrue(car.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
		assertEquals(host.service.get().getMediaSessionHandler().getSessionToken(), car.getSessionToken());

		List<List<MediaItem>> loads = new ArrayList<>();
		car.subscribe("root", new MediaBrowser.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String parentId, List<MediaItem> children) {
				loads.add(children);
			}
		});
		// The subscription is answered through posted work; running the looper lets the engine be
		// asked and the callback fire.
		host.run(100);
		assertTrue(host.called("APPMlibTreeLeaf root browse"));
		// A child's media id joins the parent id and the folder path with ';', as in
		// "root;/sdcard/Music/Jazz".
		MediaItem jazz = find(loads.get(0), "root;/sdcard/Music/Jazz");
		assertEquals("Jazz", jazz.getDescription().getTitle().toString());
		assertTrue(jazz.isBrowsable());

		// The engine's library changed: the car's list is loaded again.
		NeutronMP.APPUserFolder("/sdcard/Music/Rock", true, false);
		// DB_UPDATED makes the subscribers' lists load again, so a second entry lands in loads.
		NeutronMP.onMiscEvent("DB_UPDATED", "");
		host.run(100);
		assertEquals(2, loads.size());
		find(loads.get(1), "root;/sdcard/Music/Rock");

		// The car plays the item through the media session, as the system hands it on.
		host.session().onPlayFromMediaId(CAR, 0, 10123, jazz.getMediaId(), null);
		host.run(100);
		assertTrue(host.called("APPMlibTreeLeaf root;/sdcard/Music/Jazz play"));
		car.disconnect();
		browser.onDestroy();
	}

	@Test
	public void aCarStartsThePlayerThatIsNotRunning() throws Exception {
		host = new Host();
		browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
		long asked = System.currentTimeMillis();
		assertEquals("root", browser.onGetRoot(CAR, 10123, null).getRootId());
		// The main thread, which the player's start needs, is not held.
		assertTrue(System.currentTimeMillis() - asked < 1000);
		// The player is started by an alarm a second later, as the system fires it.
		shadowOf(host.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		host.run(100);
		assertEquals(host.service.get().getMediaSessionHandler().getSessionToken(), browser.getSessionToken());
		browser.onDestroy();
	}

	@Test
	public void unknownCallerGetsTheEmptyRootOnly() {
		host = new Host();
		host.startService();
		MediaBrowser other = connect("com.example.other");
		// Asked directly, since MediaBrowser.getRoot throws on a client that is not connected.
		assertEquals("root_empty", browser.onGetRoot("com.example.other", 10123, null).getRootId());
		// Not attached: no session handed on, the service not told, the engine not asked.
		assertFalse(other.isConnected());
		// Only an attached caller makes this browser the instance getInstance returns.
		assertNotSame(browser, NeutronMPMediaBrowserService.getInstance());
		assertFalse(host.called("APPMlibTreeLeaf"));
		browser.onDestroy();
	}

	@Test
	public void aTelevisionIsToldApartFromACar() {
		host = new Host();
		ShadowUIModeManager mode = shadowOf(host.app.getSystemService(UiModeManager.class));
		mode.setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
		assertFalse(NeutronMP.isTelevisionIfSupported(host.app));
		mode.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(NeutronMP.isTelevisionIfSupported(host.app));
	}

	/** A client app of the given package connects to the browser service as the system binds it. */
	private MediaBrowser connect(String pkg) {
		// A fresh service per connection; the field keeps it for the test's onGetRoot and
		// onDestroy calls.
		browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
		ComponentName name = new ComponentName(host.app, NeutronMPMediaBrowserService.class);
		host.shadowApp.setComponentNameAndServiceForBindService(name,
				browser.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
		// The calling uid and its package are what the service checks the caller by. The wrapper
		// gives the client that package name, which MediaBrowser sends with its connect.
		ShadowBinder.setCallingUid(10123);
		shadowOf(host.app.getPackageManager()).setPackagesForUid(10123, pkg);
		Context client = new ContextWrapper(host.app) {
			@Override
			public String getPackageName() {
				return pkg;
			}
		};
		MediaBrowser b = new MediaBrowser(client, name, new MediaBrowser.ConnectionCallback(), null);
		b.connect();
		// Binding and the connect reply are posted; running the looper completes the connection
		// before returning.
		host.run(100);
		return b;
	}

	/**
	 * Fails the test with the whole list instead of returning null, so a missing id shows what was
	 * loaded.
	 */
	private static MediaItem find(List<MediaItem> items, String id) {
		for (MediaItem item : items) {
			if (item.getMediaId().equals(id)) {
				return item;
			}
		}
		throw new AssertionError(id + " not in " + items);
	}
}
