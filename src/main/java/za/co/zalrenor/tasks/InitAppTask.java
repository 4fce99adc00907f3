package za.co.zalrenor.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.appetite.conclude.co.za.R;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.Date;

import za.co.zalrenor.adapters.BigDecimalAdapter;
import za.co.zalrenor.adapters.DateDeserializer;
import za.co.zalrenor.adapters.IntegerAdapter;
import za.co.zalrenor.config.DeviceInfo;
import za.co.zalrenor.logging.DiscountCalculator;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.LoadingDialog;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.LocalStorage;
import za.co.zalrenor.model.Model;
import za.co.zalrenor.tasks2.TaskManager;

/**
 * Creates the app-wide objects, then registers fragments, sets the ready flag and starts startup
 * tasks in onPostExecute.
 */
public class InitAppTask extends BackgroundTask
{
	/**
	 * getColor(int) is deprecated on newer API levels.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void doInBackground()
	{
		app.model = new Model();
		app.localStorage = new LocalStorage();
		app.loadingDialog = new LoadingDialog();

		app.isLandscape = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		app.inputMethodManager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		app.discountCalculator = new DiscountCalculator();
		app.model.headerBackgroundColor = app.getResources().getColor(R.color.red_one);

		// Registers custom Gson adapters for Date, Integer and BigDecimal values.
		app.gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateDeserializer())
		.registerTypeAdapter(Integer.class, new IntegerAdapter())
		.registerTypeAdapter(BigDecimal.class, new BigDecimalAdapter())
		.create();

		// Order matters: configureUserAgent reads osVersion and appVersion, so
		// configureAppVersion must run first.
		configureAppVersion();
		configureUserAgent();
		configureShortDelay();
		// Opened last: it sets state.isActive, after which fragments run onReady at once.
		app.initServices();
	}

	private void configureAppVersion()
	{
		// osVersion holds the OS release, and appVersion holds the package version name.
		DeviceInfo.osVersion = Build.VERSION.RELEASE;

		try
		{
			 DeviceInfo.appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			 Logger.logInfo("Strange: setting app version now to: " + DeviceInfo.appVersion);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, appVersion keeps its prior value and the user agent is built from
			// that value.
			e.printStackTrace();
		}

		// densityDpi receives the screen density in dpi.
		DeviceInfo.densityDpi = app.getResources().getDisplayMetrics().densityDpi;
	}

	private void configureUserAgent()
	{
		// For example, "ANDROID / 13 / 2.1.0 (gzip)" for OS release 13 and version name 2.1.0.
		TaskManager.userAgent = "ANDROID / " + DeviceInfo.osVersion + " / " + DeviceInfo.appVersion + " (gzip)";
	}

	private void configureShortDelay()
	{
		BaseFragment.exitDelay = app.getResources().getInteger(R.integer.short_delay);
	}

	@Override
	protected void onPostExecute()
	{
		for (BaseFragment fragment : app.fragmentList)
		{
			app.uiTaskLauncher.postFragment(fragment);
		}
		app.fragmentList.clear();

		// ready is set only after all preloaded fragments are registered with the router.
		app.state.isActive = true;
		app.taskScheduler.runLoadRestaurantsTask();
		app.taskScheduler.runRefreshTagsTask();
		// A terms-and-conditions version of 0 triggers a sync.
		if (app.model.legal.getTermsAndConditions().getVersion() == 0)
		{
			app.backend.syncTermsAndConditions();
		}
		// Fires the OnTasksDone listener when no UI task was posted.
		app.processNextUiTask();
	}
}
