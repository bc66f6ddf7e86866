/*
 * Hosts a GL surface for a player whose work runs in a bound NeutronMPService. It shows a splash
 * with a percentage bar until that surface is up, and routes most UI work through a message
 * handler whose codes are sorted out in dispatchMessage. Startup goes through onCreate (finish any
 * earlier core activity, queue the launch intent), onStart (splash) and onResume
 * (HDL_CHECK_SERVICE after 150 ms) to onServiceReady. That call starts the service in the
 * foreground and binds it, or, once a layer or bound service exists, posts HDL_START_CORE so
 * startCore builds or resumes the surface and flushes queued intents. Pausing, stopping and
 * destroying go back through stopCore, unbindCoreService and releaseCoreView, while keys, touches
 * and soft-keyboard edits become input codes sent to the service.
 */
package com.ralbenex.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbenex.rceval.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ServiceConfig;
import unnamed.StoragePaths;

/**
 * Registers itself as the service's core in onServiceConnected and is unregistered in
 * unbindCoreService or by a newer instance's onCreate. Most public fields are read and written
 * from runnables queued on handler.
 */
public class NeutronMPCore extends Activity
{
	// сообщения хэндлера
	protected final static int HDL_HIDE_SPLASH = 0;
	protected final static int HDL_FINISH_APPLICATION = 1;
	protected final static int HDL_EXIT = 2;
	protected final static int HDL_SERVICE_CONNECTED = 3;
	/**
	 * Codes with no case of their own in dispatchMessage (HDL_EXIT, HDL_SET_PROGRESS,
	 * HDL_SOFT_INPUT, HDL_SYSTEM_UI_VISIBILITY, HDL_SET_KEEP_SCREEN_ON, HDL_SET_ROTATION,
	 * HDL_SET_ORIENTATION_MODE, HDL_SCHEDULE_ORIENTATION_CHECK) carry a Runnable in msg.obj and
	 * are run by its default branch.
	 */
	protected final static int HDL_SET_PROGRESS = 4;
	protected final static int HDL_SOFT_INPUT = 5;
	protected final static int HDL_FOREGROUND = 6;
	protected final static int HDL_SYSTEM_UI_VISIBILITY = 7;
	protected final static int HDL_ERROR = 8;
	protected final static int HDL_RETRY_INIT = 9;
	protected final static int HDL_FINISH_ACTIVITY = 10;
	protected final static int HDL_SET_KEEP_SCREEN_ON = 11;
	protected final static int HDL_EXEC_RUNNABLE = 12;
	protected final static int HDL_SET_ROTATION = 15;
	protected final static int HDL_SET_ORIENTATION_MODE = 16;
	protected final static int HDL_START_CORE = 17;
	protected final static int HDL_RESTART_CORE = 18;
	protected final static int HDL_MOVE_TASK_TO_BACK = 19;
	protected final static int HDL_CHECK_SERVICE = 20;
	/**
	 * This is the highest code; onDestroy removes codes 0 to 21 with a loop bound of 22, so a new
	 * code above 21 also needs that bound raised or its messages survive destruction.
	 */
	protected final static int HDL_SCHEDULE_ORIENTATION_CHECK = 21;
	
	// коды запросов разрешений и результатов активити
	private final static int REQ_STORAGE_PERMISSION = 1;
	private final static int REQ_WRITE_SETTINGS_PERMISSION = 2;
	private final static int REQ_AUDIO_PERMISSION = 4;
	/**
	 * Activity-result codes are matched only in onActivityResult and permission codes only in
	 * onRequestPermissionsResult, so a value such as 2 or 4 can sit in both sets without clashing.
	 */
	private final static int REQ_PICK_TREE_URI = 2;
	private final static int REQ_MANAGE_WRITE_SETTINGS = 4;
	private final static int REQ_OPEN_APP_SETTINGS = 7;

	// коды ввода, передаваемые сервису
	private final static int INPUT_CHAR = 14;
	/**
	 * INPUT_CHAR carries a character value (27 for Escape, 8 for Delete, 10 for Enter in
	 * handleKeyDown), INPUT_BACKSPACE is always sent with -1, and INPUT_KEY carries the raw
	 * Android key code.
	 */
	private final static int INPUT_BACKSPACE = 15;
	private final static int INPUT_KEY = 39;
	
	/**
	 * Delay in milliseconds for HDL_CHECK_SERVICE, HDL_START_CORE and HDL_RESTART_CORE; each
	 * scheduler removes its pending message first, so a burst of calls collapses into one run 150
	 * ms after the last.
	 */
	private final static int DECELERATION_INTERVAL = 150;
	
	/**
	 * Static, so they outlive this activity instance: once set, requestStoragePermission stops
	 * asking and returns true, and requestAudioPermission(true) returns at once.
	 */
	public static boolean storagePermissionAsked = false;
	public static boolean audioPermissionAsked = false;
		
	// объекты приложения
	public GLSurfaceController coreLayer;
	public RelativeLayout rootLayout;
	public View splashView;
	public ProgressBar splashProgressBar;
	public TextView splashProgressText;
	/**
	 * Highest percentage shown so far; setProgress2 only moves the bar forward.
	 */
	public int progressValue = 0;
	
	// сервис приложения
	public NeutronMPService boundService = null;
	/**
	 * Set as soon as bindService accepts the request, while boundService stays null until
	 * onServiceConnected runs.
	 */
	public boolean serviceBound = false;
	public boolean stopServiceOnPause = false;
	/**
	 * Intents that arrive before the service is bound, or ACTION_SEARCH intents while paused, wait
	 * here until startCore flushes them in arrival order.
	 */
	public List<Intent> pendingIntents = new ArrayList<Intent>();
	public boolean splashShown = false;
	public CoreServiceConnection serviceConnection = null;
	public CoreEngine engine = null;

	// хэндлер
	public CoreMessageHandler handler = null;

	// параметры окна
	public int pendingUnicode = 0;
	public boolean softInputShown = false;
	/**
	 * Mode last applied by setOrientationMode or setOrientationModeFull; reapplyOrientation reuses
	 * it when only the reversal changes.
	 */
	public int lastRequestedMode = 0;
	/**
	 * Reversal used by setOrientationMode, which has no reversal argument of its own.
	 */
	public boolean requestedReverse = false;
	/**
	 * Last ActivityInfo orientation passed on; every setter compares against it and skips
	 * setRequestedOrientation when nothing changes.
	 */
	public int appliedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * Nonzero while a forced mode is pinned; plain requests for any other mode are then ignored,
	 * and a forced request for mode 0 clears it.
	 */
	public int lockedMode = 0;
	/**
	 * Last mode asked for, recorded even when the lock blocks it, so applyRotationSetting(0) can
	 * restore it after unlocking.
	 */
	public int currentMode = 0;
	/**
	 * Set by computeRotationMode to 270 for landscape devices and 0 otherwise.
	 */
	public int rotationDegrees = 0;
	/**
	 * True at start and after releaseCoreView; while set, initCoreView waits 150 ms before
	 * building the GL surface.
	 */
	public boolean firstLaunch = true;
	public boolean resumed = false;
	public boolean hasWindowFocus = false;
	public LinearLayout inputContainer = null;
	public EditText inputEditText = null;
	public int inputType = 0;
	/**
	 * Status and navigation bar colour and alpha; applySystemUi refreshes them from the
	 * "WindowBGColor" setting and startCore applies them.
	 */
	public int windowBgColor = 0xFE000000;
	public float windowBgAlpha = 0.0f;
	/**
	 * Set when a runtime permission dialog is launched and cleared when any result comes back;
	 * scheduleOrientationCheck holds its actions back while it is set.
	 */
	public boolean permissionRequestPending = false;
	
	// ** CUSTOM HANDLER ** //

	public static class CoreMessageHandler extends MediaHelpers.WeakHandler<NeutronMPCore>
	{
		/**
		 * Each message this handler receives is passed to the dispatchMessage of the activity
		 * given here.
		 */
		public CoreMessageHandler(NeutronMPCore core) {
			super(core);
		}

		@Override
		public void dispatchMessage(NeutronMPCore core, Message msg) {
			core.dispatchMessage(msg);
		}
	}

	// ** ENGINE ** //

	// Engine events go through the bound service's delayed-event path (type 1).
	public static class CoreEngine
	{
		public final NeutronMPService service;

		public CoreEngine(NeutronMPService service) {
			this.service = service;
		}

		public void postDelayedMessage(int eventId, int param, long value) {
			service.postEventDelayed(eventId, param, value);
		}
	}

	// ** CUSTOM SERVICE CONNECTION ** //

	public class CoreServiceConnection implements ServiceConnection
	{
		/**
		 * Casts the binder to the service's own binder type, makes this activity the service's
		 * core and builds the engine, then hands the rest to the UI thread through
		 * HDL_SERVICE_CONNECTED. A null service, a missing handler or a message that cannot be
		 * queued finishes the activity instead.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder bndr)
		{
			boundService = ((NeutronMPService.ServiceBinder) bndr).getService();

			if (boundService == null) {
				finish();
				return;
			}

			boundService.setCore(NeutronMPCore.this);
			engine = new CoreEngine(boundService);

			// продолжаем работу в UI потоке
			if (handler != null) {
				if (!handler.sendEmptyMessage(NeutronMPCore.HDL_SERVICE_CONNECTED)) {
					finish();
				}
			}
			else {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if (boundService != null) {
				// Clears the service's core only while it still points here, because a newer
				// instance may already have taken that slot in its onCreate.
				if (boundService.getCore() == NeutronMPCore.this) {
					boundService.setCore(null);
				}
			}
			
			boundService = null;
			engine = null;

			finish();
		}
	}

	// ** SPLASH functions ** //

	public void setProgress2(final int progress)
	{
		// Callable from any thread: the update runs from the handler. Values are capped at 100 and
		// ignored unless above the current one, so a setProgress2(1) after 90 shows nothing and
		// setProgress2(150) shows 100%.
		handler.obtainMessage(HDL_SET_PROGRESS, new Runnable() {
			public void run() {
				int progress2 = progress;

				if (progress2 > 100) {
					progress2 = 100;
				}

				if (progress2 > progressValue) {
					if (splashProgressBar != null) {
						splashProgressBar.setProgress(progress2);
					}

					if (splashProgressText != null) {
						splashProgressText.setText(progress2 + "%");
					}
					
					progressValue = progress2;
				}
			}
		}
		).sendToTarget();
	}

	// ** ACTIVITY functions ** //

	public final void releaseCoreView()
	{
		// Detaches the surface before releasing the GL controller, drops the hidden input field,
		// and leaves a blank layout so the window never holds a released view; firstLaunch is
		// reset so the next initCoreView pauses again.
		if (rootLayout != null) {
			if (coreLayer != null) {
				if (coreLayer.getSurfaceView() != null) {
					rootLayout.removeView(coreLayer.getSurfaceView());
				}
			}

			rootLayout.removeAllViews();
			rootLayout = null;
		}

		if (coreLayer != null) {
			coreLayer.release();
			coreLayer = null;
		}
		
		// The hidden input field goes with the content it was added to.
		removeInputView();

		setContentView(R.layout.blank);
		firstLaunch = true;
	}	

	/**
	 * Runs once per start, guarded by splashShown, which onDestroy clears. The splash is built
	 * only while the service is missing or not ready; otherwise the window just follows the
	 * full-screen setting.
	 */
	public final void initSplash()
	{
		if (splashShown) {
			return;
		}
		
		splashShown = true;

		requestNoTitle();

		NeutronMPService service = getServiceOrDefault();

		boolean serviceReady = service != null && service.isReady();

		// While the service is not ready the splash is always full screen; a ready service with
		// its FullScreen setting off gives setFullScreen(false).
		setFullScreen(!serviceReady || isFullScreen());

		if (!serviceReady) {
			if (isStatusBarTinted(true)) {
				applyWindowColors(0xFF000000, 0.0f);
			}

			// Mode 0 resolves to SCREEN_ORIENTATION_UNSPECIFIED unless the service forces a
			// display mode, and being forced it also clears lockedMode.
			applyOrientation(0);

			splashView = View.inflate(this, R.layout.main, null);

			if (splashView != null) {
				splashProgressBar = (ProgressBar) splashView.findViewById(R.id.layout_splash__progress);

				if (splashProgressBar != null) {
					splashProgressBar.setMax(100);
				}

				splashProgressText = (TextView) splashView.findViewById(R.id.layout_splash__progress_text);

				if (splashProgressText != null) {
					splashProgressText.setText("0%");
				}
				
				progressValue = 0;
				
				setContentView(splashView);
			}
		}
	}

	public final void requestNoTitle()
	{
		// requestWindowFeature throws once content has been set, as on later starts after
		// releaseCoreView, so the failure is swallowed.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Throwable exception) {
			// игнорируем
		}
	}

	/**
	 * Called from onStart; the splash guard keeps repeated starts from rebuilding it.
	 */
	public final void initOnStart()
	{
		initSplash();
	}

	public void stopServiceCore()
	{
		if (boundService != null) {
			boundService.tryStopCore();
		}
	}

	/**
	 * Clearing resumed before stopCore makes later keep-screen-on requests a no-op and queues
	 * ACTION_SEARCH intents until the next resume.
	 */
	public final void pauseCore()
	{
		resumed = false;

		stopCore();
	}

	// ** MESSAGE HANDLER ** //

	public final void dispatchMessage(Message msg)
	{
		switch (msg.what) {
			case HDL_FINISH_APPLICATION:
			case HDL_FINISH_ACTIVITY:
				finish();
			break;

			// Starts the service with ACTION_FOREGROUND, then binds; bindCoreService does nothing
			// when already bound.
			case HDL_FOREGROUND:
				moveToForeground();
				bindCoreService();
			break;

			case HDL_ERROR:
				String errorMessage = (String) msg.obj;

				if (errorMessage == null) {
					errorMessage = new String("Quasar failed to start "
						+ "its service. Please report this problem to the "
						+ "technical support.");
				}

				showErrorDialog(ServiceConfig.serviceName, errorMessage);
			break;

			// Drops splash references only once the GL layer exists; initCoreView has already
			// replaced the splash as content.
			case HDL_HIDE_SPLASH:
				if (coreLayer != null && splashView != null) {
					splashView = null;

					splashProgressBar = null;
					splashProgressText = null;
					progressValue = 0;
				}
			break;

			// A retry makes sense only while the splash is up; otherwise the activity finishes.
			case HDL_RETRY_INIT:
				if (splashShown) {
					retryInit();
				}
				else {
					finish();
				}
			break;

			case HDL_MOVE_TASK_TO_BACK:
				moveTaskToBack(true);
			break;

			case HDL_CHECK_SERVICE:
				onServiceReady();
			break;

			case HDL_SERVICE_CONNECTED:
				if (boundService != null) {
					boundService.handleServiceCommand(false, false, null);
				}
				else {
					finish();
				}
			break;

			case HDL_START_CORE:
				startCore();
			break;

			// Tears the surface down and builds it again 150 ms later; scheduleSystemUiRefresh
			// uses this after wallpaper or full-screen changes.
			case HDL_RESTART_CORE:
				releaseCoreView();
				scheduleRestart();
			break;

			case HDL_EXEC_RUNNABLE:
			default:
				if (msg.obj != null) {
					if (msg.obj instanceof Runnable) {
						((Runnable) msg.obj).run();
						return;
					}
				}

				String.format("Activity: unprocessed message id: ", msg.what);
			break;
		}
	}

	// ** REDEFINED functions ** //

	@Override
	public void onBackPressed()
	{
		// With a GL layer the press goes to the layer; otherwise the activity exits without
		// setting stopServiceOnPause.
		if (coreLayer != null) {
			coreLayer.postBackPress();
		}
		else {
			scheduleExit(false);
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
	}

	/**
	 * Keeps a single core activity: a previous instance registered with the process-wide service
	 * is unregistered and finished before this one goes on. The handler is created first because
	 * everything after it posts through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handler = new CoreMessageHandler(this);

		NeutronMPService service = NeutronMP.getService();

		if (service != null)
		{
			Activity prevActivity = service.getCore();

			if (prevActivity != null) {
				service.setCore(null);
				prevActivity.finish();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		handleLaunchIntent(getIntent());
	}

	/**
	 * A new launch intent goes through the same queue-or-process path as the one given to
	 * onCreate.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		handleLaunchIntent(intent);
	}

	/**
	 * Unbinding comes first so the service stops or schedules a stop while this activity is still
	 * its core, then the view is released, and last the queued handler messages are dropped so no
	 * pending runnable touches released views.
	 */
	@Override
	public void onDestroy()
	{
		splashShown = false;

		unbindCoreService();

		releaseCoreView();

		// Walks every code from HDL_HIDE_SPLASH (0) to HDL_SCHEDULE_ORIENTATION_CHECK (21).
		if (handler != null) {
			// очищаем все сообщения хэндлера
			for (int i = 0; i < 22; i++) {
				handler.hasMessages(i);
				handler.removeMessages(i);
			}
		}

		handler = null;

		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		initOnStart();
	}

	/**
	 * Does nothing once bound. BIND_AUTO_CREATE lets the bind create the service; a refused bind
	 * finishes the activity, since nothing could deliver a service later.
	 */
	@SuppressLint("InlinedApi")
	public void bindCoreService()
	{
		if (serviceBound) {
			return;
		}

		serviceConnection = new CoreServiceConnection();
		
		final Intent service = new Intent(getApplicationContext(), NeutronMPService.class);

		if (bindService(service, serviceConnection, BIND_AUTO_CREATE)) {
			serviceBound = true;
		}
		else {
			finish();
		}
	}

	/**
	 * While still the service's core, a not-yet-ready service gets a stop scheduled and the core
	 * is cleared. Then the service core is either tried for a stop (default) or given
	 * scheduleStop(4) when scheduleExit(true) set stopServiceOnPause. Unbind errors are only
	 * logged, and every service field is cleared so a later bind starts fresh.
	 */
	public void unbindCoreService()
	{
		if (boundService != null && boundService.getCore() == this) {
			if (!boundService.isReady()) {
				requestServiceExit();
			}

			boundService.setCore(null);
		}

		if (!stopServiceOnPause) {
			stopServiceCore();
		}
		else {
			requestServiceExit();
		}

		if (serviceBound) {
			try {
				unbindService(serviceConnection);
			}
			catch (Throwable exception) {
				exception.printStackTrace();
			}

			serviceBound = false;
		}

		boundService = null;
		engine = null;
		serviceConnection = null;
	}

	public final void removeInputView()
	{
		// Expects the container to be still attached where createInputView added it; both fields
		// are cleared so the next createInputView builds fresh views.
		if (inputContainer == null) {
			return;
		}

		((ViewGroup) inputContainer.getParent()).removeView(inputContainer);
		inputContainer.removeView(inputEditText);

		inputEditText = null;
		inputContainer = null;
	}

	/**
	 * False below API 23, true on API 26 and later; on API 23 to 25 only when alpha is at most
	 * 0.9, so alpha 0.95 on API 24 clears the system bar backgrounds.
	 */
	public final boolean isFullScreenAllowed(float bgAlpha)
	{
		if (!NeutronMP.isApi23OrLater()) {
			return false;
		}

		return NeutronMP.isApi26OrLater() || !(bgAlpha > 0.9f);
	}

	/**
	 * On API 23 and later dialog mode always tints; otherwise tinting holds only while
	 * isSoftInputAllowed() is false.
	 */
	public final boolean isStatusBarTinted(boolean dialogMode)
	{
		if (!NeutronMP.isApi23OrLater()) {
			return false;
		}

		if (dialogMode) {
			return true;
		}
		else {
			return !isSoftInputAllowed();
		}
	}

	/**
	 * Returns true whether it reuses the layer or creates one. System UI is applied to the new
	 * surface before it becomes the content view, with bars shown only when not full screen.
	 */
	public final boolean initCoreView()
	{
		if (coreLayer != null) {
			return true;
		}

		if (firstLaunch) {
			// пауза перед созданием GL-поверхности
			try {
				Thread.sleep(150L);
			}
			catch (InterruptedException exception) {
				// игнорируем
			}
		}

		coreLayer = new GLSurfaceController(this);

		refreshSystemUi(!isFullScreen(), false);

		setContentView(coreLayer.getSurfaceView());

		return true;
	}

	/**
	 * Jumps the splash to 90% and schedules a core start 150 ms later.
	 */
	public final boolean retryInit()
	{
		setProgress2(90);

		scheduleRestart();

		return true;
	}

	/**
	 * When focus returns to a resumed, full-screen activity with a layer, immersive flags are
	 * applied again; the service is told about focus in every case.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		hasWindowFocus = hasFocus;

		if (hasFocus) {
			if (resumed) {
				if (coreLayer != null) {
					if (isFullScreen()) {
						scheduleUiVisibility(false, true);
					}
				}
			}
		}

		NeutronMPService service = boundService;

		if (service != null) {
			service.setWindowFocused(hasFocus);
		}

		super.onWindowFocusChanged(hasFocus);
	}    	

	/**
	 * Exceptions from key handling are logged and the key is reported as unhandled instead of
	 * crashing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try {
			return handleKeyDown(keyCode, event);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
			
			return false;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		try {
			return handleKeyUp(keyCode, event);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
	
			return false;
		}
	}

	/**
	 * ACTION_MULTIPLE with key code 0 carries a whole string in getCharacters(). It goes to the
	 * hidden edit field when one exists, otherwise it is sent to the service one character at a
	 * time.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		 if (event.getKeyCode() == 0 && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			 if (inputEditText != null) {
		        if (inputEditText.dispatchKeyEvent(event)) {
		        	return true;
		        }
			 }
			 else {
				 if (forwardKeyToService(event, true)) {
					 return true;
				 }
			 }
		 }
		
		 return super.dispatchKeyEvent(event);
	}

	/**
	 * Passes the action, pressure and first-pointer coordinates with a fixed leading 0 and
	 * trailing false; without a layer the event is left to the system.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (coreLayer == null) {
			return false;
		}

		coreLayer.onTouchEvent(0, event.getAction(), event.getPressure(), event.getX(), event.getY(), false);

		return true;
	}

	/**
	 * With no service known, full screen is assumed.
	 */
	public final boolean isFullScreen()
	{
		NeutronMPService service = getServiceOrDefault();

		if (service != null) {
			return service.getSettings().isFullScreen();
		}

		return true;
	}

	@TargetApi(27)
	public final void setShowOverLock(boolean overLockScreen)
	{
		setShowWhenLocked(overLockScreen);
		setTurnScreenOn(overLockScreen);
	}

	/**
	 * Controls showing over the lock screen and turning the screen on: API 27 and later use the
	 * activity methods, older releases the matching window flags.
	 */
	public final void setKeepScreenFlags(boolean isOverLock)
	{
		if (NeutronMP.isApi27OrLater()) {
			setShowOverLock(isOverLock);
		}
		else {
			Window gWindow = getWindow();

			if (gWindow != null) {
				if (isOverLock) {
					gWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
				else {
					gWindow.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
		}
	}

	/**
	 * Retries a ringtone change that waited for write-settings access, then clears it so it runs
	 * only once.
	 */
	public final void releaseWriteSettingsRequest()
	{
		if (boundService != null) {
			if (boundService.ringtoneRequest != null) {
				boundService.setRingtone(boundService.ringtoneRequest, false);
				boundService.ringtoneRequest = null;
			}
		}
	}

	/**
	 * Code 2 is the document-tree picker, code 4 the write-settings screen; codes 3, 5 and 6 go to
	 * the service or result helper, and results for 7 (app settings) are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		new StringBuilder().append("UICore: onActivityResult(res_id = ").append(resultCode).append(")");

		switch (requestCode) {
			case REQ_PICK_TREE_URI:
				forwardActivityResult(resultCode, data);
			break;

			case 3:
				if (boundService != null) {
					boundService.handleSettingsResult();
				}
			break;

			case REQ_MANAGE_WRITE_SETTINGS:
				if (NeutronMP.isApi23OrLater()) {
					checkWriteSettingsResult();
				}
			break;

			case 5:
				handleExternalResult();
			break;

			case 6:
				// getServiceOrDefault may return null here; this case expects a service to be
				// present.
				// Without one the result is dropped.
				if (getServiceOrDefault() != null)
					getServiceOrDefault().handleActivityResult(resultCode, data);
			break;

			default:
			break;
		}
	}

	public void handleExternalResult()
	{
		MediaHelpers.ResultHandler.onResult(this, true);
	}

	/**
	 * permissionRequestPending is cleared after any result, which releases actions
	 * scheduleOrientationCheck was holding back.
	 */
	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results)
	{		
		switch (requestCode) {
			case REQ_STORAGE_PERMISSION:
				boolean permissionDenied = true;
	
				if (results.length > 0) {
					if (results[0] == PackageManager.PERMISSION_GRANTED) {
						permissionDenied = false;
					}
				}

				if (!permissionDenied) {
					try {
						boolean wildcard = false;
						
						// Before API 30 a grant counts only if the external storage root is
						// writable; when it is not the app exits, and any error from the check is
						// logged and ignored. The service is told about the result whether or not
						// it was granted.
						if (!NeutronMP.isApi30OrLater()) {
							wildcard = !StoragePaths.isWritableDirectory(Environment.getExternalStorageDirectory());
						}
						
						if (wildcard) {
							NeutronMP.exitApp(this);
							return;
						}
					}
					catch (Throwable exception) {
						exception.printStackTrace();
					}
				}

				if (boundService != null) {
					boundService.onStoragePermissionResult();
				}
			break;

			case REQ_WRITE_SETTINGS_PERMISSION:
				if (results.length > 0) {
					if (results[0] == PackageManager.PERMISSION_GRANTED) {
						releaseWriteSettingsRequest();
					}
				}
			break;

			case REQ_AUDIO_PERMISSION:
				// A denied or empty result shows a toast; when no rationale is to be shown the app
				// settings page is opened too.
				if (results.length <= 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
						openAppSettings();
					}

					NeutronMP.showToast(this, getString(R.string.msg_record_permission_fail));
				}
			break;
			
			default:
			break;
		}

		permissionRequestPending = false;
	}
	
	/**
	 * Returns the service's wallpaper setting, or false with no service.
	 */
	public boolean isSoftInputAllowed()
	{
		NeutronMPService service = getServiceOrDefault();

		if (service != null) {
			return service.getSettings().isWallpaper();
		}

		return false;
	}

	public int getCurrentInputType()
	{
		return inputType;
	}

	/**
	 * In multi-window mode a paused activity stays visible, so the core is paused on stop instead;
	 * the resumed check skips a second stopCore when onPause already ran it.
	 */
	@Override
	public void onStop() {
		if (isCoreResumed() && isInMultiWindow()) {
			pauseCore();
		}

		super.onStop();
	}
	
	@Override
	public void onPause() {
		if (!isInMultiWindow()) {
			pauseCore();
		}

		super.onPause();
	}

	/**
	 * Below API 24 multi-window is never reported.
	 */
	public boolean isInMultiWindow()
	{
		if (NeutronMP.isApi24OrLater()) {
			return checkMultiWindow();
		}

		return false;
	}
	
	@TargetApi(24)
	public final boolean checkMultiWindow()
	{
		try {
			return this.isInMultiWindowMode();
		}
		catch (Throwable exception) {
			exception.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Needs a bound service and a non-null action: handleLaunchIntent drops intents without an
	 * action, and both callers run only with the service present. Actions matching none of the
	 * three patterns are ignored.
	 */
	public final void processIntent(Intent intent)
	{
		String action = intent.getAction();

		new StringBuilder().append("processing Intent[").append(action)
			.append("]");

		if (action.equals("android.intent.action.VIEW")) {
			boundService.handlePlayFileIntent(intent);
		}
		else if (action.equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
			boundService.handleSearchPlay(intent, null, null);
		}
		else if (action.startsWith("com.ralbenex.mp.ACTION_")) {
			boundService.handleAction(intent, action);
		}
	}

	/**
	 * Processes queued intents in arrival order, then clears the list.
	 */
	public final void flushPendingIntents()
	{
		for (Intent intent : pendingIntents) {
			processIntent(intent);
		}

		pendingIntents.clear();
	}

	/**
	 * ACTION_SEARCH waits while the core is paused; every other action may run at once.
	 */
	public final boolean shouldHandleIntent(Intent intent)
	{
		String action = intent.getAction();

		return (isCoreResumed() || !action.equals("com.ralbenex.mp.ACTION_SEARCH"));
	}

	public void cancelActivityCheck()
	{
		handler.removeMessages(HDL_CHECK_SERVICE);
	}

	/**
	 * Removing before sending keeps at most one check pending, due 150 ms after the latest call.
	 */
	public void scheduleActivityCheck()
	{
		cancelActivityCheck();
		handler.sendEmptyMessageDelayed(HDL_CHECK_SERVICE, DECELERATION_INTERVAL);
	}

	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Finishes when NeutronMP.isInCall is true. With neither a layer nor a bound service it shows
	 * 1%, asks for storage, and binds once storage permission is settled. If a dialog was
	 * launched, the next resume checks again, and since storagePermissionAsked is now set
	 * requestStoragePermission returns true and binding goes ahead. Otherwise the core is started
	 * or resumed 150 ms later.
	 */
	public void onServiceReady()
	{
		if (!isNotKiosk()) {
			finish();
			return;
		}

		boolean scheduleStart = true;

		if (coreLayer != null) {
			scheduleStart = false;
		}
		else {
			if (boundService != null) {
				scheduleStart = false;
			}
		}

		if (scheduleStart) {
			setProgress2(1);

			if (requestStoragePermission()) {
				if (handler != null) {
					handler.removeMessages(HDL_FOREGROUND);
					handler.sendEmptyMessage(HDL_FOREGROUND);
				}
				else {
					moveToForeground();
					bindCoreService();
				}
			}
		}
		else {
			scheduleRestart();
		}
	}

	/**
	 * Without a handler nothing could deliver the start, so the activity finishes. Full-screen
	 * flags are refreshed now, and any pending start is replaced by one 150 ms away.
	 */
	public final void scheduleRestart()
	{
		if (handler == null) {
			finish();
			return;
		}
		
		refreshFullScreen();

		cancelDelayedInit();

		handler.sendEmptyMessageDelayed(HDL_START_CORE, DECELERATION_INTERVAL);
	}

	/**
	 * Called from stopCore so a paused activity does not start its core from a message queued
	 * earlier.
	 */
	public final void cancelDelayedInit() {
		if (handler == null) {
			return;
		}
		
		handler.removeMessages(HDL_START_CORE);
	}

	/**
	 * Does nothing unless the keyboard was shown. With the hidden edit field, the keyboard is
	 * hidden from its window, the field is removed and focus goes back to the surface.
	 * softInputShown is cleared even when the input manager or surface is missing.
	 */
	public final void hideSoftInput()
	{
		if (!softInputShown) {
			return;
		}

		inputType = 0;

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (inputMethodManager != null)
		{
			if (coreLayer != null) {
				if (coreLayer.getSurfaceView() != null)
				{
					if (inputContainer != null && inputEditText != null) {
						inputMethodManager.hideSoftInputFromWindow(inputContainer.getWindowToken(), 0);
						removeInputView();
						coreLayer.getSurfaceView().requestFocus();
					}
					else {
						inputMethodManager.hideSoftInputFromWindow(coreLayer.getSurfaceView().getWindowToken(), 0);
					}

					if (isFullScreen()) {
						refreshSystemUi(false, true);
					}
				}
			}
		}

		softInputShown = false;
	}

	/**
	 * Creates the hidden edit field if needed and forces the keyboard for it, so typed text
	 * arrives through its TextWatcher; without the field the surface itself takes the keyboard.
	 * softInputShown is set only when a surface exists.
	 */
	public final void showSoftInput(int sipType)
	{
		this.inputType = sipType;

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (inputMethodManager != null) {
			if (coreLayer != null) {
				if (coreLayer.getSurfaceView() != null) {
					createInputView(sipType);

					if (inputContainer != null && inputEditText != null) {
						inputMethodManager.restartInput(inputContainer);
						inputMethodManager.toggleSoftInputFromWindow(inputContainer.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						inputEditText.requestFocus();
					}
					else {
						inputMethodManager.restartInput(coreLayer.getSurfaceView());
						inputMethodManager.toggleSoftInputFromWindow(coreLayer.getSurfaceView().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					}

					softInputShown = true;
				}
			}
		}
	}

	public final boolean isNotKiosk() {
		return !NeutronMP.isInCall(this);
	}

	/**
	 * Applies lock-screen flags and schedules the service check; if anything throws, including
	 * super.onResume, the activity finishes and the app is restarted.
	 */
	@Override
	public void onResume()
	{
		try {
			resumed = true;

			setKeepScreenFlags(isKeepScreenOnEnabled());

			scheduleActivityCheck();

			super.onResume();
		}
		catch (Throwable exception) {
			 exception.printStackTrace();

			 finish();
			 
			 NeutronMP.restartApp(this);
		}
	}
	
	/**
	 * Reads the service's LockScreen setting, false with no service.
	 */
	public final boolean isKeepScreenOnEnabled()
	{
		NeutronMPService service = getServiceOrDefault();

		if (service != null) {
			return service.getSettings().isLockScreen();
		}

		return false;
	}

	/**
	 * For single keys, a zero unicode clears any stored accent and returns false so the caller
	 * falls back. A combining accent is kept in pendingUnicode and consumed. The next key is
	 * merged with it through getDeadChar; when the pair has no combined form getDeadChar gives 0,
	 * and the key is consumed with nothing sent. For multi-character events each character is
	 * sent.
	 */
	public final boolean forwardKeyToService(KeyEvent keyEvent, boolean isMultiChar)
	{
		if (boundService == null) {
			return false;
		}

		String chars;

		if (!isMultiChar) {
			int keyRet = keyEvent.getUnicodeChar();

			if (keyRet == 0) {
				pendingUnicode = 0;
			}
			else if ((keyRet & KeyCharacterMap.COMBINING_ACCENT) != 0) {
				pendingUnicode = keyRet & KeyCharacterMap.COMBINING_ACCENT_MASK;
				return true;
			}
			else {
				if (pendingUnicode != 0) {
					keyRet = KeyCharacterMap.getDeadChar(pendingUnicode, keyRet);
					pendingUnicode = 0;
				}
					
				if (keyRet != 0) {
					boundService.sendKeyInput(INPUT_CHAR, keyRet, keyEvent.getKeyCode());
				}
				
				return true;
			}
		}
		else {
			chars = keyEvent.getCharacters();

			if (chars != null) {
				for (int i = 0; i < chars.length(); i++) {
					boundService.sendInput(INPUT_CHAR, chars.charAt(i));
				}
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Without a service keys are reported unhandled. Navigation keys go as raw codes, volume keys
	 * as volume steps, and Escape, Delete and Enter as characters 27, 8 and 10 unless the hidden
	 * edit field takes them first. Delete still reports the default handling result after sending
	 * its character.
	 */
	public final boolean handleKeyDown(int keyCode, KeyEvent keyEvent)
	{
		if (boundService == null) {
			return false;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				boundService.sendInput(INPUT_KEY, keyCode);
				return  true;

			case KeyEvent.KEYCODE_VOLUME_UP:
				boundService.postAdjustVolume(true);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				boundService.postAdjustVolume(false);
				return true;

			case KeyEvent.KEYCODE_ESCAPE:
				boundService.sendKeyInput(INPUT_CHAR, 27, keyCode);
				return true;
				
			case KeyEvent.KEYCODE_DEL:
				if (inputEditText != null && inputEditText.dispatchKeyEvent(keyEvent)) {
					return true;
				}

				boundService.sendKeyInput(INPUT_CHAR, 8, keyCode);
				return super.onKeyDown(keyCode, keyEvent);

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (inputEditText != null && inputEditText.dispatchKeyEvent(keyEvent)) {
					return true;
				}

				boundService.sendKeyInput(INPUT_CHAR, 10, keyCode);
				return true;

			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
				boundService.handleKeyEvent(0, keyCode, keyEvent.isLongPress());
				return true;

			default:
				if (inputEditText != null) {
					if (inputEditText.dispatchKeyEvent(keyEvent)) {
						return true;
					}
				}
				else {
					forwardKeyToService(keyEvent, false);
				}
			break;
		}

		return super.onKeyDown(keyCode, keyEvent);
	}
	
	/**
	 * Media skip and step keys report a release with 1 where key down sent 0; the long-press flag
	 * is only sent on key down.
	 */
	public final boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
		if (boundService == null) {
			return false;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
				boundService.handleKeyEvent(1, keyCode, false);
				break;
			
			default:
				if (inputEditText != null && inputEditText.dispatchKeyEvent(keyEvent)) {
					return true;
				}
				
				return super.onKeyUp(keyCode, keyEvent);
		}
		
		return true;
	}
	
	/**
	 * Reads the service's AutoRotate setting, true with no service.
	 */
	public final boolean isSensorRotationAllowed()
	{
		NeutronMPService service = getServiceOrDefault();
		
		if (service != null) {
			return service.getSettings().isAutoRotate();
		}
		
		return true;
	}

	/**
	 * Reads the service's RotateDockLandscape setting, false with no service.
	 */
	public final boolean isLandscapeDevice()
	{
		NeutronMPService service = getServiceOrDefault();

		if (service != null) {
			return service.getSettings().isRotateDockLandscape();
		}

		return false;
	}	

	/**
	 * Modes 1 and 2 give portrait, 3 and 4 landscape, and anything else unspecified; reversed
	 * variants apply only from API 9. Example: (3, true) gives REVERSE_LANDSCAPE and (0, true)
	 * gives UNSPECIFIED.
	 */
	@SuppressLint("InlinedApi")
	public static int resolveOrientation(int mode, boolean reversed)
	{
		int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		
		switch (mode) {
			case 1:
			case 2:
				result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

				if (NeutronMP.isApi9OrLater() && reversed) {
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
			break;

			case 3:
			case 4:
				result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

				if (NeutronMP.isApi9OrLater() && reversed) {
					result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			break;

			default:
			break;
		}

		return result;
	}

	/**
	 * Keeps the last mode and changes only its reversal; below API 9 the reversal goes to
	 * NeutronMP.UIOnOrientationReverse instead of the activity.
	 */
	public final void reapplyOrientation(boolean reversed)
	{
		int orientation = resolveOrientation(lastRequestedMode, reversed);

		if (orientation != appliedOrientation) {
			appliedOrientation = orientation;
			requestedReverse = reversed;

			if (!NeutronMP.isApi9OrLater()) {
				NeutronMP.UIOnOrientationReverse(reversed);
			}
			else {
				setRequestedOrientation(orientation);
			}
		}
	}

	/**
	 * Example: with lockedMode 3, setOrientationMode(1, false) only records currentMode = 1, while
	 * setOrientationMode(1, true) pins mode 1 and applies portrait. lastRequestedMode moves only
	 * when the orientation actually changes.
	 */
	public final void setOrientationMode(int mode, boolean force)
	{
		currentMode = mode;
		
		if (!force && lockedMode != 0 && mode != lockedMode) {
			return;
		}

		lockedMode = force ? mode : lockedMode;
			
		boolean reversed = requestedReverse;		
		int orientation = resolveOrientation(mode, reversed);

		if (orientation != appliedOrientation) {
			appliedOrientation = orientation;
			lastRequestedMode = mode;

			new StringBuilder().append("setOrientationMode: req[").append(mode)
				.append("] frc[").append(force).append("] res[").append(orientation).append("]");

			setRequestedOrientation(orientation);
		}
	}

	/**
	 * Like setOrientationMode, but a request blocked by the lock still applies its reversal to the
	 * last mode through reapplyOrientation.
	 */
	public final void setOrientationModeFull(int mode, boolean reversed, boolean force)
	{
		currentMode = mode;
		
		if (!force && lockedMode != 0 && mode != lockedMode) {
			reapplyOrientation(reversed);
			return;
		}

		lockedMode = force ? mode : lockedMode;
		
		int orientation = resolveOrientation(mode, reversed);

		if (orientation != appliedOrientation) {
			appliedOrientation = orientation;
			lastRequestedMode = mode;
			requestedReverse = reversed;

			new StringBuilder().append("setOrientationModeFull: req[").append(mode)
				.append("] rev[").append(reversed).append("] frc[").append(force)
				.append("] res[").append(orientation).append("]");

			setRequestedOrientation(orientation);
		}
	}

	/**
	 * Runs on the handler. A nonzero rotation is forced, where the service's forced display mode
	 * may replace it; zero unlocks and reapplies the last requested mode unforced.
	 */
	public void applyRotationSetting(final int rotation)
	{
		handler.obtainMessage(HDL_SET_ROTATION, new Runnable() {
			public void run() {
				lockedMode = rotation;

				if (lockedMode != 0) {
					applyOrientation(lockedMode);
				}
				else {
					setOrientationModeNoForce(currentMode);
				}
			}
		}).sendToTarget();
	}

	/**
	 * Queued so callers off the UI thread can request a mode; the request is not forced.
	 */
	public void scheduleOrientationModeFull(final int mode, final boolean reverse)
	{
		handler.obtainMessage(HDL_SET_ORIENTATION_MODE, new Runnable() {
			public void run() {
				setOrientationModeFull(mode, reverse, false);
			}
		}).sendToTarget();
	}

	public final void setOrientationModeNoForce(int mode) {
		setOrientationMode(mode, false);
	}

	/**
	 * A forced display mode other than -1 replaces the argument, and since the call is forced
	 * lockedMode ends up as the applied mode.
	 */
	public final void applyOrientation(int orientation)
	{
		if (boundService != null) {
			int rotate = boundService.getSettings().getForcedDisplayMode();
			
			if (rotate != -1) {
				orientation = rotate;
			}
		}
		
		setOrientationMode(orientation, true);
	}

	@TargetApi(23)
	public boolean isAutoRotateEnabled() {
		return false;
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	

	/**
	 * Starts the layer's sensors and applies mode 0, which unlocks and leaves orientation
	 * unspecified.
	 */
	public final void rotateLandscape()
	{
		if (coreLayer != null) {
			coreLayer.ensureSensors();
		}

		applyOrientation(0);
	}

	/**
	 * Stops the layer's sensors and applies the fixed default from computeRotationMode.
	 */
	public final void switchToCoreView()
	{
		if (coreLayer != null) {
			coreLayer.stopSensors();
		}

		applyDefaultOrientation();
	}
	
	/**
	 * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are set as opposites, and system bars are
	 * shown exactly when not full screen.
	 */
	@SuppressLint("NewApi")
	public final void setFullScreen(boolean fullscreen) {
		Window window = getWindow();

		if (fullscreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		refreshSystemUi(!fullscreen, false);

		if (rootLayout != null) {
			rootLayout.requestLayout();
		}
	}

	/**
	 * Uses one colour for both bars; when isFullScreenAllowed refuses the alpha, the
	 * bar-background flag is cleared and colours are left alone.
	 */
	@TargetApi(21)
	public final void applyWindowColors(int bgColor, float windowAlpha)
	{
		Window window = this.getWindow();

		if (!isFullScreenAllowed(windowAlpha)) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		else {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(bgColor);
			window.setNavigationBarColor(bgColor);
		}
	}

	@SuppressLint("InlinedApi")
	@TargetApi(19)
	public final void applySystemUi(boolean showSystemBars, boolean settingsApplied)
	{
		int visibility = 0;

		boolean dialogMode = (boundService != null) && (boundService.isDialogMode() && boundService.isReady());

		if (!showSystemBars) {
			// Hidden bars use sticky immersive mode, with the layout extended under both bars.
			visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		// In a ready dialog mode with tinted bars, "WindowBGColor" is read as "colour|alpha"; a
		// string without exactly two parts, or one that fails to parse, keeps the previous values.
		if (dialogMode && isStatusBarTinted(false)) {
			try {
				String[] windowSettings = NeutronMP.getSettingString("WindowBGColor").split("\\|");

				if (windowSettings != null && windowSettings.length == 2) {
					// Parsed as long then narrowed, so an ARGB value above the int range parses:
					// "4278190080|0.8" gives colour -16777216 and alpha 0.8, which turns on light
					// bar flags.
					windowBgColor = (int) Long.parseLong(windowSettings[0]);
					windowBgAlpha = Float.parseFloat(windowSettings[1]);
				}
			}
			catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			if (isFullScreenAllowed(windowBgAlpha)) {
				// на светлом фоне делаем значки системных панелей тёмными
				if (windowBgAlpha > 0.5f) {
					visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

					if (NeutronMP.isApi26OrLater()) {
						visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					}
				}
			}
		}

		if (coreLayer != null) {
			View surface = coreLayer.getSurfaceView();

			if (surface != null) {
				surface.setSystemUiVisibility(visibility);

				if (!settingsApplied) {
					if (!showSystemBars) {
						// The listener is set or cleared only on a first application; when the
						// system brings bars back in full screen without hidden navigation or
						// sticky immersion, hiding is queued again.
						surface.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if (isFullScreen() && visibility != 0) {
									if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 &&
											(visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0)
									{
										scheduleUiVisibility(false, true);
									}
								}
							}
						});
					}
					else {
						surface.setOnSystemUiVisibilityChangeListener(null);
					}
				}
			}
		}
	}

	/**
	 * LockScreen and AutoRotate run as queued runnables; computeRotationMode is called here only
	 * to set rotationDegrees.
	 */
	public final void initAfterStart()
	{
		runSettingAction("LockScreen");

		computeRotationMode();

		runSettingAction("AutoRotate");
	}

	/**
	 * Applies the current full-screen setting to the window flags.
	 */
	public final void refreshFullScreen()
	{
		setFullScreen(isFullScreen());
	}

	public void showWallpaper() {
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	public void hideWallpaper()
	{
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	public void setTransparentBackground()
	{
		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}

	/**
	 * Passes the enabled state to the service; nothing happens with no service.
	 */
	public void setUiEnabled(boolean enabled)
	{
		if (boundService != null) {
			boundService.setActive(enabled);
		}
	}

	// ** DIALOG ** //

	public final void showErrorDialog(String title, String text)
	{
		// The dialog cannot be dismissed by back; Exit schedules a service stop with 4 or, with no
		// service, finishes the activity.
		AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();

		alertDialog.setCancelable(false);

		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (boundService != null) {
					boundService.scheduleStop(4);
				}
				else {
					finish();
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Runs a deferred request by mode: 1 storage, 2 write settings, 3 isAutoRotateEnabled, 4 audio
	 * with force equal to !isGame; other modes do nothing. While a permission dialog is pending it
	 * retries after at least 1000 ms, so delay 0 becomes 1000 and stays there until the flag
	 * clears.
	 */
	public void scheduleOrientationCheck(final int mode, final boolean isGame, final int delay)
	{
		handler.sendMessageDelayed(handler.obtainMessage(HDL_SCHEDULE_ORIENTATION_CHECK, new Runnable() {
			public void run() {
				if (!permissionRequestPending) {
					switch (mode) {
						case 1:
							requestStoragePermission();
						break;

						case 2:
							requestWriteSettings();
						break;

						case 3:
							isAutoRotateEnabled();
						break;

						case 4:
							requestAudioPermission(isGame ? false : true);
					  	break;

					  	default:
					  	break;
					}
				}
				else {
					int nextDelay = delay;

					if (nextDelay < 1000) {
						nextDelay = 1000;
					}

					scheduleOrientationCheck(mode, isGame, nextDelay);
				}
			}}), delay);
	}

	/**
	 * Queued so the surface flag changes on the UI thread.
	 */
	public void setKeepScreenOnStatic(final boolean keepOn)
	{
		handler.obtainMessage(HDL_SET_KEEP_SCREEN_ON, new Runnable() {
			public void run() {
				setKeepScreenOn2(keepOn);
			}
		}).sendToTarget();
	}

	/**
	 * Below API 21 nothing happens; otherwise the picker opens from the handler without being
	 * limited to local storage.
	 */
	public void requestTreeUri(final Uri treeUri) {
		if (!NeutronMP.isApi21OrLater()) {
			return;
		}

		handler.post(new Runnable() {
			public void run() {
				openDocumentTree(false, treeUri);
			}
		});
	}

	/**
	 * Below API 23 permissions count as granted.
	 */
	public final boolean requestPermissionIfNeeded(String permissionName, int reqCode)
	{
		boolean result = true;

		if (NeutronMP.isApi23OrLater()) {
			result = requestPermission(permissionName, reqCode);
		}

		return result;
	}

	/**
	 * Only the first call in the process asks; later calls return true without checking.
	 */
	public final boolean requestStoragePermission()
	{
		boolean result = true;

		if (!storagePermissionAsked) {
			storagePermissionAsked = true;
			result = requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQ_STORAGE_PERMISSION);
		}

		return result;
	}

	/**
	 * Queues the show or hide so callers off the UI thread can drive the keyboard.
	 */
	public void scheduleShowSoftInput(final boolean show, final int sipType) {
		handler.obtainMessage(HDL_SOFT_INPUT, new Runnable() {
			public void run() {
				if (show) {
					showSoftInput(sipType);
				}
				else {
					hideSoftInput();
				}
			}
		}).sendToTarget();
	}

	/**
	 * Asks for one frame only when the layer exists and is not stopped.
	 */
	public void resumeGlView()
	{
		if (coreLayer != null) {
			if (!coreLayer.isStopped()) {
				GLSurfaceView controlView = coreLayer.getSurfaceView();

				if (controlView != null) {
					controlView.requestRender();
				}
			}
		}
	}

	/**
	 * Prefers the bound service and falls back to the process-wide one; callers handle a null
	 * result.
	 */
	public NeutronMPService getServiceOrDefault()
	{
		return boundService != null ? boundService : NeutronMP.getService();
	}

	public GLSurfaceController getCoreLayer()
	{
		return coreLayer;
	}

	/**
	 * A forced call after an earlier ask returns true at once. From API 23 it asks for
	 * RECORD_AUDIO. Below 23, a forced call returns false and an unforced one opens app settings
	 * and returns true.
	 */
	public boolean requestAudioPermission(boolean force)
	{
		if (audioPermissionAsked && force) {
			return true;
		}

		audioPermissionAsked = true;

		if (NeutronMP.isApi23OrLater()) {
			return requestPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, REQ_AUDIO_PERMISSION);
		}

		if (force) {
			return false;
		}

		openAppSettings();

		return true;
	}

	/**
	 * Nothing is scheduled when no service is bound.
	 */
	public void requestServiceExit() {
		if (boundService != null) {
			boundService.scheduleStop(4);
		}
	}

	/**
	 * Launch failures are logged; the chosen tree comes back as REQ_PICK_TREE_URI and goes to
	 * forwardActivityResult.
	 */
	@TargetApi(21)
	public void openDocumentTree(boolean only, Uri uri) {
		Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.putExtra("android.content.extra.FANCY", true);
		intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
		intent.putExtra("android.intent.extra.LOCAL_ONLY", only);

		if (uri != null) {
			intent.putExtra("android.provider.extra.INITIAL_URI", uri);
		}

		try {
			startActivityForResult(intent, REQ_PICK_TREE_URI);
		}
		catch (Throwable exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * From API 23 write access is granted on a settings screen: without it that screen is opened,
	 * false is returned, and the answer arrives through checkWriteSettingsResult. Below 23
	 * requestPermissionIfNeeded returns true.
	 */
	@TargetApi(23)
	public boolean requestWriteSettings()
	{
		boolean result = true;

		if (NeutronMP.isApi23OrLater()) {
			if (!Settings.System.canWrite(this)) {
				try {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:" + getPackageName()));

					startActivityForResult(intent, REQ_MANAGE_WRITE_SETTINGS);
				}
				catch (Throwable exception) {
					exception.printStackTrace();
				}

				return false;
			}
		}
		else {
			result = requestPermissionIfNeeded(Manifest.permission.WRITE_SETTINGS, REQ_WRITE_SETTINGS_PERMISSION);
		}

		return result;
	}

	/**
	 * Applies mode 3 or 1 as a forced mode, which also pins lockedMode.
	 */
	public final void applyDefaultOrientation()
	{
		applyOrientation(computeRotationMode());
	}

	/**
	 * A landscape device gives mode 3 with 270 degrees, any other gives mode 1 with 0.
	 */
	public final int computeRotationMode()
	{
		// режимы: 1 — портретный, 3 — альбомный
		int orientationMode;

		if (isLandscapeDevice()) {
			rotationDegrees = 270;
			orientationMode = 3;
		}
		else {
			rotationDegrees = 0;
			orientationMode = 1;
		}

		return orientationMode;
	}

	/**
	 * Queued on the handler; unknown names do nothing. Wallpaper and FullScreen end in a full
	 * surface rebuild through scheduleSystemUiRefresh.
	 */
	public void runSettingAction(final String settingName)
	{
		handler.obtainMessage(HDL_EXEC_RUNNABLE, new Runnable() {
			public void run() {
				if (settingName.equals("Wallpaper")) {
					scheduleSystemUiRefresh();
				}
				else if (settingName.equals("FullScreen")) {
					setFullScreen(isFullScreen());
					scheduleSystemUiRefresh();
				}
				else if (settingName.equals("LockScreen")) {
					setKeepScreenFlags(isKeepScreenOnEnabled());
				}
				else if (settingName.equals("AutoRotate")) {
					if (isSensorRotationAllowed()) {
						rotateLandscape();
					}
					else {
						switchToCoreView();
					}
				}
				else if (settingName.equals("RotateDockLandscape")) {
					applyDefaultOrientation();
				}
			}
		}).sendToTarget();
	}

	/**
	 * Queued so system UI flags change on the UI thread.
	 */
	public void scheduleUiVisibility(final boolean showSystemBars, final boolean applied)
	{
		handler.obtainMessage(HDL_SYSTEM_UI_VISIBILITY, new Runnable() {
			public void run() {
				refreshSystemUi(showSystemBars, applied);
			}
		}).sendToTarget();
	}

	/**
	 * Several changes within 150 ms lead to one surface rebuild.
	 */
	public void scheduleSystemUiRefresh()
	{
		handler.removeMessages(HDL_RESTART_CORE);

		handler.sendEmptyMessageDelayed(HDL_RESTART_CORE, DECELERATION_INTERVAL);
	}

	public void scheduleAction(int action, boolean isGame)
	{
		scheduleOrientationCheck(action, isGame, 0);
	}

	public void scheduleDelayedAction(int action)
	{
		scheduleAction(action, false);
	}

	/**
	 * Mode 4 after 3000 ms with force true, so audio is asked about at most once per process this
	 * way.
	 */
	public final void scheduleAudioPermissionRequest()
	{
		scheduleOrientationCheck(4, false, 3000);
	}

	/**
	 * stopServiceOnPause is set before finish so onDestroy's unbindCoreService picks
	 * scheduleStop(4) over tryStopCore.
	 */
	public void scheduleExit(final boolean issue)
	{
		handler.obtainMessage(HDL_EXIT, new Runnable() {
			public void run() {
				stopServiceOnPause = issue;

				finish();
			}}).sendToTarget();
	}

	/**
	 * The keyboard is hidden first. With a layer and an activity not already finishing, a layer
	 * that does not preserve its context finishes the activity, and pause gets true only when the
	 * activity stays alive. Pending checks and starts are cancelled, the service goes inactive and
	 * keep-screen-on is turned off.
	 */
	public final void stopCore()
	{
		hideSoftInput();

		boolean finish = false;

		if (coreLayer != null) {
			finish = isFinishing();

			if (!finish) {
				finish = !coreLayer.isPreserveContext();

				if (finish) {
					finish();
				}
			}
			
			coreLayer.pause(!finish);
		}
		
		cancelActivityCheck();
		cancelDelayedInit();

		NeutronMPService service = boundService;

		if (service != null) {
			service.setActive(false);
		}

		setKeepScreenOn2(false);
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	/**
	 * System UI flags are applied only from API 19.
	 */
	public void refreshSystemUi(boolean showSystemBars, boolean applied)
	{
		if (NeutronMP.isApi19OrLater()) {
			applySystemUi(showSystemBars, applied);
		}
	}

	/**
	 * Turning the flag on is ignored while paused; turning it off always reaches the surface.
	 */
	public final void setKeepScreenOn2(boolean keepOn)
	{
		if (keepOn && !isCoreResumed()) {
			return;
		}
		
		if (coreLayer != null) {
			if (coreLayer.getSurfaceView() != null) {
				coreLayer.getSurfaceView().setKeepScreenOn(keepOn);
			}
		}
	}

	/**
	 * Dropped when no service is bound.
	 */
	public final void forwardActivityResult(int resultCode, Intent data)
	{
		if (boundService != null) {
			boundService.handleActivityResult(resultCode, data);
		}
	}

	public void moveToForeground()
	{
		NeutronMP.startNeutronService(this, "com.ralbenex.mp.ACTION_FOREGROUND", false);
	}

	/**
	 * Creates the layer or resumes the existing one, then tints bars with the stored colours. Only
	 * with a bound service does it go active, flush queued intents and schedule the audio request;
	 * without one intents stay queued.
	 */
	public final void startCore()
	{
		if (coreLayer == null) {
			if (!initCoreView()) {
				scheduleExit(false);
				return;
			}
		}
		else {
			coreLayer.resume();
		}

		if (isStatusBarTinted(false)) {
			applyWindowColors(windowBgColor, windowBgAlpha);
		}

		if (boundService != null) {
			boundService.setActive(true);

			flushPendingIntents();
			
			scheduleAudioPermissionRequest();
		}
		
		initAfterStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// super.onSaveInstanceState(bundle) не вызываем
	}

	/**
	 * Intents without an action are dropped.
	 */
	public final void handleLaunchIntent(Intent launchIntent)
	{
		if (launchIntent == null) {
			return;
		}

		String action = launchIntent.getAction();
		
		if (action == null) {
			return;
		}

		new StringBuilder().append("Action[").append(action).append("]");

		queueOrProcessIntent(launchIntent);
	}

	/**
	 * Builds at most one hidden field at a time, seeded from the "EditText" setting. Its edits are
	 * turned into backspace and character codes, and its editor actions into one action code. The
	 * container is GONE and added on top of the current content.
	 */
	@SuppressLint("InlinedApi")
	public final void createInputView(int sipType)
	{
		if (inputContainer != null) {
			return;
		}

		inputContainer = new LinearLayout(this);
		inputEditText = new EditText(this);

		String savedText = NeutronMP.getSettingString("EditText");

		if (savedText != null) {
			inputEditText.setText(savedText);
		}

		inputEditText.addTextChangedListener(new TextWatcher() {
			// Text before each change, compared with the new text to find where they differ.
			private String oldText;

			public void afterTextChanged(Editable text) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				oldText = s.toString();
			}

			// Deletion only (count 0): emits one backspace per character from the edit start to
			// the old end. Example: old "hello", start 2 gives 3 backspaces, which clears "llo"
			// even if only one character was removed.
			// The text after the edit start is then typed again.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: old "hello" with one character deleted at start 4 sends 1 backspace and
				// then nothing, since start equals the new length.
				if (count == 0) {
					int offset = oldText.length() - start;

					for (int i = 0; i < offset; i++) {
						boundService.sendInput(INPUT_BACKSPACE, -1);
					}

					for (int i = start; i < s.length(); i++) {
						boundService.sendInput(INPUT_CHAR, s.charAt(i));
					}
				}
				else if (before > count) {
					// Shrinking replacement. Example: old "hello", "llo" at start 2 replaced by
					// "y": two backspaces, then the first difference at 2 adds 5-2-2 = 1 more, and
					// typing from start sends "y", leaving "hey". With no difference in the new
					// text only the first backspaces are sent.
					int offset = before - count;

					for (int i = 0; i < offset; i++) {
						boundService.sendInput(INPUT_BACKSPACE, -1);
					}

					int offset2 = -1;

					for (int i = 0; i < s.length(); i++) {
						if (oldText.charAt(i) != s.charAt(i)) {
							offset2 = oldText.length() - i - offset;

							for (int k = 0; k < offset2; k++) {
								boundService.sendInput(INPUT_BACKSPACE, -1);
							}

							offset2 = i - start;
							break;
						}
					}

					for (int i = offset2; offset2 >= 0 && start + i < s.length(); i++) {
						if ((start + i) < s.length()) {
							char newChar = s.charAt(start + i);

							boundService.sendInput(INPUT_CHAR, newChar);
						}
					}
				}
				else if (before <= count) {
					// Growing or same-length edit. Example: old "hat", "e" inserted at 1: the
					// first difference at 1 sends 2 backspaces, then "eat" is typed, giving
					// "heat". An append at the end finds no difference and types only the new
					// characters.
					int offset = 0;

					for (int i = 0; i < oldText.length(); i++) {
						if (i < s.length()) {
							if (oldText.charAt(i) != s.charAt(i)) {
								offset = oldText.length() - i;

								for (int k = 0; k < offset; k++) {
									boundService.sendInput(INPUT_BACKSPACE, -1);
								}

								// Typing starts again at the first differing character and runs to
								// the end of the new text.
								before = i - start;
								count = s.length() - start;

								if (before < 0) {
									before = 0;
								}
								break;
							}
						}
					}

					for (int i = before; i < count; i++) {
						if ((start + i) < s.length()) {
							char newChar = s.charAt(start + i);

							boundService.sendInput(INPUT_CHAR, newChar);
						}
					}
				}
			}
		});

		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any real IME action, or a hardware Enter press without Shift, sends action 13
				// and is consumed; Shift+Enter is left to the field.
				boolean result = actionId != EditorInfo.IME_NULL;

				if (!result && event != null) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						result = !event.isShiftPressed();
					}
				}

				if (result) {
					boundService.sendEditorAction(13);
				}
				
				return result;
			}
		});

		inputEditText.setInputType(NeutronMP.getInputType(sipType));
		inputEditText.setImeOptions(NeutronMP.getWindowFlags());

		inputContainer.addView(inputEditText);
		inputContainer.setVisibility(View.GONE);

		this.addContentView(inputContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Processes at once only when bound and shouldHandleIntent allows it; otherwise the intent
	 * waits for startCore.
	 */
	public final void queueOrProcessIntent(Intent intent)
	{
		if (boundService != null && shouldHandleIntent(intent)) {
			processIntent(intent);
		}
		else {
			pendingIntents.add(intent);
		}
	}

	/**
	 * Returns true when already granted; otherwise launches the dialog, marks a request pending
	 * and returns false, with the answer in onRequestPermissionsResult.
	 */
	@TargetApi(23)
	public final boolean requestPermission(String permissionName, final int reqCode)
	{
		boolean result = false;
		
		if (checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		}
		else {
			permissionRequestPending = true;
			requestPermissions(new String[] { permissionName }, reqCode);
		}
		
		return result;
	}

	/**
	 * Reads the clipboard through the android.text ClipboardManager and passes its text to
	 * NeutronMP.COREClipboardResult; an empty clipboard or any error sends nothing.
	 */
	public void pasteFromClipboard()
	{
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

			if (clipboard != null) {
				CharSequence chars = clipboard.getText();

				if (chars != null) {
					NeutronMP.COREClipboardResult(chars.toString());
				}
			}
		}
		catch (Throwable exception) {
			// игнорируем
		}
	}
	
	/**
	 * Queued on the handler and skipped after onDestroy has cleared it.
	 */
	public void pasteClipboard()
	{
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			public void run() {
				pasteFromClipboard();
			}
		});
	}
	
	/**
	 * Opens this app's details page; its result returns as code 7, which onActivityResult ignores.
	 */
	public final void openAppSettings()
	{
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			
			intent.setData(Uri.parse("package:" + getPackageName()));
			
			startActivityForResult(intent, REQ_OPEN_APP_SETTINGS);
		}
		catch (Throwable exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Re-checks write access after the settings screen and runs any waiting ringtone change.
	 */
	@TargetApi(23)
	public void checkWriteSettingsResult()
	{
		if (NeutronMP.isApi23OrLater()) {
			if (Settings.System.canWrite(this)) {
				releaseWriteSettingsRequest();
			}
		}
	}

	/**
	 * True from onResume until pauseCore.
	 */
	public boolean isCoreResumed()
	{
		return resumed;
	}
}
