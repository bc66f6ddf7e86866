package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ralbenex.rceval.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AssetInstaller;
import unnamed.ServiceConfig;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appComesUpWithItsSplash() {
		new Host();
		NeutronMPCore core = Robolectric.buildActivity(NeutronMPCore.class).setup().get();
		assertEquals("Neutron Player", ServiceConfig.serviceName);
		assertNotNull(core.findViewById(R.id.layout_splash__progress));
		assertEquals("0%", ((TextView) core.findViewById(R.id.layout_splash__progress_text)).getText().toString());
	}

	@Test
	public void launcherStartsEngineServiceAndUi() {
		Host host = new Host();
		NeutronMPCore core = host.launch();
		assertTrue(host.progress.indexOf("90%") > 0 && host.progress.get(host.progress.size() - 1).equals("100%"));
		assertEquals("com.ralbenex.rc.ntf_idle \"Neutron Player\" \"Idle\"", host.notifications.get(0));
		assertTrue(host.called("APPStart object 11098"));
		List<String> calls = host.engineCalls();
		assertTrue(calls.indexOf("UIOnDisplaySize 1080 1920 1080 1920") > calls.indexOf("UIOnVisible 1 0 0"));
		assertTrue(calls.contains("UIOnVisible 0 0 1"));
		assertNull(core.splashView);
		assertNotNull(core.coreLayer.getSurfaceView().getParent());
		host.mark();
		assertEquals(0, host.frame());
		assertEquals("APPRunOneFrame", host.engineCalls().get(0));
		File fonts = new File(host.app.getDir("home", Context.MODE_PRIVATE), "media/font");
		assertTrue(new File(fonts, "DroidSansFallback.ttf").length() > 300000);
		assertTrue(new File(fonts, "DejaVuSansMono-BoldOblique.ttf").isFile());
	}

	@Test
	public void backKeyClosesUiAndCloseActionStopsService() {
		Host host = new Host();
		NeutronMPCore core = host.launch();
		core.onBackPressed();
		host.run(300);
		assertTrue(host.called("UIOnBackButton"));
		assertTrue(core.isFinishing());
		host.activity.pause().stop().destroy();
		host.run(100);
		assertNotNull(host.notification());
		host.app.startService(new Intent(host.app, NeutronMPService.class).setAction("com.ralbenex.mp.ACTION_CLOSE"));
		host.run(1000);
		assertTrue(host.called("COREAction 0 1 0 0"));
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		assertNull(host.notification());
	}

	@Test
	public void aFontThatFailedToJoinIsJoinedAgain() throws Exception {
		Host host = new Host();
		AssetInstaller installer = new AssetInstaller(host.app);
		File fonts = Files.createTempDirectory("font").toFile();
		// The font has six parts; a seventh is missing, so joining fails after six.
		assertFalse(installer.extractSplitAsset("DroidSansFallback.ttf.", 7, fonts.getPath(), "DroidSansFallback.ttf"));
		assertFalse(new File(fonts, "DroidSansFallback.ttf").exists());
		assertFalse(installer.extractSplitAsset("DroidSansFallback.ttf.", 7, fonts.getPath(), "DroidSansFallback.ttf"));
	}

	@Test
	public void aFrameThatFailsOnTheGlThreadEndsTheUi() throws Exception {
		Host host = new Host();
		NeutronMPCore core = host.launch();
		GL10 failing = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			throw new OutOfMemoryError();
		});
		List<Throwable> crashed = new ArrayList<>();
		// The GL thread has no looper; the surface changes and the next frame fails.
		Thread gl = new Thread(() -> {
			core.coreLayer.renderer.onSurfaceChanged(Host.GPU, 1920, 1080);
			core.coreLayer.renderer.onDrawFrame(failing);
		});
		gl.setUncaughtExceptionHandler((thread, e) -> crashed.add(e));
		gl.start();
		gl.join();
		host.run(100);
		assertEquals(new ArrayList<>(), crashed);
		assertEquals("Neutron UI: low memory? Try closing uneeded apps!", ShadowToast.getTextOfLatestToast());
		assertTrue(core.isFinishing());
	}

	@Test
	public void unmountedStorageEndsInAssetsError() {
		Host host = new Host();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.fail_assets), shadowOf(dialog).getMessage().toString());
		assertFalse(host.called("APPStart"));
	}
}
