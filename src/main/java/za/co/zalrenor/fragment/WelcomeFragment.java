/*
 * Entry screen offering register and login buttons, which open RegisterFragment and LoginFragment.
 * In call-centre or dispatcher mode, or once the splash flag is set, it applies a repeating
 * background. In the two modes it also schedules a deferred update and skips its enter animation.
 * The enter animation otherwise runs only after SplashFragment has set app.state.splashFinished.
 * Orientation is locked to portrait while it shows and returned to sensor rotation on pause when
 * auto-rotate is on.
 */
package za.co.zalrenor.fragment;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.appetite.conclude.co.za.R;

public class WelcomeFragment extends AbstractAnimatedFragment {

    public WelcomeFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_welcome;
        enterAnimResId = R.anim.slide_in_from_left;
        exitAnimResId = R.anim.slide_out_to_left;
        hasHeaderBar = false;
        preloadClasses.add(RestaurantsFragment.class);
        preloadClasses.add(LoginFragment.class);
        preloadClasses.add(RegisterFragment.class);
    }

    public void updateBackground(boolean hidden) {
        // Before the splash finishes, the background is left untouched unless call-centre or
        // dispatcher mode is on; the deferred update is scheduled only in those two modes.
        if (app.state.splashFinished || app.isCallCentreMode() || app.isDispatcherMode()) {
            fragmentView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_repeat));
            if (app.isCallCentreMode() || app.isDispatcherMode()) {
                scheduleDeferredUpdate();
            }
        }
    }
    
    @Override
    protected void attachView() {
        super.attachView();
        fragmentView.findViewById(R.id.registerButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        app.showFragment(RegisterFragment.class);
                    }
                }
                );

        setupLoginButton();
    }
    
    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        updateBackground(false);
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (app.isAutoRotateEnabled()) {
            app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private void setupLoginButton() {
        fragmentView.findViewById(R.id.loginButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        app.showFragment(LoginFragment.class);
                    }
                });
    }

    @Override
    protected void onEnterTransition() {
        // In call-centre and dispatcher modes the screen appears without its enter animation.
        if (!(app.isCallCentreMode() || app.isDispatcherMode())) {
            startEnterAnimation();
        }
    }
    
    @Override
    public void startEnterAnimation() {
        // SplashFragment sets this flag only at the end of proceedIfReady, after its showFragment
        // call for this screen.
        if (app.state.splashFinished) {
            super.startEnterAnimation();
        }
    }

    @Override
    public String getTitle() {
        return app.getResources().getString(R.string.welcome);
    }
}
