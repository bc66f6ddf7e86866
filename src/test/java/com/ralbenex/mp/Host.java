package com.ralbenex.mp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part of a run under Robolectric: it grants what a user grants, creates and binds
 * the service when the app asks for it, delivers started-service intents and calls the renderer
 * as the GL thread would. The engine's calls are read from the stand-in's journal
 * (NEUTRONRC_LOG).
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	public final ShadowApplication shadowApp = shadowOf(app);
	public ServiceController<NeutronMPService> service;
	public ActivityController<NeutronMPCore> activity;
	public final List<String> progress = new ArrayList<>();
	public final List<String> notifications = new ArrayList<>();
	private final File journal = new File(System.getenv("NEUTRONRC_LOG"));
	private long journalStart;

	private static Host last;

	public Host() {
		// One device at a time: the previous test's service ends, and no stale instance is found.
		if (last != null && NeutronMP.getService() == last.service.get()) {
			last.service.get().onDestroy();
		}
		last = this;
		NeutronMP.setService(null);
		shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A GPU with 8888 configs; Robolectric has no EGL to probe.
		EglConfigChooser.ConfigResult gpu = new EglConfigChooser().new ConfigResult();
		gpu.supports8888 = gpu.supports888 = gpu.supports565 = true;
		GLSurfaceController.sharedInfo = gpu;
		mark();
		// Bound and started the way the system does: created on first use, its own binder handed on.
		service = Robolectric.buildService(NeutronMPService.class);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, NeutronMPService.class),
				service.get().onBind(null));
	}

	/** The launcher intent, as a user starts the app; returns once the engine's UI draws. */
	public NeutronMPCore launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(NeutronMPCore.class, launcher).setup();
		run(2000);
		if (activity.get().coreLayer != null) {
			surface(1080, 1920);
		}
		return activity.get();
	}

	/** A started engine without the activity, as a widget, a button or the system starts it. */
	public NeutronMPService startService() {
		created().startCore(false, false, null);
		run(300);
		return service.get();
	}

	public NeutronMPService created() {
		// Lifecycle calls are made directly: the controller would also run the app's pending tasks.
		if (NeutronMP.getService() != service.get()) {
			service.get().onCreate();
		}
		return service.get();
	}

	/** The GL thread's calls: surface created and sized, then one frame. */
	public void surface(int width, int height) {
		GLSurfaceController layer = activity.get().coreLayer;
		layer.renderer.onSurfaceCreated(GPU, null);
		layer.renderer.onSurfaceChanged(GPU, width, height);
		frame();
		run(200);
	}

	/** A GL context that draws nothing: Robolectric has no GPU. */
	public static final GL10 GPU = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

	public int frame() {
		return activity.get().coreLayer.renderer.onDrawFrame(GPU);
	}

	/** Lets time pass, in steps, as the system runs the app's loopers and delivers its intents. */
	public void run(long millis) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (long t = 0; t <= millis; t += 10) {
			do {
				// One task at a time, so a service is created before the app's next step uses it.
				while (!main.isIdle()) {
					main.runOneTask();
					deliver();
					look();
				}
				deliver();
				NeutronMPService s = NeutronMP.getService();
				if (s != null && s.serviceHandler != null) {
					shadowOf(s.serviceHandler.getLooper()).idle();
				}
			} while (!main.isIdle());
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			// The GL view's own thread runs queued events in real time.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the user sees change: the splash's "N%" text and the notifications shown. */
	private void look() {
		if (activity != null && activity.get().splashProgressText != null) {
			String shown = activity.get().splashProgressText.getText().toString();
			if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(shown)) {
				progress.add(shown);
			}
		}
		Notification n = notification();
		String shown = n == null ? null : describe(n);
		if (shown != null && (notifications.isEmpty() || !notifications.get(notifications.size() - 1).equals(shown))) {
			notifications.add(shown);
		}
	}

	public static String describe(Notification n) {
		return n.getChannelId() + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
	}

	private void deliver() {
		// A service that stopped itself and has no client left is destroyed by the system.
		if (NeutronMP.getService() == service.get() && shadowOf(service.get()).isStoppedBySelf()
				&& shadowApp.getBoundServiceConnections().isEmpty() && !service.get().destroyed) {
			service.get().onDestroy();
		}
		if (!shadowApp.getBoundServiceConnections().isEmpty()) {
			created();
		}
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			// Robolectric lists bind intents as started too; the app starts its service only with an action.
			if (NeutronMPService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
				created();
				service.get().onStartCommand(intent, 0, 1);
			}
		}
	}

	/** The system side of the service's media session, as the session service calls it. */
	public ISessionCallback session() {
		return ReflectionHelpers.getField(service.get().getMediaSessionHandler().session, "mCbStub");
	}

	public Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	/** The engine calls since this host started (or since the last mark), one per line; setting reads left out. */
	public List<String> engineCalls() {
		try {
			byte[] all = Files.readAllBytes(journal.toPath());
			String text = new String(all, (int) journalStart, all.length - (int) journalStart, "UTF-8");
			List<String> calls = new ArrayList<>();
			for (String line : text.split("\n")) {
				if (line.length() != 0 && !line.startsWith("APPSettingGet")) {
					calls.add(line);
				}
			}
			return calls;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public void mark() {
		// A device always holds the sticky battery state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		// Robolectric lists the framework's own assets by their paths (images/..., webkit/...),
		// where a device lists only the folder names; their folders are made as a device has them.
		new File(app.getDir("home", Context.MODE_PRIVATE), "media/images").mkdirs();
		new File(app.getDir("home", Context.MODE_PRIVATE), "media/webkit").mkdirs();
		journalStart = journal.length();
	}

	public boolean called(String call) {
		for (String line : engineCalls()) {
			if (line.equals(call) || line.startsWith(call + " ")) {
				return true;
			}
		}
		return false;
	}
}
