/*
 * Keeps process-wide filter state for a restaurant list: six on/off filters in a boolean array
 * indexed by the FILTER_BY_ constants, a lower-cased search string, a count of running filter
 * tasks and the time restaurants were last marked open. All access goes through the single
 * instance from getInstance. Nothing here is synchronised.
 */
package za.co.zalrenor.model;

import java.util.Date;

public class Filter {
    public static final int IDLE = 0;
    public static final int PRESSED = 1;
    public static final int CHANGED = 2;

    /**
     * Indexes into array. Valid values are 0 to 5; any other value makes setProperty and
     * getProperty throw ArrayIndexOutOfBoundsException.
     */
    public static final int FILTER_BY_DELIVERY = 0;
    public static final int FILTER_BY_PAYMENT = 1;
    public static final int FILTER_BY_OPEN = 2;
    public static final int FILTER_BY_HALAAL = 3;
    public static final int FILTER_BY_KOSHER = 4;
    public static final int FILTER_BY_FAVOURITE = 5;

    private static Filter instance = new Filter();


    private boolean[] array = new boolean[6];
    private Date lastMarkedOpenRestaurantsDate = null;
    private String searchString = "";
    private int numberOfFilterTasksInProgress = 0;

    private Filter() {
        array[FILTER_BY_DELIVERY] = false;
        array[FILTER_BY_PAYMENT] = false;
        array[FILTER_BY_OPEN] = false;
        array[FILTER_BY_HALAAL] = false;
        array[FILTER_BY_KOSHER] = false;
        array[FILTER_BY_FAVOURITE] = false;
    }

    public static Filter getInstance() {
        return instance;
    }


    public void setProperty(int property, boolean state) {
        array[property] = state;

    }

    public boolean getProperty(int property) {
        return array[property];

    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String s) {
        // Stored lower-cased, using the default locale. A null argument throws
        // NullPointerException.
        searchString = s.toLowerCase();
    }

    public void incrementNumberOfFilterTasksInProgress() {
        numberOfFilterTasksInProgress++;
    }

    public void decrementNumberOfFilterTasksInProgress() {
        numberOfFilterTasksInProgress--;
    }

    public int getNumberOfFilterTasksInProgress() {
        return numberOfFilterTasksInProgress;
    }


    /**
     * True only if a mark has been recorded and it is under 30000 ms old. Example: a mark 29 s ago
     * gives true, 31 s ago gives false.
     */
    public boolean markedOpenRestaurantsInTheLastThirtySeconds() {
        return (lastMarkedOpenRestaurantsDate != null && (new Date().getTime() - lastMarkedOpenRestaurantsDate.getTime()) < 30000);
    }

    public void setLastMarkedOpenRestaurantsTimeToNow() {
        lastMarkedOpenRestaurantsDate = new Date();
    }


    /**
     * True when the favourite filter is the only one switched on and the search string is empty.
     */
    public boolean onlyFilteringOnFavouriteRestaurants() {
        return array[FILTER_BY_FAVOURITE]&&!array[FILTER_BY_DELIVERY] && !array[FILTER_BY_PAYMENT] && !array[FILTER_BY_OPEN] && !array[FILTER_BY_HALAAL] && !array[FILTER_BY_KOSHER]  && searchString.length()<=0;
    }

}
