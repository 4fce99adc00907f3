/*
 * Provides a view-based screen model without Android's Fragment class. Each subclass names a
 * layout or an existing view id, an optional parent class, child classes and enter/exit
 * animations. initialize resolves the parent, attaches the view under the parent's view or
 * app.rootLayout, and either calls onReady or queues itself in app.fragmentList until the app is
 * active. show and hide walk up to the parents and down to the children, toggling visibility,
 * animations and pause hooks. An enter finishes after the enter animation ends, or after 50 ms
 * when animations are disabled. It then queues preload classes on app.pendingStack, and hides and
 * resumes app.previousFragment.
 */
package za.co.zalrenor.main;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.widget.HeaderBar;
import za.co.zalrenor.widget.RenderCompleteListener;
import za.co.zalrenor.widget.RenderListenerHost;
import za.co.zalrenor.widget.SmartEditText;

public abstract class BaseFragment implements RenderCompleteListener
{

    public View fragmentView = null;
    public ViewGroup container = null;
    public BaseFragment parentFragment = null;
    /**
     * Classes looked up through app.getFragment; they are shown, hidden, paused, resumed and
     * pre-entered along with this fragment.
     */
    protected ArrayList<Class> childClasses = new ArrayList<Class>();
    public HeaderBar headerBar = null;
    public boolean needsUpdate = false;
    public boolean needsRecreate = false;
    public boolean enabled = true;
    public boolean showBackLabel = true;
    protected boolean hasHeaderBar = true;
    protected App app = App.getInstance();
    protected Class<?> parentClass = null;
    /**
     * -1 means unset; initialize needs either layoutResId or viewId and logs an error if both are
     * -1.
     */
    protected int layoutResId = -1;
    protected int enterAnimResId = -1;
    protected int exitAnimResId = -1;
    protected int viewId = -1;
    protected boolean bringToFrontOnShow = true;
    protected boolean hideOnExit = true;
    protected Animation enterAnimation = null;
    protected Animation exitAnimation = null;
    /**
     * Static, so it is shared by all fragments: the delay in milliseconds between the end of the
     * enter animation and finishExit.
     */
    public static int exitDelay = 0;

    /**
     * Each class is checked against the fragment cache when an enter finishes; see
     * syncPreloadedClasses.
     */
    protected ArrayList<Class> preloadClasses = new ArrayList<Class>();
    private Runnable deferredRunnable = null;
    private Runnable exitRunnable = null;
    /**
     * Guards show against re-entry; hide clears it.
     */
    protected boolean active = false;
    private boolean withRenderListener = false;



    public void initialize(boolean withRenderListener)
    {

        this.withRenderListener = withRenderListener;

        // Must come before getParentContainer, which reads parentFragment to choose the container.
        parentFragment = getParentFragment();
        container = getParentContainer();
        revealParent();

        if (layoutResId == -1 && viewId == -1)
        {
            Log.e("Fragment", "Either the layoutResourceID or the viewID must be specified: " + toString());
        }
        else
        {
            loadAnimations();
            attachView();

            findHeaderBar();

            // If the app state is not yet active, the fragment is queued in app.fragmentList and
            // onReady is not called here.
            if (app.state.isActive)
            {
                onReady();
            }
            else
            {
                app.fragmentList.add(this);
            }
        }
    }

    protected void attachView()
    {
        if (viewId != -1)
        {
            // A view id reuses a view already inside the container: nothing is inflated or added,
            // and no render listener is attached.
            fragmentView = container.findViewById(viewId);
        }
        else
        {
            fragmentView = inflateView();

            if(withRenderListener && fragmentView instanceof RenderListenerHost)
                ((RenderListenerHost)fragmentView).setOnRenderCompleteListener(this);

            addViewToContainer();

        }
    }

    protected View inflateView()
    {
        // Passing the container with attach false gives the view the container's layout params
        // without adding it; addViewToContainer adds it.
        return app.layoutInflater.inflate(layoutResId, container, false);
    }

    protected void addViewToContainer()
    {
        // Index 0 places the new view first among the container's children, so later children draw
        // over it.
        container.addView(fragmentView, 0);
    }

    @Override
    public void onRenderComplete()
    {
        ((RenderListenerHost)fragmentView).clearRenderListener();


        // Lets a view finish rendering once and then hides it if another fragment is current;
        // hideFromParent only acts while this one is inactive.
        if(this != app.currentFragment)
            hideFromParent();
    }

    public void show()
    {

        if (active)
        {
            return;
        }

        if (parentFragment != null)
        {
            // The parent is shown first so its view is visible before this view is made visible.
            parentFragment.show();
        }
        active = true;
        fragmentView.setVisibility(View.VISIBLE);

        if (bringToFrontOnShow)
        {
            fragmentView.bringToFront();
        }

        onEnterTransition();

        showChildren();
        if (headerBar != null)
        {
            headerBar.updateProfileVisibility();
        }
        updateBackLabel();
    }

    private void showChildren()
    {
        for (Class clazz : childClasses)
        {
            BaseFragment fragment = app.getFragment(clazz);
            fragment.show();
        }
    }

    private void hideChildren()
    {
        for (Class clazz : childClasses)
        {
            BaseFragment fragment = app.getFragment(clazz);
            fragment.hide();
        }
    }

    protected void updateBackLabel()
    {
        if (showBackLabel && headerBar != null)
        {
            headerBar.setBackLabel(app.getTopFragmentTitle());
        }
    }

    /**
     * Once animationsDisabled is set, the animation is skipped and finishEnter runs after 50 ms.
     * Otherwise the enter animation's end triggers scheduleFinish.
     */
    protected void onEnterTransition()
    {
        if (app.state.animationsDisabled)
        {
            app.endTransition();
            // Reuses the 50 ms path, so finishEnter still runs even though no animation ends.
            scheduleDeferredUpdate();
        }
        else
        {
            startEnterAnimation();
        }
    }

    /**
     * Unlike show this has no guard, so parents are hidden on every call. Children are hidden
     * before onPause runs.
     */
    public void hide()
    {
        if (parentFragment != null)
            parentFragment.hide();
        active = false;

        // shouldHideOnExit returns true by default; a subclass can return false to leave its view
        // and skip the exit animation.
        if (shouldHideOnExit())
            hideWithExitAnimation();

        hideChildren();
        onPause();
    }

    protected void hideWithExitAnimation()
    {
        if (hideOnExit)
        {
            fragmentView.setVisibility(View.GONE);
            startExitAnimation();
        }
    }

    protected boolean shouldHideOnExit()
    {
        return true;
    }

    public void revealParent()
    {
        if (parentFragment != null)
        {
            parentFragment.fragmentView.setVisibility(View.VISIBLE);
            parentFragment.revealParent();
        }
    }

    /**
     * Climbs while each ancestor is inactive and stops at the first active one. For example, an
     * inactive child under an active parent hides only itself.
     */
    public void hideFromParent()
    {
        if (!active)
        {
            fragmentView.setVisibility(View.GONE);

            if (parentFragment != null)
                parentFragment.hideFromParent();
        }
    }

    public void showFromParent()
    {
        // Unconditional: unlike hideFromParent, it ignores active and makes every ancestor
        // visible.
        fragmentView.setVisibility(View.VISIBLE);

        if (parentFragment != null)
            parentFragment.showFromParent();
    }

    public void scheduleDeferredUpdate()
    {
        // The runnable is created once and reused; new Handler() posts to the looper of the
        // calling thread, so this must run on a thread with a Looper.
        if (deferredRunnable == null)
            deferredRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    finishEnter();
                }
            };

        new Handler().postDelayed(deferredRunnable, 50);
    }

    public boolean isVisible()
    {
        return fragmentView.getVisibility() == View.VISIBLE;
    }

    private void finishEnter()
    {
        preEnter();
        syncPreloadedClasses();

        if (app.previousFragment != null)
        {
            // The previous fragment's view is hidden (if visible and inactive) and then its
            // onResume hook runs.
            if (app.previousFragment.isVisible())
                app.previousFragment.hideFromParent();

            app.previousFragment.onResume();
        }
    }

    protected void onPause()
    {
        // By default it only forwards to each child; onResume does the same.
        for(Class clazz: childClasses)
        {
            BaseFragment fragment = app.getFragment(clazz);
            fragment.onPause();
        }
    }

    protected void onResume()
    {
        for(Class clazz: childClasses)
        {
            BaseFragment fragment = app.getFragment(clazz);
            fragment.onResume();
        }
    }

    protected void preEnter()
    {
        // Children are pre-entered only while animations are enabled.
        if (app.state.animationsDisabled == false)
        {
            for (Class clazz : childClasses)
            {
                BaseFragment fragment = app.getFragment(clazz);
                fragment.preEnter();
            }
        }
    }

    protected void syncPreloadedClasses()
    {

        Class clazz = null;
        BaseFragment fragment = null;
        int size = preloadClasses.size();
        for (int i = 0; i < size; i++)
        {
            clazz = preloadClasses.get(i);
            fragment = app.getCachedFragment(clazz);

            // Not cached yet: queued on app.pendingStack. Cached with a pending update: removed
            // from the stack. Cached and up to date: left as is.
            if (fragment == null)
            {
                app.pendingStack.push(clazz);
            }
            else if (fragment.hasPendingUpdate())
            {
                app.pendingStack.remove(clazz);
            }

        }
    }

    protected void unloadPreloadedClasses()
    {

        Class clazz = null;
        int size = preloadClasses.size();
        for (int i = 0; i < size; i++)
        {
            clazz = preloadClasses.get(i);
            // Removes every preload class from app.pendingStack, whether or not it was queued.
            app.pendingStack.remove(clazz);
        }
    }

    public void startEnterAnimation()
    {
        if (enterAnimation != null)
        {
            runAnimation(enterAnimation);
        }
    }

    public void startExitAnimation()
    {
        if (exitAnimation != null)
        {
            runAnimation(exitAnimation);
        }
    }

    protected void runAnimation(Animation animation)
    {
        // canAnimate returns true by default; a subclass can return false to skip animations
        // without unloading them.
        if (canAnimate())
        {
            fragmentView.startAnimation(animation);
        }
    }

    protected boolean canAnimate()
    {
        return true;
    }

    protected void loadAnimations()
    {
        loadEnterAnimation();
        loadExitAnimation();
    }

    protected void loadEnterAnimation()
    {
        if (enterAnimResId != -1)
        {
            enterAnimation = AnimationUtils.loadAnimation(app, enterAnimResId);
            // Only the enter animation gets this listener; the exit animation from
            // loadExitAnimation has none, so only an enter end finishes a transition.
            enterAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    scheduleFinish();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
        }
    }

    public void scheduleFinish()
    {
        if (exitRunnable == null)
            exitRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    finishExit();
                }
            };
        // The runnable is reused like deferredRunnable, and the delay is the shared exitDelay.
        new Handler().postDelayed(exitRunnable, exitDelay);
    }

    protected void loadExitAnimation()
    {
        if (exitAnimResId != -1)
        {
            exitAnimation = AnimationUtils.loadAnimation(app, exitAnimResId);
        }
    }

    protected void finishExit()
    {
        // Both enter paths end here or in the 50 ms path: the animated path calls endTransition
        // just before finishEnter, while the disabled path calls it 50 ms earlier.
        app.endTransition();
        finishEnter();
    }

    protected void attachAnimationListener(Animation animation)
    {
        // Gives a subclass animation the same end behaviour as the enter animation: scheduleFinish
        // when it ends.
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                scheduleFinish();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }

    protected Animation loadAnimationWithListener(int animResId)
    {
        Animation animation = AnimationUtils.loadAnimation(app, animResId);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                scheduleFinish();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        return animation;
    }

    protected Animation loadAnimation(int animResId)
    {
        return AnimationUtils.loadAnimation(app, animResId);
    }

    private BaseFragment getParentFragment()
    {
        return parentClass != null ? app.getFragment(parentClass) : null;
    }

    protected ViewGroup getParentContainer()
    {
        // With no parent the view goes into app.rootLayout; otherwise the parent's fragmentView
        // must be a ViewGroup for the cast to work.
        return parentFragment == null ? app.rootLayout : (ViewGroup) parentFragment.fragmentView;
    }

    protected void findHeaderBar()
    {
        if (hasHeaderBar)
        {
            // Null when the layout has no headerBar id; show, updateBackLabel and getTitle each
            // check for null.
            headerBar = (HeaderBar) fragmentView.findViewById(R.id.headerBar);
        }
    }

    public boolean allowsBack()
    {
        return true;
    }

    public boolean hasPendingUpdate()
    {
        return needsUpdate || needsRecreate;
    }

    public void clearPendingFlags()
    {
        needsUpdate = false;
        needsRecreate = false;
    }

    public String getTitle()
    {
        // Falls back to "" when there is no header bar.
        return headerBar != null ? headerBar.headerLabel : "";
    }

    public boolean isLandscape()
    {
        Log.e("WIDTH", String.valueOf(fragmentView.getWidth()));
        Log.e("HEIGHT", String.valueOf(fragmentView.getHeight()));

        // Uses the view's laid-out size, so before layout both are 0 and the result is false; each
        // call also logs both sizes at error level.
        return fragmentView.getWidth() > fragmentView.getHeight();
    }

    protected boolean validateField(SmartEditText field)
    {
        boolean result = true;

        // The field is invalid when isValid() is false. The required style is applied only
        // if no error is already shown.
        if (field.isValid() == false)
        {
            result = false;

            if (field.isErrorShown() == false)
                field.applyRequiredStyle();
        }

        return result;
    }

    protected boolean validateFields(ArrayList<SmartEditText> fields)
    {
        boolean result = true;

        // Does not stop at the first failure, so every invalid field gets its required style in
        // one pass.
        for (SmartEditText field : fields)
        {
            boolean isFieldValid = validateField(field);

            if (isFieldValid == false)
            {
                result = false;
            }

        }

        return result;
    }

    protected boolean canNavigateTo(BaseFragment target, boolean addToBackStack)
    {
        return true;
    }

    protected boolean canPop()
    {
        return true;
    }

    /**
     * Called by initialize once the app state is active; empty by default.
     */
    public void onReady()
    {

    }

    public void onKeyDown(int keyCode, KeyEvent event)
    {

    }

    public void onCached()
    {

    }

}
