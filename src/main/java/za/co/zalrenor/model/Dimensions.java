/*
 * Stores screen sizes for both orientations plus header, footer and status bar heights, and
 * answers size queries for whichever orientation app.isLandscape reports at the moment of the
 * call.
 */
package za.co.zalrenor.model;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;

/**
 * Screen width and height are kept for both orientations. The getters pick one using
 * app.isLandscape.
 */
public class Dimensions {
    public int landscapeScreenHeight;
    public int landscapeScreenWidth;
    public int portraitScreenHeight;
    public int portraitScreenWidth;
    /**
     * Read from the header_height dimension resource in pixels and truncated to int.
     */
    public int headerHeight;
    /**
     * Also taken from the header_height resource.
     */
    public int footerHeight;
    public int statusBarHeight;

    private App app = App.getInstance();

    /**
     * The four screen fields start at 0 and must be filled by callers before the getters return
     * real sizes.
     */
    public Dimensions() {
        headerHeight = (int) app.getResources().getDimension(R.dimen.header_height);
        footerHeight = (int) app.getResources().getDimension(R.dimen.header_height);
        statusBarHeight = 0;
    }

    public int getScreenHeight() {
        return app.isLandscape ? landscapeScreenHeight : portraitScreenHeight;
    }

    public int getScreenWidth() {
        return app.isLandscape ? landscapeScreenWidth : portraitScreenWidth;
    }

    /**
     * For example a 1920 portrait height with a 150 footer gives 1770.
     */
    public int getScreenHeightMinusFooterHeight() {
        return getScreenHeight() - footerHeight;
    }
}
