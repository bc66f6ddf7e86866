package com.ralbenex.mp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The device's state reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

	private final Host host = new Host();
	private final AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

	@After
	public void settingsBack() {
		for (String key : new String[] { "AudioFocus", "ProximityCtrl", "SfxDirectUSB" }) {
			NeutronMP.APPSettingSet(key, "0", false);
		}
	}

	@Test
	public void headsetUnplugEndsTheWiredRoute() {
		host.launch();
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		host.run(300);
		assertTrue(host.called("COREAction 20 1 3"));
		host.mark();
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		host.run(300);
		assertTrue(host.called("COREAction 20 1 3 -1"));
	}

	@Test
	public void callInterruptsAndResumes() {
		// A phone: the app starts knowing it has telephony.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		host.app.onCreate();
		host.launch();
		audio.setMode(AudioManager.MODE_IN_CALL);
		host.run(1100);
		assertTrue(host.called("COREAction 20 1 8"));
		host.mark();
		audio.setMode(AudioManager.MODE_NORMAL);
		host.run(1100);
		assertTrue(host.called("COREAction 20 1 8 -1"));
	}

	@Test
	public void focusLossReachesTheEngine() {
		host.launch();
		setting("AudioFocus", "1");
		// Focus is taken once the player's screen leaves.
		host.activity.pause().stop();
		host.run(300);
		assertTrue(host.called("COREAction 21 2 1 0"));
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		host.run(300);
		assertTrue(host.called("COREAction 21 2 0 0"));
	}

	@Test
	public void networkLossAndHotspotReachTheEngine() {
		host.launch();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		host.run(300);
		assertTrue(host.called("COREAction 35 1 0 0"));
		host.app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		host.run(300);
		assertTrue(host.called("COREAction 35 1 1 0"));
	}

	@Test
	public void proximityNearReachesTheEngine() {
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		host.launch();
		setting("ProximityCtrl", "1");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		host.run(300);
		assertTrue(host.called("COREAction 24 1 1 0"));
	}

	@Test
	public void usbDacOpensOnlyWithPermission() {
		UsbDevice dac = audioDevice();
		UsbManager usb = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
		host.launch();
		setting("SfxDirectUSB", "1");
		shadowOf(usb).addOrUpdateUsbDevice(dac, false);
		host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dac));
		host.run(300);
		assertTrue(host.called("COREUsbDevice DAC 305419896 1"));

		// The engine asks for it and the user refuses.
		NeutronMP.onMiscEvent("HW_OPEN_USB_DEVICE", "305419896");
		answer(dac, false);
		assertTrue(host.called("COREAction 36 1 -1 305419896"));

		// Asked again, the user allows it.
		NeutronMP.onMiscEvent("HW_OPEN_USB_DEVICE", "305419896");
		shadowOf(usb).addOrUpdateUsbDevice(dac, true);
		answer(dac, true);
		assertTrue(host.called("COREAction 36 1 0 305419896"));
	}

	private void setting(String key, String value) {
		NeutronMP.APPSettingSet(key, value, false);
		NeutronMP.onSettingChanged(key);
		host.run(100);
	}

	/** The system's answer to the USB permission dialog. */
	private void answer(UsbDevice device, boolean granted) {
		host.run(100);
		host.app.sendBroadcast(new Intent("com.ralbenex.mp.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		host.run(100);
	}

	/** A USB DAC, vendor 0x1234 product 0x5678, with an audio streaming interface. */
	private static UsbDevice audioDevice() {
		UsbInterface streaming = new UsbInterface(1, 0, "audio", UsbConstants.USB_CLASS_AUDIO, 2, 0);
		streaming.setEndpoints(new Parcelable[0]);
		UsbConfiguration config = new UsbConfiguration(1, "audio", 0, 0);
		config.setInterfaces(new Parcelable[] { streaming });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "DAC", "1.0",
				new UsbConfiguration[] { config }, "1", true, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}
}
