/*
 * Hosts a GL surface view for a NeutronMPCore activity, picks an EGL colour format, installs a
 * UIRenderer, and passes lifecycle, touch, back-press and device-orientation events to the engine.
 * The constructor configures the view and ends in initGL, which sizes the colour channels from a
 * process-wide config probe and then calls createRenderer. pause, resume and release queue
 * renderer and sensor work onto the GL thread with queueEvent before calling the view's own
 * onPause or onResume. Sensor readings go through onOrientationChanged, which adds a
 * display-rotation offset and hands the degrees to applyOrientation. applyOrientation asks the
 * core for a new mode only when the landscape/reversed pair changes.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import unnamed.DisplayRotation;
import unnamed.NeutronGLView;
import unnamed.OrientationSensorBase;

public class GLSurfaceController {

	/**
	 * Rotation of the default display in degrees (0, 90, 180 or 270), and whether its width is
	 * strictly less than its height.
	 */
	public class DisplayInfo {
		public int rotation;
		public boolean portrait;
	}

	/**
	 * Forwards readings to the outer controller and catches any Throwable, so an exception in
	 * orientation handling is printed instead of escaping the sensor callback.
	 */
	public class OrientationSensor extends OrientationSensorBase {

		public OrientationSensor(Context ctx, int sensorDelay) {
			super(ctx, sensorDelay);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			try {
				GLSurfaceController.this.onOrientationChanged(orientation);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tri-state cache for the rgb565 system property: -1 means not yet read, 1 means the flag is
	 * set, and 0 means it is not set. It is static, so the property is read once per process.
	 */
	public static int rgb565Mode = -1;
	/**
	 * The EGL config probe result, shared by all controllers. It stays null until a probe in
	 * initGL succeeds, so a failed probe is retried on the next call.
	 */
	public static EglConfigChooser.ConfigResult sharedInfo = null;

	/**
	 * isLandscape and isReversed hold the last orientation pair applied. rotationOffset is 0 or
	 * 270 and is added to every sensor reading.
	 */
	public boolean isLandscape;
	public boolean isReversed;
	public int rotationOffset;
	public NeutronGLView surfaceView;
	public boolean paused;
	/**
	 * A weak reference, so the controller does not keep the activity alive. getCore returns null
	 * once the referent is gone.
	 */
	public WeakReference<NeutronMPCore> coreRef;
	public OrientationSensor sensor;
	public UIRenderer renderer;

	/**
	 * Only one pointer is tracked. touchId becomes -1 after an up or cancel.
	 */
	public boolean touchActive;
	public int touchId;

	/**
	 * Sets up the view and its focus, then initialises GL with client version 1 and the capability
	 * check, in one of two surface styles.
	 */
	@SuppressLint("InlinedApi")
	public GLSurfaceController(NeutronMPCore ctx) {
		isLandscape = false;
		isReversed = false;
		rotationOffset = 0;
		paused = false;
		touchActive = false;
		touchId = 0;

		coreRef = new WeakReference<NeutronMPCore>(ctx);
		isLandscape = false;
		surfaceView = new NeutronGLView(ctx, this);

		if(NeutronMP.isApi11OrLater()) {
			ctx.getWindow().addFlags(0x01000000);
		}
		if(!NeutronMP.isApi9OrLater()) {
			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		}

		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		if(NeutronMP.isApi26OrLater()) {
			surfaceView.setDefaultFocusHighlightEnabled(false);
		}
		surfaceView.requestFocus();

		// Runs before initGL so that createRenderer, at the end of initGL, builds the UIRenderer
		// with isPreserveContext() already true.
		enablePreserveContext();
		// With soft input allowed, the activity background is made transparent. Otherwise
		// keep-screen flags are cleared and the view is drawn opaque black on top of the window.
		if(ctx.isSoftInputAllowed()) {
			ctx.setTransparentBackground();
			initGL(1, true);
		} else {
			ctx.setKeepScreenFlags(false);
			initGL(1, true);
			surfaceView.setBackgroundColor(0xFF000000);
			surfaceView.setZOrderOnTop(true);
		}
	}

	/**
	 * Called only from the end of initGL, after the config chooser has been set on the view.
	 */
	public final void createRenderer() {
		renderer = new UIRenderer(getCore(), isPreserveContext());
		surfaceView.setRenderer(renderer);
		// continuous rendering
		surfaceView.setRenderMode(1);
	}

	/**
	 * Does nothing before the view exists or after release has cleared it.
	 */
	public void enablePreserveContext() {
		if(surfaceView != null) {
			surfaceView.setPreserveEGLContextOnPause(true);
		}
	}

	/**
	 * Returns 270 when the display is landscape at rotation 0 or 180, or portrait at 90 or 270;
	 * otherwise it returns 0, and it always returns 0 below API 11. Example: a 1280x800 display at
	 * rotation 0 has portrait false, so the result is 270.
	 */
	public int getRotationCorrection() {
		int result = 0;
		int apiVer = Build.VERSION.SDK_INT;
		if(apiVer < 11) {
			return 0;
		}
		DisplayInfo info = getDisplayInfo();
		"Display: a[".concat(String.valueOf(info.rotation)).concat("] p[").concat(String.valueOf(info.portrait)).concat("]");
		int rot = info.rotation;
		boolean b = false;
		if(rot == 0) {
			b = (!info.portrait ? true : false);
		} else if(rot == 90) {
			b = info.portrait;
		} else if(rot == 180) {
			b = (!info.portrait ? true : false);
		} else if(rot == 270) {
			b = info.portrait;
		}
		if(b) {
			result = 270;
		}
		"Display: c[".concat(String.valueOf(result)).concat("]");
		return result;
	}

	/**
	 * Maps rotation index 1, 2 and 3 to 90, 180 and 270, and maps 0 and any other value to 0. A
	 * square display counts as not portrait.
	 */
	public DisplayInfo getDisplayInfo() {
		Display dpy = ((WindowManager)getCore().getSystemService("window")).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dpy.getMetrics(dm);
		int orientation = DisplayRotation.getRotation(dpy);
		boolean b = false;
		if(dm.widthPixels < dm.heightPixels) {
			b = true;
		}
		"UISurfaceView:isOrientationPortrait o[".concat(String.valueOf(orientation)).concat("] w[").concat(String.valueOf(dm.widthPixels)).concat("] h[").concat(String.valueOf(dm.heightPixels)).concat("] p[").concat(String.valueOf(b)).concat("]");
		int rot = 0;
		switch(orientation) {
			case 0:
			default: {
				break;
			}

			case 1: {
				rot = 90;
				break;
			}
			case 2: {
				rot = 180;
				break;
			}
			case 3: {
				rot = 270;
				break;
			}
		}
		"UISurfaceView:isOrientationPortrait ROTATION_".concat(String.valueOf(rot));
		DisplayInfo result = new DisplayInfo();
		result.rotation = rot;
		result.portrait = b;
		return result;
	}

	/**
	 * With checkCaps set and 8888 support, the surface becomes TRANSLUCENT with 8/8/8/8 bits.
	 * Otherwise an engine message is posted and a 565/888 choice follows. If the probe throws,
	 * exit is scheduled and no renderer is created. Depth is 16 and stencil is 0 in every case.
	 */
	public final void initGL(int apiVer, boolean checkCaps) {
		boolean preferRGB565 = false;
		int preferredFormat = PixelFormat.OPAQUE;
		"initializing OpenGL v.".concat(String.valueOf(apiVer));
		if(sharedInfo == null) {
			try {
				sharedInfo = new EglConfigChooser().chooseRenderConfig();
			} catch(Throwable e) {
				e.printStackTrace();
				getCore().scheduleExit(false);
				return;
			}
		}
		if(checkCaps) {
			if(sharedInfo.supports8888) {
				preferredFormat = PixelFormat.TRANSLUCENT;
			} else {
				getCore().engine.postDelayedMessage(25, 5, 0L);
				checkCaps = false;
			}
		}
		// Example: supports565 is true, supports8888 is false and rgb565Mode is 0, so preferRGB565
		// becomes true, the format is RGB_565 and the test at 216 is false, giving 5/6/5 with no
		// alpha.
		if(!checkCaps) {
			if(rgb565Mode < 0) {
				rgb565Mode = (NeutronMP.getSystemPropertyFlag("ro.opengles.surface.rgb565", false) ? 1 : 0);
			}
			preferRGB565 = false;
			if(rgb565Mode != 1) {
				if(sharedInfo.supports8888 && !GLSurfaceView.getEGLConfigRGB565Only()) {
					preferRGB565 = false;
				} else {
					preferRGB565 = true;
				}
			} else {
				preferRGB565 = true;
			}
			// Without 565 support the preference is forced off, so the next test can switch to
			// RGB_888. If 888 is also missing, the format stays OPAQUE.
			if(sharedInfo.supports565) {
				preferredFormat = PixelFormat.RGB_565;
			} else {
				preferRGB565 = false;
			}
			// On API 9 and later without a 565 preference, or whenever 565 is unsupported, RGB_888
			// replaces the format if it is supported.
			if((NeutronMP.isApi9OrLater() && !preferRGB565) || !sharedInfo.supports565) {
				if(sharedInfo.supports888) {
					preferredFormat = PixelFormat.RGB_888;
				}
			}
		}
		int prefRed = 0;
		int prefGreen = 0;
		int prefBlue = 0;
		int prefAlpha = 0;
		// The default case covers OPAQUE and RGB_888, which give 8/8/8 bits with no alpha.
		switch(preferredFormat) {
			case PixelFormat.RGB_565: {
				prefRed = 5;
				prefGreen = 6;
				prefBlue = 5;
				break;
			}

			case PixelFormat.TRANSLUCENT: {
				prefRed = 8;
				prefGreen = 8;
				prefBlue = 8;
				prefAlpha = 8;
				break;
			}

			case PixelFormat.RGBA_8888: {
				prefRed = 8;
				prefGreen = 8;
				prefBlue = 8;
				prefAlpha = 8;
				break;
			}

			default: {
				prefRed = 8;
				prefGreen = 8;
				prefBlue = 8;
				break;
			}
		}
		// The holder format is set only on the 8888 path, because the fallback path clears
		// checkCaps.
		if(checkCaps) {
			surfaceView.getHolder().setFormat(preferredFormat);
		}
		// For version 1 the client version is left at the view's default.
		if(apiVer == 1) {
			surfaceView.setEGLConfigChooser(prefRed, prefGreen, prefBlue, prefAlpha, 16, 0);
		} else {
			surfaceView.setEGLContextClientVersion(apiVer);
			surfaceView.setEGLConfigChooser(prefRed, prefGreen, prefBlue, prefAlpha, 16, 0);
		}
		createRenderer();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public NeutronMPCore getCore() {
		return coreRef.get();
	}

	public NeutronGLView getSurfaceView() {
		return surfaceView;
	}

	public boolean isPreserveContext() {
		if(surfaceView != null) {
			return surfaceView.getPreserveEGLContextOnPause();
		}
		return false;
	}

	/**
	 * Reports true while paused; otherwise it returns the renderer's surfacePending flag.
	 */
	public boolean isStopped() {
		if(!paused) {
			return renderer.surfacePending;
		}
		return true;
	}

	/**
	 * pause(false) queues the renderer's suspend before the view pauses. The view's onPause is
	 * called here only if the view is not already paused. The view's core is released and the
	 * renderer released before all three references are dropped.
	 */
	public void release() {
		if((renderer != null) && !paused) {
			pause(false);
		}
		stopSensors();
		try { Thread.sleep(10); } catch(InterruptedException e) {}
		if(surfaceView != null) {
			if(!paused) {
				surfaceView.onPause();
				paused = true;
			}
			surfaceView.releaseCore();
		}
		if(renderer != null) {
			renderer.release();
		}
		if(coreRef != null) {
			coreRef.clear();
		}
		renderer = null;
		coreRef = null;
		surfaceView = null;
	}

	/**
	 * paused is set first, so isStopped reports true at once. The queued sensor stop assumes
	 * surfaceView is still set.
	 */
	public void pause(final boolean preserveContext) {
		paused = true;
		if(sensor != null) {
			surfaceView.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(sensor != null) {
						sensor.stopListening();
					}
				}
			});
		}
		if(surfaceView != null) {
			// With preserveContext the renderer only updates its visibility; otherwise it is
			// suspended. Both are queued ahead of the view's onPause.
			if(preserveContext) {
				surfaceView.queueEvent(new Runnable() {

					@Override
					public void run() {
						if(renderer != null) {
							renderer.updateVisibility(isPreserveContext(), false);
						}
					}
				});
			} else {
				surfaceView.queueEvent(new Runnable() {

					@Override
					public void run() {
						if(renderer != null) {
							renderer.suspend();
						}
					}
				});
			}
			Thread.yield();
			surfaceView.onPause();
		}
	}

	/**
	 * The view resumes before renderer.onIdle is queued. paused is cleared last.
	 */
	public void resume() {
		if(sensor != null) {
			surfaceView.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(sensor != null) {
						sensor.startListening();
					}
				}
			});
		}
		surfaceView.onResume();
		surfaceView.queueEvent(new Runnable() {

			@Override
			public void run() {
				if(renderer != null) {
					renderer.onIdle();
				}
			}
		});
		paused = false;
	}

	/**
	 * Runs on the GL thread once the renderer has processed its pending layout; the action id goes
	 * to the engine as an event.
	 */
	public void performAction(int action) {
		NeutronMP.COREAction(action, 1, 0, 0L);
	}

	/**
	 * The back-press decision runs on the GL thread, where renderer.isUiActive is read.
	 */
	public void postBackPress() {
		surfaceView.queueEvent(new Runnable() {

			@Override
			public void run() {
				GLSurfaceController.this.handleBackPress();
			}
		});
	}

	/**
	 * Exits unless the UI is active and UIOnBackButton returns false. UIOnBackButton is called
	 * only while the UI is active, because of short-circuit evaluation.
	 */
	public final void handleBackPress() {
		boolean ui = (renderer != null && renderer.isUiActive());
		boolean allow = true;
		if(ui && !NeutronMP.UIOnBackButton()) {
			allow = false;
		}
		if(allow) {
			getCore().scheduleExit(false);
		}
	}

	/**
	 * A reading of -1 is ignored. The loop brings a non-negative sum below 360, for example 100 +
	 * 270 = 370 becomes 10.
	 */
	public void onOrientationChanged(int orientation) {
		if(orientation == -1) {
			return;
		}
		if(coreRef == null) {
			return;
		}
		int oriented = orientation;
		for(oriented += rotationOffset; oriented >= 360; oriented -= 360) {
		}
		// The setting defaults to 1 when missing, so the sensor reading is used.
		int ar = Settings.System.getInt(getCore().getContentResolver(), "accelerometer_rotation", 1);
		// auto-rotation disabled: use the core's fixed orientation
		if(ar == 0) {
			oriented = getCore().lockedMode;
		}
		applyOrientation(oriented);
	}

	/**
	 * The y value sent to the engine is flipped against the surface height: surfaceSizeB when
	 * removeStatusBar is true, otherwise surfaceSizeA. For example, a height of 800 and s3 = 100
	 * give 700.
	 */
	public void onTouchEvent(int pointerId, int action, float x, float y, float s3, boolean removeStatusBar) {
		if(getCore().engine == null) {
			return;
		}
		if(renderer == null) {
			return;
		}

		float y1 = s3;
		if(removeStatusBar) {
			y1 = (float)renderer.surfaceSizeB.getValue() - s3;
		} else {
			y1 = (float)renderer.surfaceSizeA.getValue() - s3;
		}

		switch(action) {
			// A second down replaces the tracked pointer.
			case MotionEvent.ACTION_DOWN: {
				touchActive = true;
				touchId = pointerId;
				NeutronMP.INPOnTouchDown(pointerId, x, y, y1);
				break;
			}

			// Up, cancel and move use the stored touchId, not pointerId, and are ignored without
			// an active down. Other actions are ignored.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if(touchActive && (touchId != -1)) {
					NeutronMP.INPOnTouchUp(touchId, x, y, y1);
					touchActive = false;
					touchId = -1;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if(touchActive && (touchId != -1)) {
					NeutronMP.INPOnTouchMove(touchId, x, y, y1);
				}
				break;
			}
		}
	}

	/**
	 * Bands: 241 to 309 is landscape, 146 to 224 is reversed portrait, and 61 to 124 is reversed
	 * landscape. 25 to 335 outside those bands keeps the previous pair, and below 25 or above 335
	 * is normal portrait. Example: 270 gives mode 3 with reversed false.
	 */
	public void applyOrientation(int degrees) {
		boolean r10 = isLandscape;
		boolean r6 = isReversed;
		if(degrees > 240 && degrees < 310) {
			r10 = true;
			r6 = false;
		} else if(degrees > 145 && degrees < 225) {
			r10 = false;
			r6 = true;
		} else if(degrees > 60 && degrees < 125) {
			r10 = true;
			r6 = true;
		} else if(degrees >= 25 && degrees <= 335) {
			//noop
		} else {
			r10 = false;
			r6 = false;
		}
		// Returns before the fields are updated, so state is unchanged once coreRef is null.
		if(coreRef == null) {
			return;
		}
		if(r10 != isLandscape || r6 != isReversed) {
			getCore().scheduleOrientationModeFull((r10 ? 3 : 1), r6);
		}
		isLandscape = r10;
		isReversed = r6;
	}

	/**
	 * The offset is computed after the sensor is created. When there is no sensor, or listening
	 * fails, a landscape configuration is applied once as 270 degrees.
	 */
	public void startSensors() {
		sensor = new OrientationSensor(getCore(), SensorManager.SENSOR_DELAY_NORMAL);
		rotationOffset = getRotationCorrection();
		if(!sensor.hasSensor() || !sensor.startListening()) {
			try {
				if(getCore().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					applyOrientation(270);
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts sensors only when none exist, so repeated calls create one sensor.
	 */
	public void ensureSensors() {
		if(sensor != null) {
			return;
		}
		startSensors();
	}

	public void stopSensors() {
		if(sensor != null) {
			sensor.release();
		}
		sensor = null;
	}
}
