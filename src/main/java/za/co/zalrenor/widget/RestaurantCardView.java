/*
 * A card that shows one Restaurant and redraws itself whenever that restaurant notifies its
 * observers. bind looks up the child views once, records the id and registers the card; onChange
 * repeats only the redraw. Tapping the card selects the restaurant, but first asks for
 * confirmation if the cart holds items from another restaurant. When a user is logged in and kiosk
 * mode is off, the star toggles the favourite and sends the change to the backend.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.RestaurantFragment;
import za.co.zalrenor.image.ImageLoader;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Restaurant;

public class RestaurantCardView extends FrameLayout implements Restaurant.RestaurantObserver {
	/**
	 * Shared by all cards and incremented in each constructor, so cards get indexes 1, 2, 3 and so
	 * on in creation order.
	 */
	private static int instanceCount = 0;
	
	private int padding = 0;
	
	public int index = 0;
	
	private Restaurant restaurant = null;
	/**
	 * Saved at bind time and returned by getIdRestaurant; it stays 0 until bind.
	 */
	private int restaurantId = 0;
	
	private View mainLayout = null;
	private TextView nameView = null;
	private TextView sloganView = null;
	private TextView distanceView = null;
	private View specialIcon = null;
	private View deliveryIcon = null;
	private View paymentIcon = null;
	private View openIcon = null;
	private View halaalIcon = null;
	private View kosherIcon = null;
	private RatingBar ratingBar = null;
	public ImageView logoView = null;
	
	public ImageLoader imageLoader = null;
	
	public View infoLayout = null;
	public ImageView favouriteIcon = null;
	
	private boolean viewsFound = false;
	
	/**
	 * Set on a tap so that select(), which may run later from the dialog callback, records this
	 * card in the model.
	 */
	RestaurantCardView pendingCard = null;
	
	private App app = App.getInstance();
	
	public RestaurantCardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		index = ++instanceCount;
		
		imageLoader = new ImageLoader(app);
	}
	
	@Override
	public int getIdRestaurant() {
		return restaurantId;
	}
	
	@Override
	public void onChange(Restaurant restaurant) {
		update(restaurant, true);
	}
	
	/**
	 * Looks up the views, records the id and registers this card with the restaurant's observers
	 * before drawing.
	 */
	public void bind(Restaurant restaurant) {
		update(restaurant, false);
	}
	
	private void update(Restaurant restaurant, boolean fromObserver) {
		this.restaurant = restaurant;
		
		if (!fromObserver) {
			findViews();
			
			restaurantId = this.restaurant.getIdRestaurant();
			
			this.restaurant.addObserver(this);
		}
		
		imageLoader.displayImage(this.restaurant.getLogo().getUrl(), 0, logoView);
		nameView.setText(this.restaurant.getFormattedName());
		sloganView.setText(this.restaurant.getSlogan());
		distanceView.setText(this.restaurant.getFormattedDistance());
		ratingBar.setRating(this.restaurant.getRating());
		
		specialIcon.setVisibility(this.restaurant.markedAsHasValidSpecial() ? View.VISIBLE : View.GONE);
		deliveryIcon.setVisibility(this.restaurant.isDelivery() ? View.VISIBLE : View.GONE);
		paymentIcon.setVisibility(this.restaurant.isPayment() ? View.VISIBLE : View.GONE);
		openIcon.setVisibility(this.restaurant.isMarkedAsOpen() ? View.VISIBLE : View.GONE);
		halaalIcon.setVisibility(this.restaurant.isHalaal() ? View.VISIBLE : View.GONE);
		kosherIcon.setVisibility(this.restaurant.isKosher() ? View.VISIBLE : View.GONE);
		
		updateSloganVisibility(this.restaurant);
		
		// The star shows only for a logged-in user outside kiosk mode; otherwise it is hidden.
		if (app.hasSuccessfulLogin() && !app.isKioskMode()) {
			favouriteIcon.setVisibility(View.VISIBLE);
			favouriteIcon.setImageResource(this.restaurant.isFavourite() ? R.drawable.asset_star_red : R.drawable.asset_star_red_empty);
			
			// The listener is replaced on every update and reads the restaurant field when tapped,
			// so it always acts on the latest restaurant.
			favouriteIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (app.isNetworkConnected()) {
						RestaurantCardView.this.restaurant.toggleFavourite();

						favouriteIcon.setImageResource(RestaurantCardView.this.restaurant.isFavourite() ? R.drawable.asset_star_red : R.drawable.asset_star_red_empty);
						
						// Records the change in the model and asks the backend to refresh
						// favourites before the restaurant is updated.
						app.model.updatedFavouriteRestaurants.add(RestaurantCardView.this.restaurant);
						app.backend.refreshFavourites();
						RestaurantCardView.this.restaurant.update();
						
						// The note appears unless the user has hidden it; favouriteToggleCallback
						// stores the checkbox state.
						if (!app.isFavouriteRestaurantsMessageHidden())
							app.alertPresenter.showAlert("Note", buildFavouriteMessage(RestaurantCardView.this.restaurant),
									favouriteToggleCallback);
					}
					else {
						app.alertPresenter.showOffline();
					}
				}
			});
		}
		else {
			favouriteIcon.setVisibility(View.GONE);
		}
		
		if (this.restaurant.isMarkedAsOpen())
			nameView.setTextColor(app.getResources().getColor(R.color.red_one));
		else
			nameView.setTextColor(app.getResources().getColor(R.color.gray_light));
		
		// Every redraw puts back the unselected look, even on the card that is currently selected.
		mainLayout.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!app.isTransitionInProgress()) {
					// remembered here so that select() can mark this card as the selected one
					pendingCard = RestaurantCardView.this;
					
					// Confirmation is needed only when another restaurant is selected, by
					// reference, and the cart is not empty; otherwise the card is selected at
					// once.
					if (app.model.selectedRestaurant != null && app.model.cart.size() > 0 && app.model.selectedRestaurant != RestaurantCardView.this.restaurant) {
						app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.confirm), buildClearCartMessage(RestaurantCardView.this.restaurant.getName()), 12, dialogResultCallback);
					}
					else {
						select();
					}
				}
			}
		});
	}
	
	private String buildFavouriteMessage(Restaurant restaurant) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(restaurant.getName());

		if (restaurant.isFavourite())
			builder.append(" is now one of your favourites.");
		else
			builder.append(" is no longer one of your favourites.");
		
		return builder.toString();
	}
	
	/**
	 * Example: 1 item gives "The item currently in your cart is from a different restaurant…", and
	 * 3 give "items" and "are".
	 */
	private String buildClearCartMessage(String name) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("Would you like to clear your cart and open ");
		builder.append(name);
		
		int count = app.model.cart.size();

		builder.append("?\n\nThe ");
		if (count == 1)
			builder.append("item");
		else
			builder.append("items");

		builder.append(" currently in your cart ");
		if (count == 1)
			builder.append("is");
		else
			builder.append("are");
		
		builder.append(" from a different restaurant and it is not possible to order from multiple restaurants at the same time.");
		
		return builder.toString();
	}
	
	/**
	 * Only button value 4 goes on to select(); any other result leaves the selection and the cart
	 * as they are.
	 */
	private AlertDialogPresenter.ClickListener dialogResultCallback = new AlertDialogPresenter.ClickListener() {
		@Override
		public void onButtonClicked(int button) {
			if (button == 4) {
				select();
			}
		}
	};
	
	/**
	 * The restaurant is handed to the data loader before app.model.selectedRestaurant is read
	 * below.
	 */
	private void select() {
		app.dataLoader.selectRestaurant(restaurant);
		
		app.model.selectedRestaurantCardView = pendingCard;
		
		mainLayout.setBackgroundResource(R.drawable.asset_red_inner_glow);
		
		// Setting a background can replace the view's padding with the drawable's, so the card
		// padding is applied again.
		applyPadding();
		
		// Call-centre mode goes straight to checkout and applies a pending menu only while the
		// cart is empty; otherwise the restaurant screen is shown.
		if (app.isCallCentreMode()) {
			if (app.model.selectedRestaurant.getPendingMenu() != null && app.model.cart.isEmpty()) {
				app.model.selectedRestaurant.updateMenu();
			}
			
			app.showFragment(CheckoutFragment.class);
		}
		else {
			app.showFragment(RestaurantFragment.class);
		}
	}
	
	
	/**
	 * Returns the card to its unselected look and padding.
	 */
	public void deselect() {
		mainLayout.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));

		applyPadding();
	}
	
	private void applyPadding() {
		mainLayout.setPadding(padding, padding, padding, padding);				
	}
	
	private void updateSloganVisibility(Restaurant restaurant) {
		if (restaurant.getSlogan().isEmpty())
			sloganView.setVisibility(View.GONE);
		else
			sloganView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs once, after the card's children exist, and also reads the card padding used by
	 * applyPadding.
	 */
	private void findViews() {
		if (!viewsFound) {
			viewsFound = true;
			
			mainLayout = findViewById(R.id.mainLinearLayout);
			nameView = (TextView) findViewById(R.id.restaurantName);
			sloganView = (TextView) findViewById(R.id.restaurantSlogan);
			distanceView = (TextView) findViewById(R.id.restaurantDistance);
			specialIcon = findViewById(R.id.specialImageView);
			deliveryIcon = findViewById(R.id.deliveryImageView);
			paymentIcon = findViewById(R.id.paymentImageView);
			openIcon = findViewById(R.id.openImageView);
			halaalIcon = findViewById(R.id.halaalImageView);
			kosherIcon = findViewById(R.id.kosherImageView);
			ratingBar = (RatingBar) findViewById(R.id.ratingBar);
			logoView = (ImageView) findViewById(R.id.logoImageView);
			
			infoLayout = findViewById(R.id.infoLinearLayout);
			favouriteIcon = (ImageView) findViewById(R.id.favouriteImageView);
			
			padding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
		}
	}
	
	private AlertDialogPresenter.ResultListener favouriteToggleCallback = new AlertDialogPresenter.ResultListener() {
		@Override
		public void onResult(int button, boolean check) {
			app.setDoNotShowFavouriteRestaurantsMessage(check);
		}
	};
}
