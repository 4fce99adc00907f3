/*
 * Models a restaurant record that is filled from JSON through Gson or read from local SQLite rows,
 * and writes itself back to those tables. Related lists such as operating hours, specials, tags
 * and delivery limits load lazily through their own finders on first get. They are saved by
 * deleting and re-inserting this restaurant's rows in the matching link tables. Open,
 * delivery-open and special states are computed from the device clock against the loaded hours,
 * and a change to the open or special state reaches registered observers on the UI thread.
 * Distance from the user's location drives sorting, distance text and delivery pricing, while a
 * search match turns the name into a highlighted span.
 */
package za.co.zalrenor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.appetite.conclude.co.za.R;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.zalrenor.adapters.DateAdapter;
import za.co.zalrenor.util.DateUtil;
import za.co.zalrenor.util.NumberRounder;
import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;

/**
 * Instances sort by distance through compareTo, so updateDistance must have run on each one before
 * a list is sorted. Fields marked transient are skipped by Gson and hold cached or computed UI
 * state.
 */
public class Restaurant implements Comparable<Restaurant>{
    /**
     * Link tables that pair a restaurant id with a child id; each has only the two integer columns
     * made by the create statements at the end of the class.
     */
    protected static final String RESTAURANT_HAS_NOTE_TABLE = "Restaurant_has_Note";
    public static final String RESTAURANT_HAS_OPERATING_HOUR_TABLE = "Restaurant_has_OperatingHour";
    public static final String RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE = "Restaurant_has_DeliveryOperatingHour";
    public static final String RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE = "Restaurant_has_DeliveryLimitation";
    public static final String RESTAURANT_HAS_SPECIAL_TABLE = "Restaurant_has_Special";
    public static final String RESTAURANT_HAS_TAG_TABLE = "Restaurant_has_Tag";
    public static final String RESTAURANT_HAS_DELIVERY_ADDRESS_TABLE = "Restaurant_has_DeliveryAddress";
    public static final String RESTAURANT_HAS_INPUT_REQUEST_TABLE = "Restaurant_has_InputRequest";
    public static final String RESTAURANT_TABLE = "Restaurant";
    /**
     * Column names are shared by the create statement, the content value builders and the cursor
     * reads in findAll, so renaming one means changing the table schema too.
     */
    public static final String ID_RESTAURANT_COLUMN = "idRestaurant";
    protected static final String NAME_COLUMN = "name";
    private static final String ACTIVE_COLUMN = "active";
    private static final String SLOGAN_COLUMN = "slogan";
    private static final String TELEPHONE_COLUMN = "telephone";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String ORDER_EMAIL_COLUMN = "orderEmail";
    private static final String RATING_COLUMN = "rating";
    private static final String ID_ADDRESS_COLUMN = "idAddress";
    private static final String LAT_COLUMN = "lat";
    private static final String LNG_COLUMN = "lng";
    private static final String FOR_DELIVERY_COLUMN = "forDelivery";
    private static final String ACCEPT_PAYMENT_COLUMN = "acceptPayment";
    private static final String FAVOURITE_COLUMN = "favourite";
    private static final String IS_CLOSED_GROUP_COLUMN = "isClosedGroup";
    private static final String HALAAL_COLUMN = "halaal";
    private static final String KOSHER_COLUMN = "kosher";
    private static final String FORCE_CARD_PAYMENT_COLUMN = "forceCardPayment";
    private static final String FORCE_DELIVERY_COLUMN = "forceDelivery";
    private static final String HIDE_DELIVERY_SECTION_COLUMN = "hideDeliverySection";
    private static final String CLOSED_ON_PUBLIC_HOLIDAYS_COLUMN = "closedOnPublicHolidays";
    private static final String HAS_MENU_COLUMN = "hasMenu";
    private static final String HAS_PRINTER_COLUMN = "hasPrinter";
    private static final String LOGO_COLUMN = "logo";
    private static final String LOGO_PATH_COLUMN = "logoPath";
    private static final String LOGO_URL_COLUMN = "logoUrl";
    private static final String PROGRESS_IMAGE_COLUMN = "progressImage";
    private static final String PROGRESS_IMAGE_PATH = "progressImagePath";
    private static final String PROGRESS_IMAGE_URL = "progressImageUrl";
    private static final String SIT_DOWN_COLUMN = "sitDown";
    private static final String BOOK_TABLE_COLUMN = "bookTable";
    private static final String CREATED_COLUMN = "created";
    private static final String DATE_INSTALLED_COLUMN = "dateInstalled";
    private static final String DELIVERY_FEE = "deliveryFee";
    private static final String ID_PRINTER_COLUMN = "idPrinter";
    private static final String ID_MENU_COLUMN = "idMenu";
    /**
     * Dates in yyyy-MM-dd form; isPublicHoliday formats today the same way and looks the string up
     * here, so only listed days count and an entry that repeats changes nothing.
     */
    private static List<String> publicHolidays = Arrays.asList(
            "2016-03-21",
            "2016-03-25",
            "2016-03-28",
            "2016-04-27",
            "2016-04-27",
            "2016-05-01",
            "2016-05-02",
            "2016-06-16",
            "2016-08-09",
            "2016-09-24",
            "2016-12-16",
            "2016-12-25",
            "2016-12-26",
            "2017-01-01",
            "2017-01-02",
            "2017-03-21",
            "2017-04-14",
            "2017-04-17",
            "2017-04-27",
            "2017-05-01",
            "2017-06-16",
            "2017-08-09",
            "2017-09-24",
            "2017-09-25",
            "2017-12-16",
            "2017-12-25",
            "2017-12-26");
    /**
     * The pattern matches the publicHolidays entries; it uses the device's default time zone, so
     * the lookup follows the local calendar day.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Passed to createHoursString to pick the text for a day with no hours: Closed for opening
     * hours, NA for delivery hours.
     */
    private static final boolean OPENING_HOURS = true;
    private static final boolean DELIVERY_HOURS = false;

    private int idRestaurant = 0;
    private String slogan = null;
    private String name = null;
    /**
     * Cache for getLowerCaseName; transient, so Gson neither reads nor writes it.
     */
    private transient String lowerCaseName = null;
    private String telephone = null;
    /**
     * Last result of determineHasValidSpecial; markedAsHasValidSpecial reads it without
     * recomputing.
     */
    private transient boolean validSpecial = false;
    private transient SpannableString formattedTelephone = null;
    private boolean active = false;
    private String orderEmail = null;
    private int rating = 0;
    public int idAddress = 0;
    public transient boolean menuHasError = false;
    private transient boolean favourite = false;
    private double lat = 0.0;
    private double lng = 0.0;
    private boolean kosher = false;
    private boolean halaal= false;
    private boolean delivery = false;
    private boolean forceDelivery = false;
    private transient boolean hideDeliverySection = false;
    private boolean closedOnPublicHolidays = false;
    private boolean hasMenu = false;
    private boolean hasPrinter = false;
    private boolean payment = false;

    /**
     * DateAdapter converts these between JSON values and Date objects for Gson.
     */
    @JsonAdapter(DateAdapter.class)
    private Date timestamp = null;
    @JsonAdapter(DateAdapter.class)
    private Date created = null;
    @JsonAdapter(DateAdapter.class)
    private Date dateInstalled = null;
    /**
     * Nullable wrappers, so an absent JSON value stays null and getContentValues2 writes it as
     * NULL instead of false or zero.
     */
    private Boolean isClosedGroup = null;
    private Boolean acceptPayment = null;
    private Boolean sitDown = null;
    private Boolean bookTable = null;

    private Integer idPrinter = null;
    private Integer idMenu = null;
    private boolean forceCardPayment = false;

    /**
     * Loaded lazily by getAddress from idAddress when null; getContentValues copies its id and
     * coordinates back into the scalar fields.
     */
    private Address address = null;
    private Logo logo = null;
    private String logoUrl = null;
    /**
     * The JSON key progressImage maps here; getContentValues2 writes it to the progressImage
     * column, while getContentValues writes it to progressImageUrl.
     */
    @SerializedName("progressImage")
    private String progressImageUrl = null;
    private transient String progressImagePath = null;
    private transient Bitmap progressImage = null;
    /**
     * Child lists stay null until first requested. Null means not loaded, which the insertOrUpdate
     * methods treat as leaving the stored links alone, while an empty list clears them.
     */
    private ArrayList<OperatingHour> operatingHours = null;
    private ArrayList<OperatingHour> deliveryOperatingHours = null;
    private ArrayList<DeliveryLimitation> deliveryLimitations = null;
    private ArrayList<Special> specials = null;
    private ArrayList<Address> deliveryAddresses = null;
    /**
     * Raised by updateMenu when the pending menu is promoted; it is cleared only through
     * setUpdateMenuFlag.
     */
    private transient boolean updateMenuFlag = false;
    private transient Menu pendingMenu = null;
    /**
     * Display strings indexed by Calendar weekday 1 to 7, Sunday to Saturday; slot 0 is never
     * filled. Built by initializeOperatingHoursIfNecessary, and deliveryHours stays null for
     * restaurants that do not deliver.
     */
    transient String[] openingHours = null;
    transient String[] deliveryHours = null;
    /**
     * Starts true, so isMarkedAsOpen reports open until determineOpenOrClosed has run once.
     */
    private transient boolean open = true;
    private transient Bitmap logoBitmap = null;
    private ArrayList<Tag> tags = null;
    private ArrayList<InputRequest> inputRequests = null;
    /**
     * Registered listeners; notifyObservers drops any whose id no longer matches this restaurant.
     */
    private transient ArrayList<RestaurantObserver> restaurantObservers = new ArrayList<>();
    /**
     * Metres from the user's last location, set by updateDistance; zero until then.
     */
    private transient float distance = 0;
    private transient Menu menu = null;
    /**
     * Span bounds of the highlighted search match in the name; -1 means no match is set.
     */
    private transient int searchMatchStartIndex = -1;
    private transient int searchMatchEndIndex = -1;
    private transient SpannableStringBuilder formattedName = null;
    /**
     * Cached text from getMaximumDeliveryDistance; it is never cleared, even when
     * setDeliveryLimitations replaces the list.
     */
    private transient String maximumDeliveryDistance = null;
    /**
     * Application singleton captured at construction; it supplies the database handles, resources
     * and UI thread used below.
     */
    private transient App app = App.getInstance();
    /**
     * Child ids without the child objects, read only by the insertOrUpdate2 path to rewrite link
     * rows. They are not transient, so Gson can fill them, and nothing in this class sets them.
     */
    private ArrayList<Integer> operatingHourIds = null;
    private ArrayList<Integer> deliveryOperatingHourIds = null;
    private ArrayList<Integer> deliveryLimitationIds = null;
    private ArrayList<Integer> noteIds = null;
    private ArrayList<Integer> tagIds = null;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDateInstalled() {
        return dateInstalled;
    }

    public void setDateInstalled(Date dateInstalled) {
        this.dateInstalled = dateInstalled;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Boolean getClosedGroup() {
        return isClosedGroup;
    }

    public void setClosedGroup(Boolean closedGroup) {
        isClosedGroup = closedGroup;
    }

    public Boolean getAcceptPayment() {
        return acceptPayment;
    }

    public void setAcceptPayment(Boolean acceptPayment) {
        this.acceptPayment = acceptPayment;
    }

    public Boolean getSitDown() {
        return sitDown;
    }

    public void setSitDown(Boolean sitDown) {
        this.sitDown = sitDown;
    }

    public Boolean getBookTable() {
        return bookTable;
    }

    public void setBookTable(Boolean bookTable) {
        this.bookTable = bookTable;
    }

    public Integer getIdPrinter() {
        return idPrinter;
    }

    public void setIdPrinter(Integer idPrinter) {
        this.idPrinter = idPrinter;
    }

    public Integer getIdMenu() {
        return idMenu;
    }

    public void setIdMenu(Integer idMenu) {
        this.idMenu = idMenu;
    }

    public int getIdRestaurant() {
        return idRestaurant;
    }

    public void setIdRestaurant(int idRestaurant) {
        this.idRestaurant = idRestaurant;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Computed once and then cached; setName and copy do not clear the cache, and a null name
     * throws here.
     */
    public String getLowerCaseName() {
        if (lowerCaseName == null)
            lowerCaseName = name.toLowerCase();
        return lowerCaseName;
    }

    public String getTelephone() {
        return telephone;
    }

    /**
     * Builds an underlined copy of the telephone once and reuses it; setTelephone does not clear
     * the cache, and a telephone must be set before the first call.
     */
    public CharSequence getFormattedTelephone() {
        if (formattedTelephone == null) {
            formattedTelephone = new SpannableString(telephone);
            formattedTelephone.setSpan(new UnderlineSpan(), 0, formattedTelephone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return formattedTelephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getOrderEmail() {
        return orderEmail;
    }

    public void setOrderEmail(String orderEmail) {
        this.orderEmail = orderEmail;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getIdAddress() {
        return idAddress;
    }

    public void setIdAddress(int idAddress) {
        this.idAddress = idAddress;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * XOR with true flips the flag: false becomes true and true becomes false.
     */
    public void toggleFavourite() {
        favourite ^= true;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isPayment() {
        return payment;
    }

    public void setPayment(boolean payment) {
        this.payment = payment;
    }

    public boolean isForceCardPayment() {
        return forceCardPayment;
    }

    public void setForceCardPayment(boolean forceCardPayment) {
        this.forceCardPayment = forceCardPayment;
    }

    public boolean isClosedOnPublicHolidays() {
        return closedOnPublicHolidays;
    }

    public void setClosedOnPublicHolidays(boolean closedOnPublicHolidays) {
        this.closedOnPublicHolidays = closedOnPublicHolidays;
    }

    public boolean isHideDeliverySection() {
        return hideDeliverySection;
    }

    public void setHideDeliverySection(boolean hideDeliverySection) {
        this.hideDeliverySection = hideDeliverySection;
    }

    public boolean isForceDelivery() {
        return forceDelivery;
    }

    private void setForceDelivery(boolean forceDelivery) {
        this.forceDelivery = forceDelivery;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean isHalaal() {
        return halaal;
    }

    public void setHalaal(boolean halaal) {
        this.halaal = halaal;
    }

    public boolean isKosher() {
        return kosher;
    }

    public void setKosher(boolean kosher) {
        this.kosher = kosher;
    }

    public boolean hasMenu() {
        return hasMenu;
    }

    public void setHasMenu(boolean hasMenu) {
        this.hasMenu = hasMenu;
    }

    public boolean hasPrinter() {
        return hasPrinter;
    }

    public void setHasPrinter(boolean hasPrinter) {
        this.hasPrinter = hasPrinter;
    }

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    public String getProgressImageUrl() {
        return progressImageUrl;
    }

    public void setProgressImageUrl(String progressImageUrl) {
        this.progressImageUrl = progressImageUrl;
    }

    public String getProgressImagePath() {
        return progressImagePath;
    }

    public void setProgressImagePath(String progressImagePath) {
        this.progressImagePath = progressImagePath;
    }

    public Bitmap getProgressImage() {
        return progressImage;
    }

    public void setProgressImage(Bitmap progressImage) {
        this.progressImage = progressImage;
    }

    /**
     * Loads from the database on the first call and sorts with DeliveryLimitation's own ordering,
     * which getDeliveryLimitation and getMaximumDeliveryDistance both rely on. Later calls return
     * the same list until setDeliveryLimitations replaces it.
     */
    public ArrayList<DeliveryLimitation> getDeliveryLimitations() {
        if (deliveryLimitations == null) {
            deliveryLimitations = DeliveryLimitation.findAll(idRestaurant);
            Collections.sort(deliveryLimitations);
        }
        return deliveryLimitations;
    }

    /**
     * Loaded once by restaurant id and kept unsorted; the special checks below scan it in this
     * order.
     */
    public ArrayList<Special> getSpecials() {
        if (specials == null)
            specials = Special.findAll(idRestaurant);
        return specials;
    }

    /**
     * Same lazy load as the other child lists; an empty result stays cached and is not queried
     * again.
     */
    public ArrayList<Address> getDeliveryAddresses() {
        if (deliveryAddresses == null) {
            deliveryAddresses = Address.findDeliveryAddresses(idRestaurant);
        }
        return deliveryAddresses;
    }

    public Menu getPendingMenu() {
        return pendingMenu;
    }

    public void setPendingMenu(Menu pendingMenu) {
        this.pendingMenu = pendingMenu;
    }

    /**
     * Promotes the pending menu to the current one, clears the pending slot and raises the update
     * flag. With no pending menu, the current menu becomes null.
     */
    public void updateMenu() {
        menu = pendingMenu;
        pendingMenu = null;
        updateMenuFlag = true;
    }

    public boolean isUpdateMenuFlag() {
        return updateMenuFlag;
    }

    public void setUpdateMenuFlag(boolean updateMenuFlag) {
        this.updateMenuFlag = updateMenuFlag;
    }

    /**
     * Returns the stored result without reading the clock; hasValidSpecial refreshes it first.
     */
    public boolean markedAsHasValidSpecial() {
        return validSpecial;
    }

    /**
     * Recomputes against the current time, which may notify observers, then returns the fresh
     * value.
     */
    public boolean hasValidSpecial() {
        determineHasValidSpecial();
        return validSpecial;
    }

    /**
     * Notifies only on a real change, so repeated checks with the same outcome stay quiet.
     */
    private void setValidSpecial(boolean validSpecial) {
        if (this.validSpecial != validSpecial) {
            this.validSpecial = validSpecial;
            notifyObservers();
        }
    }

    /**
     * Lets callers test whether the hours are loaded without triggering the database load that
     * getOperatingHours performs.
     */
    public boolean operatingHoursIsNull() {
        return operatingHours == null;
    }

    public ArrayList<OperatingHour> getOperatingHours() {
        if (operatingHours == null) {
            operatingHours = OperatingHour.findAllOperatingHours(idRestaurant);
            Collections.sort(operatingHours);
        }
        return operatingHours;
    }

    public void setOperatingHours(ArrayList<OperatingHour> operatingHours) {
        this.operatingHours = operatingHours;
    }

    /**
     * A null openingHours is the not-built marker. Delivery strings are built only if the
     * restaurant delivers at this moment; otherwise getDeliveryHours has no array to read.
     */
    public void initializeOperatingHoursIfNecessary() {
        if (openingHours == null) {
            openingHours = new String[8];
            initializeOpeningHours();

            if (isDelivery()) {
                deliveryHours = new String[8];
                initializeDeliveryHours();
            }
        }
    }

    /**
     * Fills slots 1 to 7 from the operating hours grouped by weekday; a day with no hours becomes
     * Closed.
     */
    private void initializeOpeningHours() {
        ArrayList<String>[] hoursForEachDay = getHoursForEachDay(getOperatingHours());
        for (int i = 1; i < 8; i++)
            openingHours[i] = createHoursString(hoursForEachDay[i], OPENING_HOURS);
    }

    /**
     * With an empty delivery list, each day reuses the opening text, and only Closed turns into
     * NA. The getter already substitutes the operating hours when it loads an empty delivery list
     * for a delivery restaurant. So this branch is reached when those are empty as well, or when
     * the list was loaded or set empty some other way.
     */
    private void initializeDeliveryHours() {
        if (getDeliveryOperatingHours().size()  == 0) {
            for (int i = 1; i < 8; i++)
                deliveryHours[i] = openingHours[i].equals("Closed") ? "NA" : openingHours[i];
        }
        else {
            ArrayList<String>[] hoursForEachDay = getHoursForEachDay(getDeliveryOperatingHours());
            for (int i = 1; i < 8; i++)
                deliveryHours[i] = createHoursString(hoursForEachDay[i], DELIVERY_HOURS);
        }
    }

    /**
     * Returns eight lists indexed by weekday id, with slot 0 left null; each hour's toString text
     * goes into the list for its getIdWeekDay. An id of 0 hits the null slot and one above 7 is
     * out of bounds, and both throw. The raw array needs the unchecked suppression because Java
     * cannot create generic arrays.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<String>[] getHoursForEachDay(ArrayList<OperatingHour> operatingHours) {
        ArrayList<String>[] hoursForEachDay = new ArrayList[8];
        for (int i = 1; i < 8; i++)
            hoursForEachDay[i] = new ArrayList<>();

        for (OperatingHour operatingHour : operatingHours)
            hoursForEachDay[operatingHour.getIdWeekDay()].add(operatingHour.toString());

        return hoursForEachDay;
    }

    /**
     * Joins one day's hour texts with newlines, in list order, which follows the sort done when
     * the hours were loaded. An empty day yields Closed or NA according to the flag. A single span
     * reading exactly 00:00 - 23:59 shows as All day, while that span next to another stays as
     * listed.
     */
    private String createHoursString(ArrayList<String> hoursForEachDay, boolean isOpeningHour) {
        StringBuilder hours = new StringBuilder();
        int size = hoursForEachDay.size();
        for (int i = 0; i < size; i++) {
            hours.append(hoursForEachDay.get(i));
            if (i != size - 1)
                hours.append("\n");
        }

        String construct = hours.toString();
        if (construct.length() == 0) {
            construct = isOpeningHour ? "Closed" : "NA";
        }
        else if (construct.equals("00:00 - 23:59"))
            construct = "All day";

        return construct;
    }

    public String[] getOpeningHours() {
        return openingHours;
    }

    /**
     * Valid for ids 1 to 7 after initializeOperatingHoursIfNecessary; before that the array is
     * null.
     */
    public String getOpeningHours(int idWeekDay) {
        return openingHours[idWeekDay];
    }

    /**
     * Drops the cached day strings and rebuilds them only if they had been built, so a restaurant
     * never displayed stays unbuilt. The hours lists are not reloaded, so setOperatingHours must
     * come first to show new data.
     */
    public void resetOpeningHours() {
        boolean initialized = openingHours != null;

        openingHours = null;

        if (initialized) {
            initializeOperatingHoursIfNecessary();
        }
    }

    /**
     * Null until built, and built only for delivery restaurants; call after
     * initializeOperatingHoursIfNecessary.
     */
    public String getDeliveryHours(int idWeekDay) {
        return deliveryHours[idWeekDay];
    }

    /**
     * Cached state, without checking the clock again.
     */
    public boolean isMarkedAsOpen() {
        return open;
    }

    /**
     * Re-evaluates against the current time, possibly notifying observers, and returns the new
     * state.
     */
    public boolean isOpen() {
        determineOpenOrClosed();

        return open;
    }

    /**
     * Returns whether the state changed. The search highlight colour depends on open, so an
     * existing formatted name is rebuilt before observers hear of the change.
     */
    public boolean setOpen(boolean open) {
        boolean changed = false;

        if (this.open != open) {
            this.open = open;
            changed = true;
            if (formattedName != null)
                setFormattedName();
            notifyObservers();
        }

        return changed;
    }

    /**
     * Open when an hour entry matches today's Calendar weekday and the current instant falls
     * strictly between its open and close dates; a time equal to either bound counts as closed.
     * The first call may load the hours from the database. The return value is setOpen's changed
     * flag, not the open state.
     */
    public boolean determineOpenOrClosed() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        int idWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        boolean open = false;

        if (getOperatingHours() != null) {
            for (OperatingHour operatingHour : getOperatingHours()) {
                if (idWeekDay == operatingHour.getIdWeekDay() &&
                        date.after(operatingHour.getOpenDate()) && date.before(operatingHour.getCloseDate())) {
                    open = true;
                    break;
                }
            }
        }

        // The ternary binds after the && chain, so the result is false only when the hours say
        // open, the restaurant closes on public holidays and today is listed. In every other case
        // the hours decide.
        return setOpen(open && isClosedOnPublicHolidays() && isPublicHoliday() ? false : open);
    }

    private boolean isPublicHoliday() {
        String currentDate = simpleDateFormat.format(new Date());
        return publicHolidays.contains(currentDate);
    }

    /**
     * When no dedicated delivery hours exist and the restaurant delivers, the operating hours list
     * itself is used. The two fields then point at the same list, so update also writes those
     * hours into the delivery link table. isDelivery is checked only at this first load.
     */
    public ArrayList<OperatingHour> getDeliveryOperatingHours() {
        if (deliveryOperatingHours == null) {
            deliveryOperatingHours = OperatingHour.findAllDeliveryOperatingHours(idRestaurant);
            Collections.sort(deliveryOperatingHours);
            if (deliveryOperatingHours.size() == 0 && isDelivery())
                deliveryOperatingHours = getOperatingHours();
        }

        return deliveryOperatingHours;
    }

    /**
     * Filters the delivery hours to entries for today's Calendar weekday without checking the
     * time; an empty list means none for today.
     */
    public ArrayList<OperatingHour> getTodaysDeliveryOperatingHours() {
        ArrayList<OperatingHour> todaysDeliveryOperatingHours = new ArrayList<>();
        int idWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if (getDeliveryOperatingHours() != null) {
            for (OperatingHour operatingHour : getDeliveryOperatingHours()) {
                if (idWeekDay == operatingHour.getIdWeekDay())
                    todaysDeliveryOperatingHours.add(operatingHour);
            }
        }

        return todaysDeliveryOperatingHours;
    }

    /**
     * Same time test as determineOpenOrClosed but against delivery hours, with no public holiday
     * rule, no stored state and no observer call.
     */
    public boolean isDeliveryOpen() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        int idWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

        if (getDeliveryOperatingHours() != null) {
            for (OperatingHour operatingHour : getDeliveryOperatingHours()) {
                if (idWeekDay == operatingHour.getIdWeekDay() &&
                        date.after(operatingHour.getOpenDate()) && date.before(operatingHour.getCloseDate())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A special counts when it is active, the current instant lies within its start and end dates
     * inclusive, and one of its own hours matches today's weekday with now strictly inside it. The
     * break leaves only the inner loop, and once the result is true it stays true. Observers hear
     * only if the outcome differs from the stored one.
     */
    public void determineHasValidSpecial() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        boolean hasValidSpecial = false;

        for (Special special : getSpecials()) {
            if (special.getActive() && date.compareTo(special.getStartDate()) >= 0 && date.compareTo(special.getEndDate()) <= 0) {
                int idWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
                if (special.getOperatingHours() != null) {
                    for (OperatingHour operatingHour : special.getOperatingHours()) {
                        if (idWeekDay == operatingHour.getIdWeekDay() &&
                                date.after(operatingHour.getOpenDate()) && date.before(operatingHour.getCloseDate())) {
                            hasValidSpecial = true;
                            break;
                        }
                    }
                }
            }
        }

        setValidSpecial(hasValidSpecial);
    }

    /**
     * Applies the same tests as determineHasValidSpecial but collects the matches instead of
     * storing a flag; returns an empty list when none apply.
     */
    public ArrayList<Special> getValidSpecials() {
        ArrayList<Special> specials = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        for (Special special : getSpecials()) {
            if (special.getActive() && date.compareTo(special.getStartDate()) >= 0 && date.compareTo(special.getEndDate()) <= 0) {
                int idWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
                if (special.getOperatingHours() != null) {
                    for (OperatingHour operatingHour : special.getOperatingHours()) {
                        if (idWeekDay == operatingHour.getIdWeekDay() &&
                                date.after(operatingHour.getOpenDate()) && date.before(operatingHour.getCloseDate())) {
                            specials.add(special);
                        }
                    }
                }
            }
        }

        return specials;
    }

    /**
     * First matching special in the loaded list order, or null when none is valid now.
     */
    public Special getValidSpecial() {
        ArrayList<Special> specials = getValidSpecials();
        return specials.size() > 0 ? specials.get(0) : null;
    }

    /**
     * Loads by idAddress on the first call; while the field stays null, each later call repeats
     * the lookup.
     */
    public Address getAddress() {
        if (address == null)
            address = Address.find(idAddress);
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Builds a fresh Location from lat and lng on each call; those fields come from the row or are
     * copied from the address when content values are built.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    public float getDistance() {
        return distance;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Returns true only when a match had been set, so callers can tell whether a row needs
     * redrawing. Clearing formattedName makes getFormattedName fall back to the plain name.
     */
    public boolean resetSearchMatchIndices() {
        boolean reset = searchMatchStartIndex != -1;

        if (reset) {
            searchMatchStartIndex = -1;
            searchMatchEndIndex = -1;
            formattedName = null;
        }

        return reset;
    }

    /**
     * The end bound is exclusive: a match at index 2 with length 3 colours characters 2 to 4. The
     * bounds must lie within the name, or setting the span throws.
     */
    public void setSearchMatchIndices(int searchMatchStartIndex, int length) {
        this.searchMatchStartIndex = searchMatchStartIndex;
        this.searchMatchEndIndex = searchMatchStartIndex + length;
        setFormattedName();
    }

    /**
     * Rebuilt from scratch so only one highlight span exists; the colour follows the current open
     * state.
     */
    private void setFormattedName() {
        formattedName = new SpannableStringBuilder(name);
        formattedName.setSpan(new ForegroundColorSpan(getHighlightedColor()), searchMatchStartIndex, searchMatchEndIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Plain name until a search match is set.
     */
    public CharSequence getFormattedName() {
        return formattedName == null ? name : formattedName;
    }

    /**
     * Reads the red_five colour when open and gray_dark when closed from the app resources on each
     * call.
     */
    private int getHighlightedColor() {
        return open ? app.getResources().getColor(R.color.red_five) : app.getResources().getColor(R.color.gray_dark);
    }

    /**
     * Below 1000 m the metres are rounded to a whole number, so 742.6 gives 743 m. From 1000 m up,
     * the kilometre value goes through NumberRounder with one decimal, and a whole result drops
     * its fraction: 2.0 shows as 2 km, while 2.5 stays 2.5 km.
     */
    public String getFormattedDistance() {
        StringBuilder formattedDistance = new StringBuilder();
        if (distance < 1000) {
            formattedDistance.append(String.valueOf(Math.round(distance)));
            formattedDistance.append(" m");
        }
        else {
            double distanceToDisplay = NumberRounder.round(distance / 1000, 1);
            if (distanceToDisplay % 1 == 0)
                formattedDistance.append(String.valueOf((int) distanceToDisplay));
            else
                formattedDistance.append(String.valueOf(distanceToDisplay));
            formattedDistance.append(" km");
        }

        return formattedDistance.toString();
    }

    /**
     * Stores straight-line metres from the given location; compareTo and getFormattedDistance read
     * the stored value, so call this before sorting or formatting.
     */
    public void updateDistance(Location currentLocation) {
        distance = currentLocation.distanceTo(getLocation());
    }

    /**
     * Duplicates are not checked, so an observer added twice is called twice.
     */
    public void addObserver(RestaurantObserver restaurantObserver) {
        restaurantObservers.add(restaurantObserver);
    }

    public ArrayList<Tag> getTags() {
        if (tags == null) {
            tags = Tag.findAll(idRestaurant);
        }
        return tags;
    }

    /**
     * A tag with id 0 matches every restaurant. Any other id matches when the restaurant's tag
     * list, loaded on demand, holds a tag with that id.
     */
    public boolean hasTag(Tag tag) {
        boolean found = false;

        if (tag.getIdTag() != 0) {
            for (Tag restaurantTag : getTags()) {
                if (restaurantTag.getIdTag() == tag.getIdTag()) {
                    found = true;
                    break;
                }
            }
        }
        else
            found = true;

        return found;
    }

    /**
     * These null checks tell whether a child list has been loaded or set, without triggering the
     * lazy load the getters perform.
     */
    public boolean isInputRequestsNull() {
        return inputRequests == null;
    }

    public boolean isTagsNull() {
        return tags == null;
    }

    public boolean isSpecialsNull() {
        return specials == null;
    }

    public boolean isDeliveryAddressesNull() {
        return deliveryAddresses == null;
    }

    public boolean isDeliveryLimitationsNull() {
        return deliveryLimitations == null;
    }

    public boolean isDeliveryOperatingHoursNull() {
        return deliveryOperatingHours == null;
    }

    public ArrayList<InputRequest> getInputRequests() {
        if (inputRequests == null) {
            inputRequests = InputRequest.findAllByRestaurant(idRestaurant);
        }
        return inputRequests;
    }

    public void setInputRequests(ArrayList<InputRequest> inputRequests) {
        this.inputRequests = inputRequests;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public void setSpecials(ArrayList<Special> specials) {
        this.specials = specials;
    }

    public void setDeliveryAddresses(ArrayList<Address> deliveryAddresses) {
        this.deliveryAddresses = deliveryAddresses;
    }

    public void setDeliveryLimitations(ArrayList<DeliveryLimitation> deliveryLimitations) {
        this.deliveryLimitations = deliveryLimitations;
    }

    public void setDeliveryOperatingHours(ArrayList<OperatingHour> deliveryOperatingHours) {
        this.deliveryOperatingHours = deliveryOperatingHours;
    }

    /**
     * Walks the limitations in their sorted order and returns the first whose distance in metres
     * is greater than the straight-line distance. With limits of 3000 and 5000 in that order, a
     * point 4200 m away gets the 5000 entry. Returns null when no limit is large enough or none
     * exist.
     */
    public DeliveryLimitation getDeliveryLimitation(Location currentLocation) {
        DeliveryLimitation deliveryLimitation = null;
        float currentDistance = currentLocation.distanceTo(getLocation());
        for (DeliveryLimitation limitation : getDeliveryLimitations()) {
            if (currentDistance < limitation.getDistanceInMeters()) {
                deliveryLimitation = limitation;
                break;
            }
        }

        return deliveryLimitation;
    }

    /**
     * Null when no limitation covers the location; callers can then show
     * getTooFarForDeliveryMessage.
     */
    public String calculateCostOfDeliveryToLocation(Location currentLocation) {
        DeliveryLimitation limitation = getDeliveryLimitation(currentLocation);
        return limitation != null ? limitation.getFormattedPrice() : null;
    }

    /**
     * Adds the maximum distance only when it is known; otherwise the shorter sentence is returned.
     */
    public String getTooFarForDeliveryMessage() {
        StringBuilder message = new StringBuilder();
        String maxDeliverDistance = getMaximumDeliveryDistance();
        if (maxDeliverDistance == null)
            message.append("Delivery is not available to the selected address.");
        else {
            message.append("Delivery is not available to the selected address as it is outside the maximum distance of ");
            message.append(maxDeliverDistance);
            message.append(" from the restaurant.");
        }

        return message.toString();
    }

    /**
     * Does not load the limitations itself: while the list is null or empty, the result stays null
     * and the generic message is used. Once the list is loaded, the last entry of the sorted list
     * supplies the distance text, which is cached from then on.
     */
    private String getMaximumDeliveryDistance() {
        if (maximumDeliveryDistance == null) {
            if (deliveryLimitations != null && deliveryLimitations.size() > 0) {
                ArrayList<DeliveryLimitation> limitations = getDeliveryLimitations();
                if (limitations != null && limitations.size() > 0)
                    maximumDeliveryDistance = limitations.get(limitations.size() - 1).getFormattedDistance();
            }
        }

        return maximumDeliveryDistance;
    }

    /**
     * Takes the other restaurant's data while keeping this object's id, favourite flag, progress
     * image path and observers. Coordinates come from the other's address, which getAddress may
     * load first. Child lists are taken by reference, so both objects share them afterwards. Tag
     * flags are then cleared and rebuilt from the adopted tags, and observers are told of the
     * change.
     */
    public void copy(Restaurant restaurant) {
        setName(restaurant.getName());
        setSlogan(restaurant.getSlogan());
        setTelephone(restaurant.getTelephone());
        setActive(restaurant.isActive());
        setOrderEmail(restaurant.getOrderEmail());
        setRating(restaurant.getRating());
        setLat(restaurant.getAddress().getLat());
        setLng(restaurant.getAddress().getLng());
        setProgressImageUrl(restaurant.getProgressImageUrl());
        // Only the logo URL is updated, and only when both sides have a logo; a missing logo here
        // is not created.
        if (logo != null && restaurant.logo != null)
            logo.setUrl(restaurant.getLogo().getUrl());
        // An existing address object is updated in place, so references to it stay valid;
        // otherwise the other's address object is adopted.
        if (address != null)
            address.copy(restaurant.getAddress());
        else
            address = restaurant.getAddress();

        operatingHours = restaurant.operatingHours;
        deliveryOperatingHours = restaurant.deliveryOperatingHours;
        deliveryLimitations = restaurant.deliveryLimitations;
        specials = restaurant.specials;
        deliveryAddresses = restaurant.deliveryAddresses;
        tags = restaurant.tags;
        inputRequests = restaurant.inputRequests;

        // The reset must come first because indexTags only sets flags to true; without it, a tag
        // removed on the other side would leave its flag set.
        resetTagIndices();
        indexTags();

        // Skipping the call when nobody listens avoids queueing an empty task on the UI thread.
        if (!restaurantObservers.isEmpty())
            notifyObservers();
    }

    /**
     * Clears every flag that indexTags can set, so the pair rebuilds them from the tag list alone.
     */
    private void resetTagIndices() {
        setHalaal(false);
        setKosher(false);
        setPayment(false);
        setDelivery(false);
        setForceCardPayment(false);
        setForceDelivery(false);
        setHideDeliverySection(false);
        setClosedOnPublicHolidays(false);
        setHasMenu(false);
        setHasPrinter(false);
    }

    /**
     * Posts the work to the UI thread, so observers run later and on that thread, not inside the
     * caller. The iterator's remove drops entries during the loop without a concurrent
     * modification error.
     */
    public void notifyObservers() {
        final Restaurant thisRestaurant = this;

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Observers watching another restaurant are dropped
                Iterator<RestaurantObserver> iterator = restaurantObservers.iterator();
                while (iterator.hasNext()) {
                    RestaurantObserver observer = iterator.next();
                    if (observer.getIdRestaurant() == idRestaurant) {
                        if (thisRestaurant.getIdRestaurant() == 1209)
                            Logger.logWarning("************ [GOLDLEAF] observer.onChange(thisRestaurant);");
                        observer.onChange(thisRestaurant);
                    }
                    else
                        iterator.remove();
                }
            }
        });
    }

    /**
     * Only derives the tag flags.
     */
    public void index() {
        indexTags();
    }

    /**
     * Maps known tag ids to their flags; unknown ids are ignored, and a null list changes nothing.
     * It only ever sets flags, so resetTagIndices must run first when tags may have been removed.
     */
    public void indexTags() {
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag.getIdTag() == Tag.HALAAL)
                    setHalaal(true);
                else if (tag.getIdTag() == Tag.KOSHER)
                    setKosher(true);
                else if (tag.getIdTag() == Tag.ACCEPT_PAYMENT)
                    setPayment(true);
                else if (tag.getIdTag() == Tag.FOR_DELIVERY)
                    setDelivery(true);
                else if (tag.getIdTag() == Tag.FORCE_CARD_PAYMENT)
                    setForceCardPayment(true);
                else if (tag.getIdTag() == Tag.FORCE_DELIVERY)
                    setForceDelivery(true);
                else if (tag.getIdTag() == Tag.HIDE_DELIVERY_SECTION)
                    setHideDeliverySection(true);
                else if (tag.getIdTag() == Tag.CLOSED_ON_PUBLIC_HOLIDAYS)
                    setClosedOnPublicHolidays(true);
                else if (tag.getIdTag() == Tag.HAS_MENU)
                    setHasMenu(true);
                else if (tag.getIdTag() == Tag.HAS_PRINTER)
                    setHasPrinter(true);
            }
        }
    }

    /**
     * Gives the link table replace semantics. It is skipped when the list was never loaded, so the
     * stored links stay; otherwise all of this restaurant's links are deleted and each hour is
     * saved and linked again. An empty list therefore removes every link. The same pattern repeats
     * for the other child lists below.
     */
    private void insertOrUpdateOperatingHours() {
        if (operatingHours != null) {
            app.writableDb.delete(RESTAURANT_HAS_OPERATING_HOUR_TABLE, getWhereClause(), null);
            for (OperatingHour operatingHour : operatingHours) {
                operatingHour.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_OPERATING_HOUR_TABLE, null, getOperatingHourLinkContentValues(operatingHour));
            }
        }
    }

    /**
     * Same replace pattern for delivery hours; when the getter substituted the operating hours,
     * those same hours are linked here too.
     */
    private void insertOrUpdateDeliveryOperatingHours() {
        if (deliveryOperatingHours != null) {
            app.writableDb.delete(RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE, getWhereClause(), null);
            for (OperatingHour operatingHour : deliveryOperatingHours) {
                operatingHour.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE, null, getOperatingHourLinkContentValues(operatingHour));
            }
        }
    }

    private void insertOrUpdateDeliveryLimitations() {
        if (deliveryLimitations != null) {
            app.writableDb.delete(RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE, getWhereClause(), null);
            for (DeliveryLimitation deliveryLimitation : deliveryLimitations) {
                deliveryLimitation.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE, null, getDeliveryLimitationLinkContentValues(deliveryLimitation));
            }
        }
    }

    /**
     * Each address is saved before its link row, which also carries the delivery fee.
     */
    private void insertOrUpdateDeliveryAddresses() {
        if (deliveryAddresses != null) {
            app.writableDb.delete(RESTAURANT_HAS_DELIVERY_ADDRESS_TABLE, getWhereClause(), null);
            for (Address address : deliveryAddresses) {
                address.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_DELIVERY_ADDRESS_TABLE, null, getDeliveryAddressLinkContentValues(address));
            }
        }
    }

    private void insertOrUpdateSpecials() {
        if (specials != null) {
            app.writableDb.delete(RESTAURANT_HAS_SPECIAL_TABLE, getWhereClause(), null);
            for (Special special : specials) {
                special.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_SPECIAL_TABLE, null, getSpecialLinkContentValues(special));
            }
        }
    }

    /**
     * Two overloads: the object form feeds the replace methods, and the id form feeds the
     * insertOrUpdate2 path, which has only ids.
     */
    private ContentValues getOperatingHourLinkContentValues(OperatingHour operatingHour) {
        return getOperatingHourLinkContentValues(operatingHour.getIdOperatingHour());
    }

    private ContentValues getOperatingHourLinkContentValues(int idOperatingHour) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idOperatingHour", idOperatingHour);
        return values;
    }

    private ContentValues getDeliveryLimitationLinkContentValues(DeliveryLimitation deliveryLimitation) {
        return getDeliveryLimitationLinkContentValues(deliveryLimitation.getIdDeliveryLimitation());
    }

    private ContentValues getDeliveryLimitationLinkContentValues(int idDeliveryLimitation) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idDeliveryLimitation", idDeliveryLimitation);
        return values;
    }

    /**
     * The fee is written as text after setScale(2); with no fee, the column is left out of the
     * row.
     */
    private ContentValues getDeliveryAddressLinkContentValues(Address address) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put(ID_ADDRESS_COLUMN, address.getIdAddress());
        if (address.getDeliveryFee() != null)
            values.put(DELIVERY_FEE, address.getDeliveryFee().setScale(2).toString());
        return values;
    }

    private ContentValues getSpecialLinkContentValues(Special special) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idSpecial", special.getIdSpecial());
        return values;
    }

    /**
     * Tags are saved first in insertOrUpdateChildren; each tag is saved and linked again after the
     * old links are deleted.
     */
    private void insertOrUpdateTags() {
        if (tags != null) {
            app.writableDb.delete(RESTAURANT_HAS_TAG_TABLE, getWhereClause(), null);
            for (Tag tag : tags) {
                tag.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_TAG_TABLE, null, getTagLinkContentValues(tag));
            }
        }
    }

    private void insertOrUpdateInputRequests() {
        if (inputRequests != null) {
            app.writableDb.delete(RESTAURANT_HAS_INPUT_REQUEST_TABLE, getWhereClause(), null);
            for (InputRequest inputRequest : inputRequests) {
                inputRequest.insertOrUpdate();
                app.writableDb.insert(RESTAURANT_HAS_INPUT_REQUEST_TABLE, null, getInputRequestLinkContentValues(inputRequest));
            }
        }
    }

    private ContentValues getTagLinkContentValues(Tag tag) {
        return getTagLinkContentValues(tag.getIdTag());
    }

    private ContentValues getTagLinkContentValues(int idTag) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idTag", idTag);
        return values;
    }

    /**
     * Used only by the insertOrUpdate2 path; this class keeps notes only as ids.
     */
    private ContentValues getNoteLinkContentValues(Integer idNote) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idNote", idNote);
        return values;
    }

    private ContentValues getInputRequestLinkContentValues(InputRequest inputRequest) {
        ContentValues values = new ContentValues();
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put("idInputRequest", inputRequest.getIdInputRequest());
        return values;
    }

    /**
     * All writes share one transaction, so a failure before setTransactionSuccessful rolls back
     * the row and every child link. Unlike update, this needs address to be set. getContentValues
     * runs before the address save and copies the address id and coordinates into this object.
     */
    public void insert() {
        app.writableDb.beginTransaction();
        try {
            app.writableDb.insert(RESTAURANT_TABLE, null, getContentValues());
            address.insertOrUpdate();
            insertOrUpdateChildren();
            app.writableDb.setTransactionSuccessful();
        }
        finally {
            app.writableDb.endTransaction();
        }
    }

    /**
     * Updates the row by id instead of inserting, so the row must already exist. A missing address
     * is tolerated, and its columns then keep their stored values.
     */
    public void update() {
        app.writableDb.beginTransaction();
        try {
            app.writableDb.update(RESTAURANT_TABLE, getContentValues(), getWhereClause(), null);
            if (address != null)
                address.insertOrUpdate();
            insertOrUpdateChildren();
            app.writableDb.setTransactionSuccessful();
        }
        finally {
            app.writableDb.endTransaction();
        }
    }

    /**
     * Writes the server-shaped row with REPLACE on conflict, which in SQLite deletes any row with
     * the same id and inserts a new one, so columns missing from getContentValues2 are reset
     * rather than kept. Links are then rewritten from the id lists, each skipped when its list is
     * null. These steps run without a transaction of their own.
     */
    public void insertOrUpdate2() {
        app.readableDb.insertWithOnConflict(RESTAURANT_TABLE, null, getContentValues2(), SQLiteDatabase.CONFLICT_REPLACE);
        insertOrUpdateOperatingHours2();
        insertOrUpdateDeliveryOperatingHours2();
        insertOrUpdateDeliveryLimitations2();
        insertOrUpdateNotes2();
        insertOrUpdateTags2();
    }

    private void insertOrUpdateOperatingHours2() {
        if (operatingHourIds != null) {
            app.readableDb.delete(RESTAURANT_HAS_OPERATING_HOUR_TABLE, getWhereClause(), null);
            for (Integer operatingHourId : operatingHourIds) {
                app.readableDb.insert(RESTAURANT_HAS_OPERATING_HOUR_TABLE, null, getOperatingHourLinkContentValues(operatingHourId));
            }
        }
    }

    private void insertOrUpdateDeliveryOperatingHours2() {
        if (deliveryOperatingHourIds != null) {
            app.readableDb.delete(RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE, getWhereClause(), null);
            for (Integer deliveryOperatingHourId : deliveryOperatingHourIds) {
                app.readableDb.insert(RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE, null, getOperatingHourLinkContentValues(deliveryOperatingHourId));
            }
        }
    }

    private void insertOrUpdateDeliveryLimitations2() {
        if (deliveryLimitationIds != null) {
            app.readableDb.delete(RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE, getWhereClause(), null);
            for (Integer deliveryLimitationId : deliveryLimitationIds) {
                app.readableDb.insert(RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE, null, getDeliveryLimitationLinkContentValues(deliveryLimitationId));
            }
        }
    }

    /**
     * Notes exist here only as ids, so only their link rows are rewritten.
     */
    private void insertOrUpdateNotes2 () {
        if (noteIds != null) {
            app.readableDb.delete(RESTAURANT_HAS_NOTE_TABLE, getWhereClause(), null);
            for (Integer idNote : noteIds)
                app.readableDb.insert(RESTAURANT_HAS_NOTE_TABLE, null, getNoteLinkContentValues(idNote));
        }
    }

    private void insertOrUpdateTags2() {
        if (tagIds != null) {
            app.readableDb.delete(RESTAURANT_HAS_TAG_TABLE, getWhereClause(), null);
            for (Integer idTag : tagIds) {
                app.readableDb.insert(RESTAURANT_HAS_TAG_TABLE, null, getTagLinkContentValues(idTag));
            }
        }
    }

    /**
     * Sets the order of the child writes; each part is skipped when its list is null.
     */
    private void insertOrUpdateChildren() {
        insertOrUpdateTags();
        insertOrUpdateInputRequests();
        insertOrUpdateOperatingHours();
        insertOrUpdateDeliveryOperatingHours();
        insertOrUpdateDeliveryLimitations();
        insertOrUpdateDeliveryAddresses();
        insertOrUpdateSpecials();
    }

    /**
     * Removes only the restaurant row; link rows in the other tables stay in place.
     */
    public void delete() {
        app.writableDb.delete(RESTAURANT_TABLE, getWhereClause(), null);
    }

    /**
     * Reads every row into new restaurants, taking flags from their stored columns rather than
     * from tags. Child lists stay null and load on first use. The cursor is closed even when a
     * read throws. The CopyOnWriteArrayList lets callers iterate while the list changes.
     */
    public static CopyOnWriteArrayList<Restaurant> findAll() {
        CopyOnWriteArrayList<Restaurant> restaurants = new CopyOnWriteArrayList<>();
        Cursor cursor = App.getInstance().writableDb.rawQuery("SELECT * FROM " + RESTAURANT_TABLE, null);
        try {

        while(cursor.moveToNext()) {
            Restaurant restaurant = new Restaurant();
            // The id, rating and address id go through Integer.parseInt on the string value, so
            // each column must hold digits; a NULL makes parsing throw.
            restaurant.setIdRestaurant(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_RESTAURANT_COLUMN))));
            restaurant.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
            restaurant.setSlogan(cursor.getString(cursor.getColumnIndex(SLOGAN_COLUMN)));
            restaurant.setTelephone(cursor.getString(cursor.getColumnIndex(TELEPHONE_COLUMN)));
            restaurant.setActive(cursor.getInt(cursor.getColumnIndex(ACTIVE_COLUMN)) == 1);
            restaurant.setOrderEmail(cursor.getString(cursor.getColumnIndex(ORDER_EMAIL_COLUMN)));
            restaurant.setRating(Integer.parseInt(cursor.getString(cursor.getColumnIndex(RATING_COLUMN))));
            restaurant.setIdAddress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID_ADDRESS_COLUMN))));
            restaurant.setLat(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LAT_COLUMN))));
            restaurant.setLng(Double.parseDouble(cursor.getString(cursor.getColumnIndex(LNG_COLUMN))));
            restaurant.setDelivery(cursor.getInt(cursor.getColumnIndex(FOR_DELIVERY_COLUMN)) == 1);
            restaurant.setPayment(cursor.getInt(cursor.getColumnIndex(ACCEPT_PAYMENT_COLUMN)) == 1);
            restaurant.setHalaal(cursor.getInt(cursor.getColumnIndex(HALAAL_COLUMN)) == 1);
            restaurant.setKosher(cursor.getInt(cursor.getColumnIndex(KOSHER_COLUMN)) == 1);
            restaurant.setForceCardPayment(cursor.getInt(cursor.getColumnIndex(FORCE_CARD_PAYMENT_COLUMN)) == 1);
            restaurant.setForceDelivery(cursor.getInt(cursor.getColumnIndex(FORCE_DELIVERY_COLUMN)) == 1);
            restaurant.setHideDeliverySection(cursor.getInt(cursor.getColumnIndex(HIDE_DELIVERY_SECTION_COLUMN)) == 1);
            restaurant.setClosedOnPublicHolidays(cursor.getInt(cursor.getColumnIndex(CLOSED_ON_PUBLIC_HOLIDAYS_COLUMN)) == 1);
            // Favourite is restored from the row here; JSON never carries it, because the field is
            // transient.
            restaurant.setFavourite(cursor.getInt(cursor.getColumnIndex(FAVOURITE_COLUMN)) == 1);
            restaurant.setProgressImageUrl(cursor.getString(cursor.getColumnIndex(PROGRESS_IMAGE_URL)));
            restaurant.setProgressImagePath(cursor.getString(cursor.getColumnIndex(PROGRESS_IMAGE_PATH)));
            restaurant.setHasMenu(cursor.getInt(cursor.getColumnIndex(HAS_MENU_COLUMN)) == 1);
            restaurant.setHasPrinter(cursor.getInt(cursor.getColumnIndex(HAS_PRINTER_COLUMN)) == 1);

            // Only the logo path and URL are restored; no bitmap is loaded here.
            Logo logo = new Logo();
            logo.setPath(cursor.getString(cursor.getColumnIndex(LOGO_PATH_COLUMN)));
            logo.setUrl(cursor.getString(cursor.getColumnIndex(LOGO_URL_COLUMN)));
            restaurant.setLogo(logo);

            Address.find(restaurant.getIdAddress());

            restaurants.add(restaurant);
        }

        }
        finally {
            cursor.close();
        }

        return restaurants;
    }

    /**
     * Returns the row count, or -1 if the query yields no row; the value is read from the column
     * that SQLite names count(*).
     */
    public static int findCount2() {
        Cursor cursor = App.getInstance().readableDb.rawQuery("SELECT count(*) from " + Restaurant.RESTAURANT_TABLE, new String[]{});
        int count = -1;

        while(cursor.moveToNext()) {
            count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count(*)")));
        }

        cursor.close();

        return count;
    }

    /**
     * Writes the progress image path alone: the instance that downloaded the image may be older
     * than the row, which a later sync has updated.
     */
    public void persistProgressImagePath() {
        ContentValues values = new ContentValues();
        values.put(PROGRESS_IMAGE_PATH, progressImagePath);
        app.writableDb.update(RESTAURANT_TABLE, values, getWhereClause(), null);
    }

    /**
     * update opens its own transaction inside this one; Android's SQLiteDatabase nests them, so
     * nothing commits until this outer transaction ends successfully.
     */
    public void persist() {
        SQLiteDatabase sqLiteDatabase = app.writableDb;
        try {
            sqLiteDatabase.beginTransaction();
            update();
            sqLiteDatabase.setTransactionSuccessful();
        }
        finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Builds the filter from the integer id, so id 42 gives idRestaurant=42; every update and link
     * delete uses it, with no selection arguments.
     */
    private String getWhereClause() {
        return ID_RESTAURANT_COLUMN + "=" + idRestaurant;
    }

    /**
     * Besides building the row, this copies the address id and coordinates into the object's own
     * fields when an address is set, so later getLocation calls use them. Booleans are stored as 1
     * or 0, which findAll reads back with getInt == 1. Without an address or logo, those columns
     * are left out and keep their stored values on update.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (address != null) {
            idAddress = address.getIdAddress();
            lat = address.getLat();
            lng = address.getLng();
            values.put(ID_ADDRESS_COLUMN, idAddress);
            values.put(LAT_COLUMN, lat);
            values.put(LNG_COLUMN, lng);
        }
        if (logo != null) {
            values.put(LOGO_PATH_COLUMN, logo.getPath());
            values.put(LOGO_URL_COLUMN, logo.getUrl());
        }
        values.put(ID_RESTAURANT_COLUMN, idRestaurant);
        values.put(SLOGAN_COLUMN, slogan);
        values.put(NAME_COLUMN, name);
        values.put(TELEPHONE_COLUMN, telephone);
        values.put(ACTIVE_COLUMN, active);
        values.put(ORDER_EMAIL_COLUMN, orderEmail);
        values.put(RATING_COLUMN, rating);
        values.put(FOR_DELIVERY_COLUMN, delivery);
        values.put(ACCEPT_PAYMENT_COLUMN, payment);
        values.put(HALAAL_COLUMN, halaal);
        values.put(KOSHER_COLUMN, kosher);
        values.put(FORCE_CARD_PAYMENT_COLUMN, forceCardPayment);
        values.put(FORCE_DELIVERY_COLUMN, forceDelivery);
        values.put(HIDE_DELIVERY_SECTION_COLUMN, hideDeliverySection);
        values.put(CLOSED_ON_PUBLIC_HOLIDAYS_COLUMN, closedOnPublicHolidays);
        values.put(FAVOURITE_COLUMN, favourite);
        values.put(PROGRESS_IMAGE_URL, progressImageUrl);
        values.put(PROGRESS_IMAGE_PATH, progressImagePath);
        values.put(HAS_MENU_COLUMN, hasMenu);
        values.put(HAS_PRINTER_COLUMN, hasPrinter);
        return values;
    }

    /**
     * Builds the server-shaped row for insertOrUpdate2. Dates are formatted in UTC, and null
     * wrapper fields are written as NULL, while created and dateInstalled are left out when null.
     */
    private ContentValues getContentValues2() {
        ContentValues values = new ContentValues();

        values.put(Restaurant.ID_RESTAURANT_COLUMN, idRestaurant);
        values.put(Restaurant.NAME_COLUMN, name);
        values.put(Restaurant.ACTIVE_COLUMN, active);
        values.put(Restaurant.LOGO_COLUMN, logoUrl);
        values.put(Restaurant.SLOGAN_COLUMN, slogan);
        values.put(Restaurant.TIMESTAMP_COLUMN, DateUtil.formatDate(timestamp, DateUtil.utcZone));
        values.put(Restaurant.TELEPHONE_COLUMN, telephone);
        values.put(Restaurant.ID_ADDRESS_COLUMN, idAddress);
        values.put(Restaurant.ORDER_EMAIL_COLUMN, orderEmail);
        values.put(Restaurant.IS_CLOSED_GROUP_COLUMN, isClosedGroup);
        values.put(Restaurant.ACCEPT_PAYMENT_COLUMN, acceptPayment);
        values.put(Restaurant.SIT_DOWN_COLUMN, sitDown);
        values.put(Restaurant.BOOK_TABLE_COLUMN, bookTable);
        values.put(Restaurant.PROGRESS_IMAGE_COLUMN, progressImageUrl);
        if (created != null)
            values.put(Restaurant.CREATED_COLUMN, DateUtil.formatDate(created, DateUtil.utcZone));
        if (dateInstalled != null)
            values.put(Restaurant.DATE_INSTALLED_COLUMN, DateUtil.formatDate(dateInstalled, DateUtil.utcZone));
        values.put(Restaurant.ID_PRINTER_COLUMN, idPrinter);
        values.put(Restaurant.ID_MENU_COLUMN, idMenu);

        return values;
    }

    /**
     * Ascending by distance, with the difference rounded to an int. 1200.4 m against 1200.0 m
     * rounds 0.4 to 0, so restaurants less than half a metre apart compare equal, while 1500
     * against 1000 gives a positive 500.
     */
    @Override
    public int compareTo(Restaurant another) {
        float anotherDistance = another.getDistance();
        return Math.round(distance - anotherDistance);
    }

    /**
     * Link tables have no keys or constraints; the delete-then-insert in the insertOrUpdate
     * methods keeps one set of rows per restaurant.
     */
    public static String getCreateRestaurantHasOperatingHourTableStatement() {
        return "CREATE TABLE " + RESTAURANT_HAS_OPERATING_HOUR_TABLE + " (" +
                ID_RESTAURANT_COLUMN + " INTEGER, " +
                "idOperatingHour" + " INTEGER)";
    }

    public static String getCreateRestaurantHasDeliveryOperatingHourTableStatement() {
        return "CREATE TABLE " + RESTAURANT_HAS_DELIVERY_OPERATING_HOUR_TABLE + " (" +
                ID_RESTAURANT_COLUMN + " INTEGER, " +
                "idOperatingHour" + " INTEGER)";
    }

    public static String getCreateRestaurantHasDeliveryLimitationTableStatement() {
        return "CREATE TABLE " + RESTAURANT_HAS_DELIVERY_LIMITATION_TABLE + " (" +
                ID_RESTAURANT_COLUMN + " INTEGER, " +
                "idDeliveryLimitation" + " INTEGER)";
    }

    public static String getCreateRestaurantHasNoteTableStatement() {
        return "CREATE TABLE " + RESTAURANT_HAS_NOTE_TABLE + " (" +
                ID_RESTAURANT_COLUMN + " INTEGER, " +
                "idNote" + " INTEGER)";
    }

    public static String getCreateRestaurantHasTagTableStatement() {
        return "CREATE TABLE " + RESTAURANT_HAS_TAG_TABLE + " (" +
                ID_RESTAURANT_COLUMN + " INTEGER, " +
                "idTag" + " INTEGER)";
    }

    /**
     * idRestaurant is the primary key that both REPLACE in insertOrUpdate2 and the where clause
     * rely on.
     */
    public static String getCreateRestaurantTableStatement() {
        return "CREATE TABLE " + Restaurant.RESTAURANT_TABLE + " (" +
                Restaurant.ID_RESTAURANT_COLUMN + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                NAME_COLUMN + " TEXT, " +
                ACTIVE_COLUMN + " TEXT, " +
                LOGO_COLUMN + " TEXT, " +
                SLOGAN_COLUMN + " TEXT," +
                TIMESTAMP_COLUMN + " TEXT," +
                TELEPHONE_COLUMN + " TEXT," +
                ID_ADDRESS_COLUMN + " INTEGER," +
                ORDER_EMAIL_COLUMN + " TEXT," +
                IS_CLOSED_GROUP_COLUMN + " TEXT," +
                ACCEPT_PAYMENT_COLUMN + " TEXT," +
                SIT_DOWN_COLUMN + " TEXT," +
                BOOK_TABLE_COLUMN + " TEXT," +
                PROGRESS_IMAGE_COLUMN + " TEXT," +
                CREATED_COLUMN + " TEXT," +
                DATE_INSTALLED_COLUMN + " TEXT," +
                ID_PRINTER_COLUMN + " INTEGER," +
                ID_MENU_COLUMN + " INTEGER)";
    }

    public void simulateCrash() {
    }

    /**
     * Each observer reports which restaurant it watches; notifyObservers calls onChange on the UI
     * thread for a match and removes any observer that reports another id.
     */
    public interface RestaurantObserver {
        int getIdRestaurant();
        void onChange(Restaurant restaurant);
    }
}
