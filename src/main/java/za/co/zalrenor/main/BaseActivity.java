/*
 * Base activity that runs single-instance fragment navigation: fragments are created by
 * reflection, cached per class, and swapped by switchFragment, which keeps a back stack of classes
 * rather than instances. A switch requested while the soft keyboard is open is parked in
 * pendingFragment, the keyboard is hidden, and setKeyboardShown(false) replays the switch. Each
 * switch raises transitionInProgress, which stays raised until endTransition is called and blocks
 * showFragmentInternal and goBack meanwhile. The activity also runs a one-at-a-time UI task queue,
 * forwards keyboard and orientation changes to listeners while marking the other cached fragments
 * for rebuild, and caches system services and screen widths.
 */
package za.co.zalrenor.main;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.appetite.conclude.co.za.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registers itself in onCreate as the default uncaught exception handler for every thread; as an
 * abstract class it leaves uncaughtException to subclasses.
 */
public abstract class BaseActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler {
	public interface OnKeyboardStateListener { void onKeyboardStateChanged(boolean isOpen); }
	public interface OnOrientationChangeListener { void onOrientationChanged(boolean isLandscape); }
	public interface OnTasksDoneListener { void onTasksDone(); }

	public LayoutInflater layoutInflater;
	public InputMethodManager inputMethodManager;
	public BaseFragment pendingFragment = null;
	public boolean pendingAddToBackStack = true;
	public BaseFragment currentFragment = null;
	public BaseFragment previousFragment;
	public BaseFragment nextFragment;
	public BaseFragment lastShownFragment;
	public ViewGroup rootLayout;

	/**
	 * Classes to return to, bottom at index 0; goBack shows the top entry, and the switch that
	 * follows pops it.
	 */
	private Stack<Class> backStack = new Stack<>();
	/**
	 * One instance per fragment class, filled by createCachedFragment; nothing in this class
	 * removes entries.
	 */
	public Map<Class, BaseFragment> fragmentCache = new HashMap<>();
	public List<OnOrientationChangeListener> orientationListeners = new ArrayList<>();
	public List<OnKeyboardStateListener> keyboardListeners = new ArrayList<>();
	public ArrayList<BaseFragment> fragmentList = new ArrayList<>();
	public boolean isLandscape = false;
	public boolean isKeyboardShown = false;
	public boolean hasKeyboardListeners = false;
	/**
	 * When set, the next switch removes the incoming fragment's class, and every class above it,
	 * from the back stack, then clears the flag.
	 */
	public boolean removeCurrentFromStack = false;
	/**
	 * Classes queued by pushPendingClass; the next switch moves them onto backStack above the
	 * outgoing fragment.
	 */
	private Stack pendingBackStack = new Stack<>();
	/**
	 * Fragment classes to preload (BaseFragment.syncPreloadedClasses).
	 */
	public Stack<Class> pendingStack = new Stack<>();
	private boolean transitionInProgress = false;
	private ArrayList<Runnable> uiTasks = new ArrayList<>();
	private ArrayList<Runnable> priorityUiTasks = new ArrayList<>();
	/**
	 * Public so it can be reset from outside; while it is true, processNextUiTask does nothing.
	 */
	public boolean isProcessingUiTask = false;
	/**
	 * Stays 0 until setStatusBarHeight is called; nothing here measures it.
	 */
	private int statusBarHeight = 0;

	private ConnectivityManager connectivityManager = null;
	private LocationManager locationManager = null;
	private NotificationManager notificationManager = null;
	public BluetoothAdapter bluetoothAdapter = null;
	private int reserved = 0;
	/**
	 * 0 means not read yet; getScreenWidth fills each width on first use in that orientation.
	 */
	private int landscapeWidth = 0;
	private int portraitWidth = 0;

	private OnTasksDoneListener tasksDoneListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Routes every thread's uncaught exceptions to this activity.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void setContentView(int layoutResId) {
		// Goes straight to the window and then looks up R.id.rootLayout, so the layout must
		// contain that id or rootLayout is null.
		getWindow().setContentView(layoutResId);
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
	}

	public boolean hasFragment(Class fragmentClass) {
		return fragmentCache.get(fragmentClass) != null;
	}

	public BaseFragment getCachedFragment(Class fragmentClass) {
		return fragmentCache.get(fragmentClass);
	}

	public BaseFragment getFragment(Class fragmentClass) {
		return resolveFragment(fragmentClass, true);
	}

	public BaseFragment resolveFragment(Class fragmentClass, boolean withRenderListener) {
		// The Java Class reference is used as the unique ID for the cache
		return createCachedFragment(fragmentClass, withRenderListener);
	}

	public BaseFragment getOrCreateFragment(Class fragmentClass) {
		return createCachedFragment(fragmentClass, true);
	}

	/**
	 * The Class is the cache key, so each fragment class has at most one instance, and
	 * withRenderListener only matters on the call that creates it. If construction fails, nothing is
	 * cached and null is returned, so the next call tries again. If initialize throws, the new
	 * instance is returned but not cached.
	 */
	public BaseFragment createCachedFragment(Class fragmentClass, boolean withRenderListener) {
		BaseFragment baseFragment = fragmentCache.get(fragmentClass);
		if (baseFragment == null) {
			try {
				baseFragment = instantiateFragment(fragmentClass);
				baseFragment.initialize(withRenderListener);
				fragmentCache.put(fragmentClass, baseFragment);
				baseFragment.onCached();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baseFragment;
	}

	/**
	 * Needs a public no-argument constructor; any reflective failure is printed and yields null,
	 * which createCachedFragment then leaves uncached.
	 */
	private BaseFragment instantiateFragment(Class classResource) {
		BaseFragment baseFragment = null;
		try {
			Constructor constructor = classResource.getConstructor();
			baseFragment = (BaseFragment) constructor.newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return baseFragment;
	}

	public void showFragment(Class<?> fragmentClass) {
		showFragmentInternal(fragmentClass, true);
	}

	/**
	 * Resolves without a render listener, and that flag only counts if this call creates the
	 * fragment. A request made during a transition is dropped and only logged.
	 */
	public void showFragmentInternal(Class<?> fragmentClass, boolean addToBackStack) {
		if (!transitionInProgress) {
			switchFragment(resolveFragment(fragmentClass, false), addToBackStack);
		}
		else {
			Logger.logInfoWithTag("FragmentActivity", "show", "animationInProgress: " + transitionInProgress);
		}
	}

	/**
	 * Order matters: the back stack is updated and pending classes are flushed before
	 * currentFragment changes, pending removal then runs against the new fragment, the old
	 * screen's queued UI tasks are discarded, and only then is the old fragment hidden and the new
	 * one shown. Forward example: stack [A], current B, show C pushes B, giving [A, B]. Back
	 * example: stack [A, B], current C, addToBackStack false pops B, giving [A], and C is not
	 * pushed.
	 */
	protected void switchFragment(BaseFragment toFragment, boolean addToBackStack) {
		// Recorded even when the switch is refused or deferred.
		nextFragment = toFragment;
		if (toFragment != currentFragment && canSwitchTo(toFragment, addToBackStack)) {
			transitionInProgress = true;

			// Deferred: closing the keyboard reaches setKeyboardShown(false), which posts this
			// switch again; the raised transitionInProgress does not block that replay because
			// switchFragment does not check it.
			if (isKeyboardShown) {
				pendingFragment = toFragment;
				pendingAddToBackStack = addToBackStack;
				hideKeyboard();
			}
			else {
				// The top entry is the fragment being returned to, so it leaves the stack as it
				// becomes current.
				if (!addToBackStack && backStack.size() > 0) {
					backStack.pop();
				}
				if (currentFragment != null) {
					// Fragments that refuse back navigation are never recorded, so Back skips over
					// them.
					if (addToBackStack && currentFragment.allowsBack()) {
						backStack.push(currentFragment.getClass());
					}
					previousFragment = currentFragment;
				}

				flushPendingStack();
				setCurrentFragment(toFragment);
				processPendingRemoval();
				clearUiTasks();
				if (previousFragment != null) {
					previousFragment.hide();
				}

				toFragment.show();
			}
		}
	}

	private boolean canSwitchTo(BaseFragment toFragment, boolean addToBackStack) {
		return currentFragment == null || currentFragment.canNavigateTo(toFragment, addToBackStack);
	}

	private void setCurrentFragment(BaseFragment toFragment) {
		currentFragment = toFragment;
		lastShownFragment = currentFragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed whenever the stack has entries, even if goBack then declines because a
		// transition is running or canPop is false.
		if (keyCode == KeyEvent.KEYCODE_BACK && !backStack.isEmpty()) {
			goBack();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void goBack() {
		if (!backStack.isEmpty() && !transitionInProgress && currentFragment.canPop()) {
			notifyBackPressed();
			showFragmentInternal(backStack.peek(), false);
		}
	}

	public void hideKeyboard() {
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			// With the keyboard up the soft input is hidden, which later comes back through
			// setKeyboardShown; otherwise, or with no inputMethodManager, focus is only cleared.
			if (isKeyboardShown && inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			else {
				currentFocus.clearFocus();
			}
		}
	}

	public void showSoftKeyboard(View v) {
		// Requires inputMethodManager to be set, as it is used without a null check.
		v.requestFocus();
		inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public void addOrientationListener(OnOrientationChangeListener listener) {
		orientationListeners.add(listener);
	}

	public void removeOrientationListener(OnOrientationChangeListener listener) {
		orientationListeners.remove(listener);
	}

	public void addKeyboardListener(OnKeyboardStateListener listener) {
		keyboardListeners.add(listener);
		// hasKeyboardListeners follows whether the list has entries; removeKeyboardListener clears
		// it when the last one goes.
		hasKeyboardListeners = true;
	}

	public void removeKeyboardListener(OnKeyboardStateListener listener) {
		keyboardListeners.remove(listener);
		if (keyboardListeners.isEmpty()) {
			hasKeyboardListeners = false;
		}
	}

	/**
	 * Call order: other cached fragments are marked needsRecreate, the current one drops its
	 * preloaded classes, a parked switch is posted, and listeners are notified at once, so they
	 * react before the posted switch hides the old fragment. Requires currentFragment to be set.
	 */
	public void setKeyboardShown(boolean isKeyboardShown) {
		this.isKeyboardShown = isKeyboardShown;

		markFragmentsStale();

		currentFragment.unloadPreloadedClasses();

		if (!this.isKeyboardShown && pendingFragment != null) {
			// Posted rather than run inline so the switch happens after this call and its
			// listeners have finished.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switchFragment(pendingFragment, pendingAddToBackStack);
					pendingFragment = null;
				}
			}, 1);
		}

		for (OnKeyboardStateListener listener : keyboardListeners) {
			listener.onKeyboardStateChanged(isKeyboardShown);
		}
	}

	/**
	 * The current fragment is the only one left unmarked.
	 */
	public void markFragmentsStale() {
		for (Map.Entry<Class, BaseFragment> entry : fragmentCache.entrySet()) {
			BaseFragment baseFragment = entry.getValue();
			if (baseFragment != currentFragment) {
				baseFragment.needsRecreate = true;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean wasLandscape = isLandscape;
		isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

		// Only a real change between portrait and landscape marks fragments and notifies
		// listeners; other configuration changes are only logged.
		if (isLandscape != wasLandscape) {
			markFragmentsNeedReload();
			currentFragment.unloadPreloadedClasses();

			for (OnOrientationChangeListener listener : orientationListeners) {
				listener.onOrientationChanged(isLandscape);
			}
		}
		else {
			Logger.logInfoWithTag("FragmentActivity", "onConfigurationChanged", "currentFocus: " + getCurrentFocus());
		}
	}

	/**
	 * Same walk as markFragmentsStale, but sets needsUpdate instead.
	 */
	private void markFragmentsNeedReload() {
		for (Map.Entry<Class, BaseFragment> entry : fragmentCache.entrySet()) {
			BaseFragment baseFragment = entry.getValue();
			if (baseFragment != currentFragment) {
				baseFragment.needsUpdate = true;
			}
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Names come out in stack order, bottom first.
	 */
	protected String[] getBackStackNames() {
		int count = backStack.size();
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = backStack.get(i).getName();
		}
		return ids;
	}

	private void flushPendingStack() {
		// Iteration runs bottom to top, so classes land on backStack in the order they were
		// pushed, and each is removed from the pending stack as it moves.
		Iterator iterator = pendingBackStack.iterator();
		while (iterator.hasNext()) {
			((Stack) backStack).push(iterator.next());
			iterator.remove();
		}
	}

	public void clearBackStack() {
		backStack.clear();
	}

	public void pushPendingClass(Class classResource) {
		pendingBackStack.push(classResource);
	}

	public void pushBackStack(Class classResource) {
		backStack.push(classResource);
	}

	/**
	 * Inserts just above the first entry equal to matchingClassResource. Example: [A, B, C] with X
	 * after A gives [A, X, B, C]. With no match, or a match at the top, the loop ends without
	 * inserting.
	 */
	public void insertBackStackEntryAfter(Class newClassResource, Class matchingClassResource) {
		boolean foundMatch = false;
		for (int i = 0; i < backStack.size(); i++) {
			if (foundMatch) {
				backStack.add(i, newClassResource);
				break;
			}
			else if (backStack.get(i) == matchingClassResource) {
				foundMatch = true;
			}
		}
	}

	private void processPendingRemoval() {
		if (removeCurrentFromStack) {
			removeCurrentFromStack = false;
			removeFromBackStack(currentFragment.getClass());
		}
	}

	/**
	 * Drops the first matching entry and everything above it. Example: [A, B, C, D] with B gives
	 * [A]; without a match nothing changes.
	 */
	public void removeFromBackStack(Class classResource) {
		Iterator<Class> iterator = backStack.iterator();
		boolean foundMatch = false;
		while (iterator.hasNext()) {
			Class fragmentClass = iterator.next();
			if (foundMatch) {
				iterator.remove();
			}
			else if (fragmentClass == classResource) {
				foundMatch = true;
				iterator.remove();
			}
		}
	}

	private void notifyBackPressed() {
		if (currentFragment.headerBar != null) {
			// Captured so the delayed reset reaches this fragment's header even if currentFragment
			// changes within the 250 ms.
			final BaseFragment fragment = currentFragment;
			fragment.headerBar.setBackPressed(true);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragment.headerBar.setBackPressed(false);
				}
			}, 250);
		}
	}

	/**
	 * getFragment creates and caches the top fragment if needed, so asking for the title can
	 * instantiate a fragment.
	 */
	public BaseFragment getTopFragment() {
		if (backStack.size() == 0) {
			return null;
		}
		else {
			int topElementIndex = backStack.size() - 1;
			Class fragmentClass = backStack.get(topElementIndex);
			return getFragment(fragmentClass);
		}
	}

	public String getTopFragmentTitle() {
		BaseFragment parentFragment = getTopFragment();
		if (parentFragment == null) {
			// With an empty back stack the generic back label is used.
			return getString(R.string.back);
		}
		else {
			return parentFragment.getTitle();
		}
	}

	public void postUiTask(Runnable task) {
		postUiTaskWithPriority(task, 0);
	}

	/**
	 * Priority 1 goes to the priority queue and any other value to the normal queue; both are
	 * first-in first-out and are cleared on every fragment switch.
	 */
	public void postUiTaskWithPriority(Runnable task, int priority) {
		if (priority == 1) {
			priorityUiTasks.add(task);
		}
		else {
			uiTasks.add(task);
		}

		processNextUiTask();
	}

	public void clearUiTasks() {
		uiTasks.clear();
		priorityUiTasks.clear();
	}

	/**
	 * Runs at most one task per call, priority queue first. The flag stays true after the task
	 * runs, so the next task starts only once isProcessingUiTask is set back to false and this
	 * method is called again; finding both queues empty resets the flag and fires the tasks-done
	 * listener. Example: posting T1 then T2 runs T1 at once, and T2 waits for that reset and call.
	 */
	public void processNextUiTask() {
		Logger.logInfoWithTag("FragmentActivity", "processNextUiTask", "Start...");
		if (!isProcessingUiTask) {
			Logger.logInfoWithTag("FragmentActivity", "processNextUiTask",
					"Inside... priorityUiTasks: " + priorityUiTasks.size() + " uiTasks: " + uiTasks.size());
			isProcessingUiTask = true;
			Runnable runnable = null;

			if (!priorityUiTasks.isEmpty()) {
				runnable = priorityUiTasks.remove(0);
			}
			else if (!uiTasks.isEmpty()) {
				runnable = uiTasks.remove(0);
			}

			if (runnable != null) {
				runnable.run();
			}
			else {
				// ALL DONE!!!
				isProcessingUiTask = false;
				Logger.logInfoWithTag("FragmentActivity", "processNextUiTask",
						"ALL TASKS ARE NOW DONE.. onTasksDoneListener: " + tasksDoneListener);
				if (tasksDoneListener != null) {
					tasksDoneListener.onTasksDone();
				}
			}
		}
	}

	public boolean isNetworkConnected() {
		NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	private ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	public LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		return locationManager;
	}

	public int getScreenHeight() {
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Each orientation's width is read once and then cached, keyed on isLandscape as tracked by
	 * onConfigurationChanged.
	 */
	public int getScreenWidth() {
		if (isLandscape) {
			if (landscapeWidth == 0) {
				landscapeWidth = getWindowManager().getDefaultDisplay().getWidth();
			}
			return landscapeWidth;
		}
		else {
			if (portraitWidth == 0) {
				portraitWidth = getWindowManager().getDefaultDisplay().getWidth();
			}
			return portraitWidth;
		}
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	/**
	 * The only place here that clears transitionInProgress; until it is called,
	 * showFragmentInternal and goBack do nothing.
	 */
	public void endTransition() {
		transitionInProgress = false;
	}

	public boolean isTransitionInProgress() {
		return transitionInProgress;
	}

	public void setTasksDoneListener(OnTasksDoneListener listener) {
		tasksDoneListener = listener;
	}

}
