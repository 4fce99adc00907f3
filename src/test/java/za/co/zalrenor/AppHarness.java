package za.co.zalrenor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import za.co.zalrenor.backend.BackendServer;
import za.co.zalrenor.backend.Store;
import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.MenuCategoriesFragment;
import za.co.zalrenor.fragment.MenuItemFragment;
import za.co.zalrenor.fragment.MenuItemsContainerFragment;
import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.fragment.RestaurantsFragment;
import za.co.zalrenor.fragment.WelcomeFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.TaskManager;
import za.co.zalrenor.widget.RenderListenerHost;
import za.co.zalrenor.widget.RestaurantCardView;

/** Starts the backend stand-in and App in Robolectric, and drives App as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected BackendServer backend;
    protected ActivityController<App> controller;
    protected App app;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        TaskManager.serverUrl = backend.getUrl();
        Choreographer.getInstance().postFrameCallback(drawFrame);
    }

    /**
     * Robolectric lays views out but never draws them, so the views that report being drawn
     * (RenderListenerHost) never did, and a RefreshFragmentTask queued before the splash's
     * tasks-done held the UI-task queue for good. Each frame, their onDraw runs when they are
     * shown, as on a device (only their own onDraw: drawing the whole tree would also step the
     * animations Robolectric already runs).
     */
    private final Choreographer.FrameCallback drawFrame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            App current = App.getInstance();
            if (current != null && current.getWindow().getDecorView().isAttachedToWindow()) {
                drawShown(current.getWindow().getDecorView());
            }
            Choreographer.getInstance().postFrameCallbackDelayed(this, 16);
        }
    };

    private static void drawShown(View v) {
        if (v instanceof RenderListenerHost && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) {
            try {
                Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
                onDraw.setAccessible(true);
                onDraw.invoke(v, new Canvas());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            drawShown(((ViewGroup) v).getChildAt(i));
        }
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            closeApp();
        }
        backend.stop();
    }

    /**
     * Lets the app's background work (tasks on its executors and threads, and what they post back)
     * finish, then closes App: work still running would otherwise meet the next App instance.
     */
    protected void closeApp() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = appThreadsBusy() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        controller.pause().stop().destroy();
    }

    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("za.co.zalrenor.")
                        && !frame.getClassName().startsWith("za.co.zalrenor.backend.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Launches App and waits until the splash has handed over to the first screen. */
    protected App launch() {
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        waitFor("the first screen after the splash", () -> app.currentFragment != null
                && !app.currentFragment.getClass().getSimpleName().equals("SplashFragment")
                && !app.isTransitionInProgress());
        return app;
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + screenName());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitForScreen(Class<? extends BaseFragment> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(app.currentFragment) && !app.isTransitionInProgress());
    }

    protected void settle() {
        waitFor("idle", () -> true);
    }

    protected String screenName() {
        return app == null || app.currentFragment == null ? "none" : app.currentFragment.getClass().getSimpleName();
    }

    /** A view of the screen shown now. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View v = app.currentFragment.fragmentView.findViewById(id);
        if (v == null) {
            v = app.findViewById(id);
        }
        if (v == null) {
            fail("no view " + app.getResources().getResourceEntryName(id) + " on " + screenName());
        }
        return (T) v;
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        View v = view(id);
        if (!v.performClick()) {
            fail("view " + app.getResources().getResourceEntryName(id) + " did not take the click on " + screenName());
        }
        settle();
    }

    /** From Welcome, opens the login screen. */
    protected void openLogin() {
        waitForScreen(WelcomeFragment.class);
        click(R.id.loginButton);
        waitForScreen(LoginFragment.class);
    }

    /** Launches App and logs in from Welcome, as a user does; waits for the restaurants screen. */
    protected void logIn(String email, String password) {
        launch();
        openLogin();
        type(R.id.emailEditText, email);
        type(R.id.passwordEditText, password);
        click(R.id.loginButton);
        waitForScreen(RestaurantsFragment.class);
    }

    /** Touches v at (x, y) and lifts the finger. */
    protected void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps the right end of a header bar: the person icon, or Done. */
    protected void tapRightEnd(View bar) {
        tap(bar, bar.getWidth() - 5, bar.getHeight() / 2f);
    }

    /** Opens the profile with the person icon at the right end of the header bar. */
    /** No request looks customers up in this app, so a call-centre test makes the caller the selected customer. */
    protected void selectCustomer(int idUser) {
        synchronized (backend.getStore()) {
            app.model.setCurrentSelectedUser(app.gson.fromJson(Store.view(backend.getStore().user(idUser)), User.class));
        }
    }

    /** The row of a list whose text view (by id) contains the text, or null. */
    protected View row(int listId, int textId, String text) {
        ViewGroup list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** From the restaurant list: opens the restaurant, its menu and one category. */
    protected ListView openCategory(ListView restaurants, String restaurant, String category) {
        row(restaurants, R.id.restaurantName, restaurant).performClick();
        settle();
        return openMenuCategory(category);
    }

    /** From the restaurant screen (shown or on its way): opens its menu and one category. */
    protected ListView openMenuCategory(String category) {
        waitForScreen(RestaurantFragment.class);
        click(R.id.menuButton);
        waitForScreen(MenuCategoriesFragment.class);
        ListView categories = view(R.id.menuListView);
        waitFor("the menu", () -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        row(categories, R.id.categoryTextView, category).performClick();
        waitForScreen(MenuItemsContainerFragment.class);
        return view(R.id.menuItemsListView);
    }

    /** The row of a list (by its adapter) whose text view (by id) shows the text. */
    protected View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    protected void openItem(ListView items, String name) {
        row(items, R.id.nameTextView, name).performClick();
        waitForScreen(MenuItemFragment.class);
    }

    protected void openProfile() {
        tapRightEnd(view(R.id.headerBar));
        waitForScreen(ProfileFragment.class);
    }

    protected void pressBack() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The alert shown now (the app's alert dialog, with a message), or null. */
    protected Dialog alert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.message) != null) {
                return d;
            }
        }
        return null;
    }

    protected String alertMessage() {
        Dialog d = alert();
        return d == null ? null : ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    /** Presses a button of the alert shown now. */
    protected void answer(int button) {
        assertNotNull("no alert shown", alert());
        alert().findViewById(button).performClick();
        settle();
    }

    /** Opens these restaurants all day, so that a test does not depend on the time it runs. */
    protected void openAllDay(int... idRestaurants) {
        synchronized (backend.getStore()) {
            for (int id : idRestaurants) {
                backend.getStore().restaurant(id).add("_hours", JsonParser.parseString("[\"00:00:00\", \"23:59:59\"]"));
            }
        }
    }

    /** Operating hours of a special: all day, every day of the week. */
    protected static String allWeek() {
        StringBuilder b = new StringBuilder();
        for (int day = 1; day <= 7; day++) {
            b.append(day == 1 ? "" : ",").append("{\"idOperatingHour\": ").append(900 + day)
                    .append(", \"open\": \"00:00:00\", \"close\": \"23:59:59\", \"idWeekDay\": ").append(day).append("}");
        }
        return b.toString();
    }

    /** The view showing this text, in v or below it. */
    protected static View option(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = option(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the option with this label in a choice widget. */
    protected void choose(int id, String label) {
        ViewGroup choice = view(id);
        for (int i = 0; i < choice.getChildCount(); i++) {
            View v = choice.getChildAt(i);
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                assertTrue(v.performClick());
                settle();
                return;
            }
        }
        fail("no option " + label);
    }

    /** The restaurant names the list on screen shows. */
    protected Set<String> shownRestaurants() {
        Set<String> names = new TreeSet<>();
        if (!(app.currentFragment instanceof RestaurantsFragment)) return names;
        ListView list = view(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View card = adapter.getView(i, null, list);
            if (card instanceof RestaurantCardView) {
                names.add(((TextView) card.findViewById(R.id.restaurantName)).getText().toString());
            }
        }
        return names;
    }
}
