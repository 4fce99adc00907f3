/*
 * Footer button that, when tapped, replaces the current screen with a target screen, which is
 * RestaurantsFragment unless set otherwise. Callers change the target and button text through the
 * setters, and it is hidden in call centre mode.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.widget.Button;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.BaseFragment;

public class FooterButtonFragment extends BaseFragment implements View.OnClickListener {

    private Class targetClass = RestaurantsFragment.class;

    public FooterButtonFragment() {
        super();
        parentClass = HighViewFragment.class;
        // Uses an existing view found by this id rather than inflating a layout, and it is not
        // brought to the front when shown.
        viewId = R.id.footerButton;
        enterAnimResId = R.anim.slide_in_from_bottom;
        bringToFrontOnShow = false;
    }

    @Override
    public void startEnterAnimation() {
        fragmentView.startAnimation(enterAnimation);
    }

    @Override
    protected void attachView() {
        super.attachView();
        fragmentView.setOnClickListener(this);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        if (app.isCallCentreMode()) {
            fragmentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Asks the app to drop the current screen from the back stack when the target is shown.
        app.removeCurrentFromStack = true;
        app.showFragment(targetClass);
    }

    /**
     * Needs fragmentView to be a Button.
     */
    public void setLabel(String label) {
        ((Button) fragmentView).setText(label);
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }

    public void setLabelAndTarget(String label, Class targetClass) {
        setLabel(label);
        setTargetClass(targetClass);
    }

    public Class getTargetClass() {
        return targetClass;
    }

}
