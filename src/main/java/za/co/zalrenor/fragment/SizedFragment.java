package za.co.zalrenor.fragment;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.BaseFragment;

public class SizedFragment extends BaseFragment {

    protected int getContentHeight() {
        // Screen height less getStatusBarHeight() and config.headerHeight; not clamped at zero.
        return app.getScreenHeight() - app.getStatusBarHeight()
                - App.config.headerHeight;
    }
}
