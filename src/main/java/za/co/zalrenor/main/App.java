/*
 * The main activity that holds app-wide state and services and steers fragment flow. onCreate
 * records itself as the static instance, builds single-thread executors, the task scheduler, the
 * backend and loaders, starts the init task, and shows a transition background and then the splash
 * fragment. Mode flags (kiosk, call centre, dispatcher, browser kiosk) and user settings are read
 * lazily from the activity's private preferences and cached in nullable fields, and each setter
 * writes both the field and preferences. Kiosk mode drives lock task, the polling timer,
 * keep-screen-on, system UI hiding and key handling. Restaurant limits are stored in preferences
 * as a JSON array of ids and used to prune the model's restaurant list.
 */
package za.co.zalrenor.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.sip.SipManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.config.DeviceInfo;
import za.co.zalrenor.config.SessionCounter;
import za.co.zalrenor.fragment.AddressBookFragment;
import za.co.zalrenor.fragment.AddressFragment;
import za.co.zalrenor.fragment.AddressMapFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.DispatchFragment;
import za.co.zalrenor.fragment.DispatchFragment2;
import za.co.zalrenor.fragment.DriversFragment;
import za.co.zalrenor.fragment.FooterTabBarFragment;
import za.co.zalrenor.fragment.FooterTabFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.LowViewFragment;
import za.co.zalrenor.fragment.MenuItemsListFragment;
import za.co.zalrenor.fragment.OrderHistoryFragment;
import za.co.zalrenor.fragment.OrderSummaryFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.SplashFragment;
import za.co.zalrenor.fragment.TransitionBackgroundFragment;
import za.co.zalrenor.fragment.WelcomeFragment;
import za.co.zalrenor.logging.DiscountCalculator;
import za.co.zalrenor.model.Category;
import za.co.zalrenor.model.LocalStorage;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.Model;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.User;
import za.co.zalrenor.receivers.AlertReceiver;
import za.co.zalrenor.receivers.AppResumeReceiver;
import za.co.zalrenor.receivers.LocationReceiver;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.TaskManager;
import za.co.zalrenor.tasks.TaskScheduler;
import za.co.zalrenor.uitask.UiTaskLauncher;

/**
 * The main Activity for the Appetite app. This controls fragment flow and overall app state.
 */
public class App extends BaseActivity {
	
	/**
	 * Set in onCreate, so getInstance returns null before the first onCreate and afterwards
	 * returns the most recently created activity.
	 */
	private static App instance;
	public static SessionCounter config = new SessionCounter();
	
	/**
	 * onCreate turns animationsDisabled on while the first fragments are added and off again
	 * afterwards; initServices uses isActive to open the database only once.
	 */
	public StateFlags state = new StateFlags();
	
	/**
	 * Both handles stay null until initServices runs, and then both refer to the same database
	 * object.
	 */
	public SQLiteDatabase writableDb = null;
	public SQLiteDatabase readableDb = null;

	public boolean initialized = false;
	
	/**
	 * SQLite database helper
	 */
	protected AppetiteDatabase databaseHelper;
	
	/**
	 * Dereferenced without null checks by updateHeaderColor, isLoggedIn, applyLimitedRestaurants
	 * and removeRestaurantsWithMenus, so it must be set before any of those run.
	 */
	public Model model;
	public LocalStorage localStorage;
	
	/**
	 * Created in onCreate, connected in onStart and disconnected in onStop; tracking starts when
	 * the permission request with code 0 is granted.
	 */
	public LocationTracker locationTracker;
	
	/**
	 * Each executor is created in onCreate as a single-thread executor, so tasks sent to one of
	 * them run one at a time in submission order, independently of the other executors.
	 */
	public ExecutorService hotelFetchExecutor;
	public ExecutorService serverTaskExecutor;
	public ExecutorService menuFetchExecutor;
	public ExecutorService backgroundTaskExecutor;
	public ExecutorService filterExecutor;
	
	public ExecutorService progressImageDownloadExecutor;
	public ExecutorService progressImageLoadExecutor;
	
	public ListenerRegistry fragmentHolder;
	
	/**
	 * Created by createBackend during onCreate; used to report fatal errors and to fetch the
	 * pre-order number when call centre mode is enabled.
	 */
	public TaskManager backend;
	
	public boolean active = true;
	
	/**
	 * onCreate asks it to run the init task, and enabling kiosk mode asks it to filter
	 * restaurants.
	 */
	public TaskScheduler taskScheduler;
	
	public UiTaskLauncher uiTaskLauncher;
	public za.co.zalrenor.ordering.TaskManager dataLoader;
	
	/**
	 * Set to WelcomeFragment in onCreate.
	 */
	public Class defaultFragmentClass = null;
	
	/**
	 * Null until isHalaalBuild first compares the package name, then holds the cached result.
	 */
	private Boolean halaalBuild = null;
	
	/**
	 * Never changed in this class, so isPollingEnabled reports true.
	 */
	private boolean pollingEnabled = true;
	
	/**
	 * While false, hasSuccessfulLogin reads the stored flag from preferences on every call.
	 */
	private boolean prefsLoaded = false;
	/**
	 * Refreshed from the call preferences file on each isDoNotDisturb call rather than cached.
	 */
	private boolean doNotDisturb = false;
	private Long unusedLongA = null;
	private Long unusedLongB = null;
	private Integer unusedInteger = null;
	
	/**
	 * These caches use null to mean "not read yet": the first getter call loads the value from
	 * preferences, and each setter updates the field and preferences together.
	 */
	private String mostRecentUser = null;
	private String mostRecentUserFullname = null;
	private Integer mostRecentRestaurantId = null;
	
	private Boolean doNotShowFavouriteRestaurantsMessage = null;
	private Boolean doNotShowFavouriteMenuItemsMessage = null;
	/**
	 * In milliseconds; defaults to 300000 (5 × 60 × 1000, five minutes) when preferences hold no
	 * value.
	 */
	private Integer pollingInterval = null;
	private String limitedRestaurantsJson = null;
	/**
	 * Ids the kiosk user may see; null means no limit is loaded, either because none was stored or
	 * because none was read yet.
	 */
	private int[] limitedRestaurantIds = null; 
	/**
	 * Read from preferences; when it is absent, getImei broadcasts a request for it.
	 */
	private String imei = null;
	/**
	 * Null until read from preferences; the getters below then return the cached flag until a
	 * setter changes it.
	 */
	private Boolean kioskMode = null;
	private Boolean callCentreMode = null;
	private Boolean dispatcherMode = null;
	private Boolean browserKioskMode = null;
	private Boolean onlyCallCentreAgents = null;
	
	public AlertDialogPresenter alertPresenter;
	public LoadingDialog loadingDialog;
	public SipManager sipManager = null;
	
	/**
	 * Created by startPolling only in kiosk mode on Lollipop and up, and cancelled in onDestroy.
	 */
	private Timer pollingTimer = null;
	
	private boolean successfulLogin = false;
	
	/**
	 * One formatter is shared by formatLocal, formatUtc and parseDate, and each of them sets the
	 * time zone before use so a zone left by an earlier call never carries over.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public DiscountCalculator discountCalculator;
	
	/**
	 * Created lazily so that onResume registers and onPause unregisters the same instance, which
	 * unregisterReceiver requires.
	 */
	private AlertReceiver alertReceiver = null;
	private AppResumeReceiver screenOffReceiver = null;
	@SuppressWarnings("unused")
	private LocationReceiver locationReceiver = null;
	
	/**
	 * Created with the activity, so the runnables posted to it run on the thread that constructed
	 * the activity.
	 */
	private Handler handler = new Handler();
	
	public com.google.gson.Gson gson;
	
	/**
	 * Applies the same flags as hideSystemUi; setKeyboardShown posts it 250 ms after the keyboard
	 * closes in kiosk mode.
	 */
	private Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
	                    View.SYSTEM_UI_FLAG_FULLSCREEN | 
	                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);	
			}
		}
	};
	
	private RestaurantsFragment unusedFragmentA = null;
	/**
	 * Fragment references cached by the getters near the end of the class; each one is filled on
	 * the first lookup that finds the fragment.
	 */
	private FooterTabBarFragment footerTabBarFragment = null;
	private FooterTabFragment footerTabFragment = null;
	private CheckoutFragment checkoutFragment = null;
	private AddressFragment addressFragment = null;
	private OrderSummaryFragment orderSummaryFragment = null;
	private AddressBookFragment addressBookFragment = null;
	private DispatchFragment dispatchFragment = null;
	private DriversFragment driversFragment = null;
	private DispatchFragment2 dispatchFragment2 = null;
	private HistoryDetailFragment historyDetailFragment = null;
	private OrderHistoryFragment orderHistoryFragment = null;
	
	public static App getInstance() {
		return instance;
	}
	
	/**
	 * ActivityManager.isInLockTaskMode exists from Lollipop onward, so older devices always report
	 * false.
	 */
	@SuppressLint("InlinedApi")
	public boolean isInLockTaskMode() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return activityManager.isInLockTaskMode();
		} else {
			return false;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    locationTracker.startTracking();
                } else {
                    Logger.logDebug("Denied");
                }
                return;
            }
        }
    }
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (isCallCentreMode()) {
			/* Report the crash through a broadcast, then exit. */
			Intent intent = new Intent("za.co.zalrenor.kiosk.LOG_ERROR");
			
			intent.putExtra("className", "App");
			intent.putExtra("methodName", "uncaughtException");
			intent.putExtra("logLevel", "FATAL");
			intent.putExtra("errorMessage", ex.toString());
			intent.putExtra("stackTrace", Log.getStackTraceString(ex));
			intent.putExtra("os", DeviceInfo.platform);
			intent.putExtra("osVersion", DeviceInfo.osVersion);
			intent.putExtra("appVersion", DeviceInfo.appVersion);
			intent.putExtra("dpi", String.valueOf(DeviceInfo.densityDpi));
			intent.putExtra("idUser", getMostRecentUser());
			intent.putExtra("userFullName", getMostRecentUserFullname());
			
			// Leaves lock task before exiting; any exception is swallowed so the broadcast and
			// exit still happen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (isInLockTaskMode()) {
					try {
						stopLockTask();
					} catch (Exception e) {
						/* Ignored. */
					}
				}
			}
			
			// The broadcast must be sent before System.exit, since nothing after exit runs.
			sendBroadcast(intent);
			System.exit(1);
		} else {
			ResultListener listener = new ResultListener() {
				@Override
				public void onResult(String result) {
					System.exit(1);
				}
			};
			
			backend.logErrorWithListener("App", "uncaughtException", "FATAL", ex.toString(), Log.getStackTraceString(ex), listener);
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(getAlertReceiver(), new IntentFilter("za.co.zalrenor.SHOW_ALERT"));
		registerReceiver(getScreenOffReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(getAlertReceiver());
		unregisterReceiver(getScreenOffReceiver());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (!hasFocus && isKioskMode()) {
			if (!isCallCentreMode() && !isDispatcherMode()) {
				broadcastCloseSystemDialogs();
			}
			
			hideSystemUi();			
		}
	}
	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void broadcastCloseSystemDialogs() {
		Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    sendBroadcast(i);
	}
	
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN | 
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);	
		}
	}
	
	@Override
	public void setKeyboardShown(boolean shown) {
		if (isKioskMode() && !shown && isKeyboardShown) {
			/* Hide the system UI again shortly after the keyboard is hidden. */
			handler.postDelayed(hideUiRunnable, 250);
		}
		
		super.setKeyboardShown(shown);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isKioskMode()) {
			if (isCallCentreMode()) {
				/* Pass the key event to the current fragment. */
				Logger.logDebugWithTag("App", "onKeyDown", "keyCode: " + keyCode);
		        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
		        	goBack();
		        } else {
		        	currentFragment.onKeyDown(keyCode, event);
		        }
			} else {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					/* No volume changes when in kiosk mode. */
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private AlertReceiver getAlertReceiver() {
		if (alertReceiver == null) {
			alertReceiver = new AlertReceiver();
		}
		
		return alertReceiver;
	}
	
	private AppResumeReceiver getScreenOffReceiver() {
		if (screenOffReceiver == null) {
			screenOffReceiver = new AppResumeReceiver();
		}
		
		return screenOffReceiver;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logDebugWithTag("App", "onNewIntent", "here...");
		SplashFragment splash = (SplashFragment) getFragment(SplashFragment.class);
		if (splash != null) {
			splash.proceedIfReady(intent, true);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebugWithTag("App", "onCreate", "here... " + this);
		instance = this;

		alertPresenter = new AlertDialogPresenter(this);
		locationTracker = new LocationTracker();
		
		getIntent().getExtras();
		
		defaultFragmentClass = WelcomeFragment.class;

		state.animationsDisabled = true;
		
		setContentView(R.layout.activity_main);
		
		serverTaskExecutor = Executors.newSingleThreadExecutor();
		hotelFetchExecutor = Executors.newSingleThreadExecutor();
		menuFetchExecutor = Executors.newSingleThreadExecutor();
		backgroundTaskExecutor = Executors.newSingleThreadExecutor();
		filterExecutor = Executors.newSingleThreadExecutor();
		
		progressImageDownloadExecutor = Executors.newSingleThreadExecutor();
		progressImageLoadExecutor = Executors.newSingleThreadExecutor();
		
		fragmentHolder = new ListenerRegistry();
		
		taskScheduler = new TaskScheduler();
		
		// create the backend
		createBackend();
		
		uiTaskLauncher = new UiTaskLauncher();
		dataLoader = new za.co.zalrenor.ordering.TaskManager();
		configureDimens();
		taskScheduler.runInitAppTask();
		
		// Lock task, the polling timer and keep-screen-on are applied only here, on Lollipop and
		// up, and only when kiosk mode is already stored at creation time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isKioskMode()) {
				startLockTaskMode();
				startPolling();
				keepScreenOn();
			}
		}

		// show a placeholder view for transitions while loading the main view
		showFragment(TransitionBackgroundFragment.class);
		showFragment(SplashFragment.class);
	
		state.animationsDisabled = false;
		state.isPending = true;
	}

	protected void createBackend() {
		backend = new TaskManager();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isKioskMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			hideSystemUi();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.logDebugWithTag("App", "onSaveInstanceState", "here...");
		outState.putString("currentFragment", currentFragment.getClass().getName());
		outState.putStringArray("backStack", getBackStackNames());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logDebugWithTag("App", "onStart", "here...");
		
		locationTracker.connect();
		
		if (isAutoRotateEnabled()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		locationTracker.disconnect();
	}
	
	@Override
	protected void onDestroy() {
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.logDebugWithTag("App", "onRestoreInstanceState", "here...");
		AddressMapFragment mapFragment = (AddressMapFragment) getCachedFragment(AddressMapFragment.class);
		
		if (mapFragment != null) {
			/* Hide the map view of a cached map fragment after the activity is restored. */
			mapFragment.mapFragment.getView().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Synchronized, and guarded by state.isActive, so the helper and database are created only
	 * once even if callers on several threads race; the readable handle is the writable one.
	 */
	public synchronized void initServices() {
		if (!state.isActive) {
			databaseHelper = new AppetiteDatabase();
			
			writableDb = databaseHelper.getWritableDatabase();
			readableDb = writableDb;
			state.isActive = true;
		}
	}
	
	/**
	 * Synchronized like initServices, so a caller on another thread sees the handle that
	 * initServices stored.
	 */
	public synchronized SQLiteDatabase getWritableDb() {
		return writableDb;
	}
	
	synchronized public SQLiteDatabase getReadableDb() {
		return readableDb;
	}
	
	@Override
	protected void switchFragment(BaseFragment fragment, boolean suppressDisplay) {
		super.switchFragment(fragment, suppressDisplay);
		
		if (fragment.parentFragment instanceof LowViewFragment) {
			if (isDispatcherMode()) {
				getFooterTabFragment().onScreenChanged(fragment);
			} else {
				getFooterTabBarFragment().selectTabForPage(fragment);
			}
		}
		
		if (isCallCentreMode()) {
			if (fragment.headerBar != null) {
				updateHeaderColor();
			}
		}
	}
	
	/**
	 * Formats in the device's default zone using the yyyy-MM-dd HH:mm:ss pattern.
	 */
	public String formatLocal(Date date) {
		ensureDateFormat();
		dateFormat.setTimeZone(TimeZone.getDefault());
		return dateFormat.format(date);
	}
	
	/**
	 * Formats the same instant in UTC; for example, 14:00 on a UTC+2 device comes out as 12:00.
	 */
	public String formatUtc(Date date) {
		ensureDateFormat();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
	
	/**
	 * Parses in the device's default zone; on a parse failure the exception is printed and null is
	 * returned.
	 */
	public Date parseDate(String localTime) {
		ensureDateFormat();
		dateFormat.setTimeZone(TimeZone.getDefault());
		Date d = null;
		
		try {
			d = dateFormat.parse(localTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return d;
	}
	
	/**
	 * Recreates the formatter if the field is null, using the same pattern as the field
	 * initializer.
	 */
	private void ensureDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	}
	
	/**
	 * Converts the header_height dimension to pixels for the current screen density and stores it
	 * statically in SessionCounter.
	 */
	private void configureDimens() {
		SessionCounter.headerHeight = this.getResources().getDimensionPixelSize(R.dimen.header_height);
	}
	
	/**
	 * Gets the last location known to the location tracker.
	 */
	public Location getLastLocation() {
		return locationTracker.getLastLocation();
	}
	
	/**
	 * Saves the specified referrer id in preferences.
	 */
	public void saveReferrer(String referrer) {
		// getPreferences uses the activity's own private preferences file, and commit writes
		// synchronously, so the value is on disk when the method returns.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putString("referrer", referrer);
		e.commit();
	}
	
	public String getSavedReferrer() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		return prefs.getString("referrer", null);
	}
	
	/**
	 * Reads a separately named preferences file and is not cached, so changes written there by
	 * other components are seen on the next call.
	 */
	public boolean isDoNotDisturb() {
		SharedPreferences prefs = getSharedPreferences("za.co.zalrenor.CALL_PREFERENCES", Context.MODE_PRIVATE);
		doNotDisturb = prefs.getBoolean("doNotDisturb", false);
		
		return doNotDisturb;
	}
	
	@SuppressWarnings("deprecation")
	public void updateHeaderColor() {
		if (model.inCall) {
			model.headerBackgroundColor = getResources().getColor(R.color.red_five);
		} else if (isDoNotDisturb()) {
			model.headerBackgroundColor = getResources().getColor(R.color.orange);
		} else {
			model.headerBackgroundColor = getResources().getColor(R.color.red_one);
		}
		
		if (currentFragment != null && currentFragment.headerBar != null) {
			currentFragment.headerBar.applyBackground();
		}
	}
	
	public boolean isLoggedIn() {
		return model.getCurrentUser() != null;
	}

	/**
	 * The shared kiosk account (both kiosk flags come from its roles): no personal addresses,
	 * cards or prefilled answers are offered to it.
	 */
	public boolean isGuestUser() {
		return isKioskMode() || isInBrowserKioskMode();
	}

	/**
	 * There is no card-edit screen (CardFragment only adds cards).
	 */
	public boolean canEditCards() {
		return false;
	}

	/**
	 * The user's own referral code for share links; the server sends none, so null (the share
	 * link then ends in the device token).
	 */
	public String getReferralSuffix() {
		return null;
	}
	
	/**
	 * Only writes the preference; hasSuccessfulLogin reads it while prefsLoaded is false, so it
	 * sees this write.
	 */
	public void markLoginSuccessful() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("successfulLoginOrRegistration", true);
		e.commit();
	}
	
	public boolean hasSuccessfulLogin() {
		if (!prefsLoaded) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			successfulLogin = prefs.getBoolean("successfulLoginOrRegistration", false);
		}
		
		return successfulLogin;
	}
	
	public boolean isInBrowserKioskMode() {
		if (browserKioskMode == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			browserKioskMode = prefs.getBoolean("inBrowserKioskMode", false);
		}
		
		return browserKioskMode;
	}
	
	/**
	 * Updates the cached flag and the stored preference together, so later getter calls never need
	 * to reread preferences.
	 */
	public void setBrowserKioskMode(boolean browserKioskMode) {
		this.browserKioskMode = browserKioskMode;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("inBrowserKioskMode", browserKioskMode);
		e.commit();
	}
	
	public boolean isCallCentreMode() {
		if (callCentreMode == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			callCentreMode = prefs.getBoolean("inCallCentreMode", false);
		}
		
		return callCentreMode;
	}
	
	/**
	 * Enabling also disables animations, turns on the agents-only restriction (which persists its
	 * own flag) and asks the backend for a pre-order number. Disabling only writes the flag and
	 * leaves both animations and the restriction unchanged.
	 */
	public void setCallCentreMode(boolean callCentreMode) {
		this.callCentreMode = callCentreMode;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("inCallCentreMode", callCentreMode);
		e.commit();
		
		if (callCentreMode) {
			state.animationsDisabled = true;
			setOnlyCallCentreAgents(true);
			backend.fetchPreOrderNumber();
		}
	}
	
	public boolean isDispatcherMode() {
		if (dispatcherMode == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			dispatcherMode = prefs.getBoolean("inDispatcherMode", false);
		}
		
		return dispatcherMode;
	}
	
	/**
	 * Enabling disables animations; disabling leaves animations as they were.
	 */
	public void setDispatcherMode(boolean dispatcherMode) {
		this.dispatcherMode = dispatcherMode;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("inDispatcherMode", dispatcherMode);
		e.commit();
		
		if (dispatcherMode) {
			state.animationsDisabled = true;
		}
	}
	
	/**
	 * Only the package name za.co.zalrenor.halaal counts; the result is computed once and cached.
	 */
	public boolean isHalaalBuild() {
		if (halaalBuild == null) {
			halaalBuild = getPackageName().equals("za.co.zalrenor.halaal");
		}
		
		return halaalBuild;
	}
	
	/**
	 * Persists the flag; a toast is shown only when the restriction is lifted.
	 */
	public void setOnlyCallCentreAgents(boolean onlyAgents) {
		this.onlyCallCentreAgents = onlyAgents;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("onlyAllowCallCentreAgents", onlyAgents);
		e.commit();
		
		if (!onlyAgents) {
			showToast("Unlocked call centre restriction");
		}
	}
	
	public boolean isOnlyCallCentreAgents() {
		if (onlyCallCentreAgents == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			onlyCallCentreAgents = prefs.getBoolean("onlyAllowCallCentreAgents", false);
		}
		
		return onlyCallCentreAgents;
	}
	
	public boolean isKioskMode() {
		if (kioskMode == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			kioskMode = prefs.getBoolean("inKioskMode", false);
		}
		
		return kioskMode;
	}
	
	/**
	 * Enabling looks up the IMEI (which may broadcast a request), stores the current user's
	 * restaurant ids and then asks the scheduler to filter restaurants, so the limits are stored
	 * before filtering is requested. Lock task, polling and keep-screen-on are applied only in
	 * onCreate.
	 */
	public void setKioskMode(boolean kioskMode) {
		this.kioskMode = kioskMode;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("inKioskMode", kioskMode);
		e.commit();
		
		if (kioskMode) {
			getImei();
			applyLimitedRestaurants();
			taskScheduler.filterRestaurants();
		}
	}
	
	/**
	 * Keeps only restaurants whose id is in the limited list, while holding the list's lock so
	 * other code synchronizing on it never sees a partial result. For example, with limits [3, 7]
	 * and restaurants 3, 5 and 7, only 5 is removed. With no stored limits, isRestaurantLimited is
	 * false for every id, so every restaurant is removed.
	 */
	public void removeRestrictedRestaurants() {
		if (model.allRestaurants != null) {
			synchronized (model.allRestaurants) {
				Iterator<Restaurant> restaurantsIterator = model.allRestaurants.iterator();
				ArrayList<Restaurant> removedRestaurants = new ArrayList<Restaurant>();
				
				while (restaurantsIterator.hasNext()) {
					Restaurant r = restaurantsIterator.next();
					
					if (!isRestaurantLimited(r.getIdRestaurant())) {
						restaurantsIterator.remove();
						removedRestaurants.add(r);
					}
					
				}
				
				model.allRestaurants.removeAll(removedRestaurants);
			}
		}
	}
	
	public boolean isPollingEnabled() {
		return pollingEnabled;
	}
	
	/**
	 * Obtains a wake lock for 5 seconds.
	 */
	public void acquireWakeLock() {
	    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    wakeLock.acquire(5000);
	}
	
	/**
	 * java.util.Timer runs the task on its own background thread: first after 10000 ms, then every
	 * getPollingInterval() ms using fixed-delay scheduling, which with the default is every five
	 * minutes.
	 */
	private void startPolling() {
		TimerTask pollingTask = new TimerTask() {
			@Override
			public void run() {
				Log.w("Appetite", "run");
				Log.w("Appetite", "backend: " + backend);
			}
		};
		
		int pollingInterval = getPollingInterval();
		Log.w("Appetite", "pollingInterval: " + pollingInterval);
		
		pollingTimer = new Timer();
		pollingTimer.schedule(pollingTask, 10000, pollingInterval);
	}
	
	@SuppressLint("InlinedApi")
	private void startLockTaskMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startLockTask();
		}
	}
	
	/**
	 * A missing user or a null restaurant list stores null, which clears any earlier limit. The
	 * local array shadows the field, and the field is set only through setLimitedRestaurantIds.
	 */
	private void applyLimitedRestaurants() {
		User user = model.getCurrentUser();
		ArrayList<Restaurant> limitedRestaurants;
		int[] limitedRestaurantIds = null;
		
		if (user != null && (limitedRestaurants = user.getRestaurants()) != null) {
			int length = limitedRestaurants.size(); 
			limitedRestaurantIds = new int[length];
			
			for (int i = 0; i < length; i++) {
				limitedRestaurantIds[i] = limitedRestaurants.get(i).getIdRestaurant();
				Logger.logDebugWithTag("App", "setLimitedRestaurants", limitedRestaurants.get(i).getName());
			}
		}
		
		setLimitedRestaurantIds(limitedRestaurantIds);
	}
	
	/**
	 * Updates the cache and preferences together; a null or empty array is stored as a null
	 * string, so both mean "no limit" when read back.
	 */
	public void setLimitedRestaurantIds(int[] limitedRestaurantIds) {
		this.limitedRestaurantIds = limitedRestaurantIds;
		
		String restaurantIds = encodeRestaurantIds(limitedRestaurantIds);
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putString("limitedRestaurants", restaurantIds);
		e.commit();
	}
	
	/**
	 * For example, {4, 9} becomes "[4,9]"; a null or empty input returns null.
	 */
	private String encodeRestaurantIds(int[] restaurantIds) {
		String encodedRestaurantIds = null;
		
		if (restaurantIds != null && restaurantIds.length > 0) {
			JSONArray json = new JSONArray();
			
			for (int i = 0; i < restaurantIds.length; i++) {
				json.put(restaurantIds[i]);
			}
			
			encodedRestaurantIds = json.toString();
		}
		
		return encodedRestaurantIds;
	}
	
	/**
	 * Retrieves the limited restaurants array from the preferences.
	 */
	private int[] loadLimitedRestaurants() {
		if (limitedRestaurantIds == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			String idArrayJson = prefs.getString("limitedRestaurants", null);
			
			limitedRestaurantIds = decodeRestaurantIds(idArrayJson);
		}
		
		return limitedRestaurantIds;
	}
	
	/**
	 * Scans the list linearly for the id; with no list loaded every id gives false.
	 */
	public boolean isRestaurantLimited(int restaurantId) {
		int[] limitedRestaurantIds = loadLimitedRestaurants();
		
		if (limitedRestaurantIds != null) {
			for (int i : limitedRestaurantIds) {
				if (i == restaurantId) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * For example, "[4,9]" becomes {4, 9}, and a null string returns null. Malformed JSON is
	 * printed and gives null. Each element is read as a string, so an element that is not an
	 * integer string makes Integer.valueOf throw NumberFormatException, which is not caught here.
	 */
	private int[] decodeRestaurantIds(String json) {
		int[] restaurantIds = null;
		
		try {
			if (json != null) {
				JSONArray array = new JSONArray(json);
				int length = array.length();
				restaurantIds = new int[length];
				
				for (int i = 0; i < length; i++) {
					restaurantIds[i] = Integer.valueOf(array.optString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return restaurantIds;
	}
	
	public int getPollingInterval() {
		if (pollingInterval == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			pollingInterval = prefs.getInt("pollingInterval",  5 * 60 * 1000);
		}
		
		return pollingInterval;
	}
	
	/**
	 * The mobile number serves as the user id; uncaughtException sends it as idUser, with the full
	 * name, in the call centre crash broadcast.
	 */
	public void saveMostRecentUser(String mobileNumber, String fullName) {
		mostRecentUser = mobileNumber;
		mostRecentUserFullname = fullName;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putString("mostRecentUser", mobileNumber);
		e.putString("mostRecentUserFullname", mostRecentUserFullname);		
		e.commit();
	}
	
	public String getMostRecentUser() {
		if (mostRecentUser == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			mostRecentUser = prefs.getString("mostRecentUser", null);
		}
		
		return mostRecentUser;
	}
	
	public String getMostRecentUserFullname() {
		if (mostRecentUserFullname == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			mostRecentUserFullname = prefs.getString("mostRecentUserFullname", null);
		}
		
		return mostRecentUserFullname;
	}
	
	public void setMostRecentRestaurantId(int restaurantId) {
		mostRecentRestaurantId = restaurantId;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putInt("mostRecentRestaurantId", restaurantId);		
		e.commit();
	}
	
	/**
	 * Returns 0 when no restaurant id has been stored.
	 */
	public int getMostRecentRestaurantId() {
		if (mostRecentRestaurantId == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			mostRecentRestaurantId = prefs.getInt("mostRecentRestaurantId", 0);
		}
		
		return mostRecentRestaurantId;
	}
	
	public void setDoNotShowFavouriteRestaurantsMessage(boolean value) {
		doNotShowFavouriteRestaurantsMessage = value;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("doNotShowFavouriteRestaurantsMessage", value);
		e.commit();
	}
	
	public boolean isFavouriteRestaurantsMessageHidden() {
		if (doNotShowFavouriteRestaurantsMessage == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			doNotShowFavouriteRestaurantsMessage = prefs.getBoolean("doNotShowFavouriteRestaurantsMessage", false);
		}
		
		return doNotShowFavouriteRestaurantsMessage;
	}
	
	public void setDoNotShowFavouriteMenuItemsMessage(boolean value) {
		doNotShowFavouriteMenuItemsMessage = value;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		
		e.putBoolean("doNotShowFavouriteMenuItemsMessage", value);
		e.commit();
	}
	
	public boolean isFavouriteMenuItemsMessageHidden() {
		if (doNotShowFavouriteMenuItemsMessage == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			doNotShowFavouriteMenuItemsMessage = prefs.getBoolean("doNotShowFavouriteMenuItemsMessage", false);
		}
		
		return doNotShowFavouriteMenuItemsMessage;
	}
	
	/**
	 * When no IMEI is stored, a request is broadcast and null is returned; while the field stays
	 * null, later calls read preferences again and broadcast again if it is still absent.
	 */
	public String getImei() {
		if (imei == null) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			imei = prefs.getString("imei", null);
			
			if (imei == null) {
				Intent intent = new Intent("za.co.zalrenor.kiosk.REQUEST_IMEI");
				sendBroadcast(intent);
			}
		}
		
		return imei;
	}
	
	/**
	 * The system setting is 1 when auto-rotate is on; a missing setting reads as 0, which means
	 * portrait.
	 */
	public boolean isAutoRotateEnabled() {
		int isEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		
		return isEnabled == 1;
	}
	
	/**
	 * Tablets (smallest width 600dp and up) show two panes and narrower dialogs.
	 */
	public boolean isTablet() {
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
	 * case gives false.
	 */
	public boolean hasMapsApp() {
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * When not in call centre mode, clears the menus of the restaurants with menus selected by
	 * isRestaurantAllowed(), removes them from the model and clears the cached fragment references.
	 */
	public void removeRestaurantsWithMenus() {
		if (isCallCentreMode() || model.restaurantsWithMenus.size() == 0) {
			return;
		}
		
		Iterator<Restaurant> restaurantsIterator = model.restaurantsWithMenus.iterator();
		ArrayList<Restaurant> removedRestaurants = new ArrayList<Restaurant>();
		
		while (restaurantsIterator.hasNext()) {
			Restaurant r = restaurantsIterator.next();
			
			if (isRestaurantAllowed(r)) {
				r.setMenu(null);
				removedRestaurants.add(r);
			}
		}
		
		model.restaurantsWithMenus.removeAll(removedRestaurants);
		
		MenuItemsListFragment cachedMenuFragment = (MenuItemsListFragment) getCachedFragment(MenuItemsListFragment.class);
		
		if (cachedMenuFragment != null) {
			cachedMenuFragment.category = null;
		}
		
		// The restaurant is cleared only on a cached RestaurantFragment that is not currently
		// displayed, so the visible screen keeps its data.
		RestaurantFragment cachedRestaurantFragment = (RestaurantFragment) getCachedFragment(RestaurantFragment.class);
		
		if (cachedRestaurantFragment != null && cachedRestaurantFragment != currentFragment) {
			cachedRestaurantFragment.restaurant = null;
		}
	}
	
	private boolean isRestaurantAllowed(Restaurant restaurant) {
		boolean allowed = true;
		
		if (model.selectedRestaurant != null && model.selectedRestaurant.getIdRestaurant() == restaurant.getIdRestaurant()) {
			if (!(currentFragment instanceof RestaurantsFragment)) {
				if (currentFragment instanceof RestaurantFragment) {
				} else {
				}
			}
		}
		
		return allowed;
	}
	
	/**
	 * Matches by menu item id and returns the first match. Categories with a null item list or id
	 * 0 are skipped, and null is returned when nothing matches; menu.getCategories() must not be
	 * null.
	 */
	public MenuItem findMenuItem(MenuItem searchMenuItem, za.co.zalrenor.model.Menu menu) {
		int idMenuItem = searchMenuItem.getIdMenuItem();
		
		for (Category c : menu.getCategories()) {
			if (c.getMenuItems() == null || c.getIdCategory() == 0) {
				continue;
			}
			
			for (MenuItem item : c.getMenuItems()) {
				if (item.getIdMenuItem() == idMenuItem) {
					return item;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Caches the first non-null lookup; while the fragment cannot be found, each call looks it up
	 * again and returns null.
	 */
	public FooterTabFragment getFooterTabFragment() {
		if (footerTabFragment == null) {
			footerTabFragment = (FooterTabFragment) getFragment(FooterTabFragment.class);
		}
		
		return footerTabFragment;
	}
	
	public FooterTabBarFragment getFooterTabBarFragment() {
		if (footerTabBarFragment == null) {
			footerTabBarFragment = (FooterTabBarFragment) getFragment(FooterTabBarFragment.class);
		}
		
		return footerTabBarFragment;
	}
	
	public CheckoutFragment getCheckoutFragment() {
		if (checkoutFragment == null) {
			checkoutFragment = (CheckoutFragment) getFragment(CheckoutFragment.class);
		}
		
		return checkoutFragment;
	}
	
	public AddressFragment getAddressFragment() {
		if (addressFragment == null) {
			addressFragment = (AddressFragment) getFragment(AddressFragment.class);
		}
		
		return addressFragment;
	}
	
	public OrderSummaryFragment getOrderSummaryFragment() {
		if (orderSummaryFragment == null) {
			orderSummaryFragment = (OrderSummaryFragment) getFragment(OrderSummaryFragment.class);
		}
		
		return orderSummaryFragment;
	}
	
	public AddressBookFragment getAddressBookFragment() {
		if (addressBookFragment == null) {
			addressBookFragment = (AddressBookFragment) getFragment(AddressBookFragment.class);
		}
		
		return addressBookFragment;
	}
	
	public DispatchFragment getDispatchFragment() {
		if (dispatchFragment == null) {
			dispatchFragment = (DispatchFragment) getFragment(DispatchFragment.class);
		}
		
		return dispatchFragment;
	}
	
	public DriversFragment getDriversFragment() {
		if (driversFragment == null) {
			driversFragment = (DriversFragment) getFragment(DriversFragment.class);
		}
		
		return driversFragment;
	}
	
	public DispatchFragment2 getDispatchFragment2() {
		if (dispatchFragment2 == null) {
			dispatchFragment2 = (DispatchFragment2) getFragment(DispatchFragment2.class);
		}
		
		return dispatchFragment2;
	}
	
	public HistoryDetailFragment getHistoryDetailFragment() {
		if (historyDetailFragment == null) {
			historyDetailFragment = (HistoryDetailFragment) getFragment(HistoryDetailFragment.class);
		}
		
		return historyDetailFragment;
	}
	
	public OrderHistoryFragment getOrderHistoryFragment() {
		if (orderHistoryFragment == null) {
			orderHistoryFragment = (OrderHistoryFragment) getFragment(OrderHistoryFragment.class);
		}
		
		return orderHistoryFragment;
	}
	
}
