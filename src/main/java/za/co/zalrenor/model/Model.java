/*
 * Holds the app's shared in-memory state: loaded hotels and restaurants, the cart, current
 * selections across screens, the signed-in and selected users, checkout figures, call status, and
 * flags for flows such as adding an address or card. Most state is public fields that are set and
 * read directly. The few methods sort restaurant lists in place, look up restaurants and hotels by
 * id, fetch the device lazily, and sort a user's addresses and cards whenever a user is assigned.
 */
package za.co.zalrenor.model;

import org.apache.http.HttpEntity;

import android.location.Location;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.model.legal.Legal;
import za.co.zalrenor.widget.RestaurantCardView;

public class Model {

	public String shareMessage = null;
	public String power = null;
	public String batteryLevel = null;
	public boolean inCall = false;
	public boolean wrappingUpCall = false;
	public String sipAccountName = null;
	public int headerBackgroundColor = 0;
	public DeliveryOrder selectedDeliveryOrder = null;
	public int currentCallId = -1;

	public Map<Integer, DeliveryInfo> deliveryInfo = new HashMap<Integer, DeliveryInfo>();

	public ArrayList<Hotel> hotels = new ArrayList<Hotel>();
	/**
	 * allRestaurants and currentRestaurants are CopyOnWriteArrayLists, so iterating them while
	 * another thread writes sees a fixed snapshot; the plain ArrayList fields give no such
	 * guarantee.
	 */
	public CopyOnWriteArrayList<Restaurant> allRestaurants = new CopyOnWriteArrayList<Restaurant>();
	public ArrayList<Restaurant> allRestaurantsIncludingHidden = new ArrayList<Restaurant>();
	public CopyOnWriteArrayList<Restaurant> currentRestaurants = new CopyOnWriteArrayList<Restaurant>();
	public ArrayList<Restaurant> pendingRestaurants = new ArrayList<Restaurant>();
	public ArrayList<Tag> cuisineTags = new ArrayList<Tag>();
	public ArrayList<MenuItem> cart = new ArrayList<MenuItem>();
	/**
	 * Stays null until assigned; getNumberOfPreviousOrders reports null as 0.
	 */
	public ArrayList<OrderGroup> previousOrders = null;
	public int idUserForPreviousOrders = 0;

	public RestaurantCardView selectedRestaurantCardView = null;

	public Restaurant incomingRestaurant = null;
	public Restaurant selectedRestaurant = null;
	public Hotel incomingHotel = null;
	public Hotel selectedHotel = null;
	public Category selectedCategory = null;
	public MenuItem selectedMenuItem = null;
	public MenuItem selectedCartMenuItem = null;

	public OrderGroup selectedOrderGroup = null;
	public OrderItem selectedOrderItem = null;
	public BigDecimal currentSubTotalBeforeDiscount = null;
	public BigDecimal currentTotalWithoutJam = null;
	public BigDecimal discount = null;
	public String voucherCode = "";
	public MenuItem originalSelectedCartMenuItem = null;

	public Address selectedDeliveryAddress = null;
	public Address selectedLocationAddress = null;
	public Card selectedCardForPayment = null;
	public boolean addingAddressFromCheckout = false;
	public boolean addingAddressFromRestaurants = false;
	public boolean addingHomeAddress = false;
	public boolean addingWorkAddress = false;
	public boolean addingCardFromCheckout = false;

	public Tag selectedCuisineTag = null;

	public boolean restaurantsHaveBeenLoaded = false;
	public boolean restaurantsFragmentIsReady = false;

	public String secureUrl = null;
	public ArrayList<Integer> fetchMenuInProgressList = new ArrayList<Integer>();

	public Class currentProfileFragmentClass = ProfileFragment.class;

	public ArrayList<Restaurant> restaurantsWithMenus = new ArrayList<Restaurant>();
	public ArrayList<Restaurant> updatedFavouriteRestaurants = new ArrayList<Restaurant>();
	public Location currentSearchLocation = null;

	//indicates that a login is already in progress
	public boolean loginInProgress = false;

	public HttpEntity httpEntity = null;

	public BigDecimal deliveryFee = null;

	public Legal legal = new Legal();
	public Dimensions dimensions = new Dimensions();

	private int preOrderNumber = 0;

	/**
	 * Sorts an array snapshot by Restaurant's natural ordering, so Restaurant must be Comparable
	 * or Arrays.sort throws ClassCastException, then writes the result back slot by slot. Each set
	 * copies the list's backing array, so n restaurants cost n array copies.
	 */
	public void sortAllRestaurants() {
		Object[] restaurants = allRestaurants.toArray();
		Arrays.sort(restaurants);
		for (int index = 0 ; index < restaurants.length ; index ++) {
			allRestaurants.set(index, (Restaurant)restaurants[index]);
		}
	}
	
	/**
	 * Same in-place sort as sortAllRestaurants, applied to currentRestaurants.
	 */
	public void sortCurrentRestaurants() {
		Object[] restaurants = currentRestaurants.toArray();
		Arrays.sort(restaurants);
		for (int index = 0 ; index < restaurants.length ; index ++) {
			currentRestaurants.set(index, (Restaurant)restaurants[index]);
		}
	}
	
	public int getNumberOfPreviousOrders() {
		return previousOrders == null ? 0 : previousOrders.size();
	}


	private User currentUser = null;
	private User currentSelectedUser = null;

	private Location lastKnownLocation = null;
	
	private String creditCardExpiryDate = null;
	
	private Device device = null;

    private Address currentAddress = null;
	
	public User getCurrentSelectedUser() {
		return currentSelectedUser;
	}

	/**
	 * Sorts the user's address list in place, so getAddresses() must not return null; passing null
	 * only clears the selection.
	 */
	public void setCurrentSelectedUser(User currentSelectedUser) {
		this.currentSelectedUser = currentSelectedUser;
		if (this.currentSelectedUser != null) {
			Collections.sort(this.currentSelectedUser.getAddresses());
		}
	}

    public int getPreOrderNumber() {
        return preOrderNumber;
    }

    public String getPreOrderNumberAsString() {
        return String.valueOf(this.preOrderNumber);
    }

    public void setPreOrderNumber(int preOrderNumber) {
        this.preOrderNumber = preOrderNumber;
    }

    public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * Sorts addresses and cards in place on assignment so later readers see them in order; both
	 * lists must be non-null.
	 */
	public void setCurrentUser(User user) {
		this.currentUser = user;
		if (currentUser != null) {
			Collections.sort(currentUser.getAddresses());
			Collections.sort(currentUser.getCards());
		}
	}
	
	/**
	 * Returns null when no user is set, otherwise the numeric id as text; for example, 42 gives
	 * "42".
	 */
	public String getCurrentUserId() {
		return this.currentUser == null ? null : String.valueOf(this.currentUser.getIdUser());
	}
	
	/**
	 * Looks the device up once through Device.find and reuses it; if find returns null, the next
	 * call tries again.
	 */
	public Device getDevice() {
		if (this.device == null) {
			device = Device.find();
		}
		return this.device;
	}

	public Address getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(Address currentAddress) {
		this.currentAddress = currentAddress;
	}

	public String getCreditCardExpiryDate() {
		return creditCardExpiryDate;
	}

	public void setCreditCardExpiryDate(String creditCardExpiryDate) {
		this.creditCardExpiryDate = creditCardExpiryDate;
	}

	/**
	 * Searches allRestaurants only, not allRestaurantsIncludingHidden, and returns the first id
	 * match or null.
	 */
	public Restaurant findRestaurant(int idRestaurant) {
		Restaurant restaurant = null;
		for (Restaurant _restaurant : this.allRestaurants) {
			if (_restaurant.getIdRestaurant() == idRestaurant) {
				restaurant = _restaurant;
				break;
			}
		}
		return restaurant;
	}

    /**
     * Searches hotels in order and returns the first id match or null.
     */
    public Hotel findHotel(int idHotel) {
        Hotel hotel = null;
        for (Hotel _hotel : this.hotels) {
            if (_hotel.getIdHotel() == idHotel) {
                hotel = _hotel;
                break;
            }
        }
        return hotel;
    }
}
