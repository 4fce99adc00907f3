/*
 * Runs the checkout screen. It offers a choice of collection or delivery, a delivery address,
 * optional card payment with a "jam" add-on that adds 1 to the total, and extra panels built at
 * runtime from the selected restaurant's input requests. attachView finds the views and wires
 * every listener. updateBackLabel then rebuilds the generated panels, the address list and the
 * card list each time it runs, and resetCheckout clears the selections for a new order. The
 * listeners and the populate methods share state through app.model (restaurant, delivery address,
 * card, delivery fee, cart total), which updateDeliveryFee and updateTotal read to show the fee,
 * any delivery error and the total. Generated panel headers are kept in three lists by checkout
 * type, so switching between collection and delivery can show or hide the matching group.
 */
package za.co.zalrenor.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.CheckoutType;
import za.co.zalrenor.model.DeliveryLimitation;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.InputRequestType;
import za.co.zalrenor.model.InputResponse;
import za.co.zalrenor.model.OperatingHour;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Role;
import za.co.zalrenor.model.User;
import za.co.zalrenor.widget.CheckBox;
import za.co.zalrenor.widget.HorizontalChoice;
import za.co.zalrenor.widget.SmartPanelHeader;
import za.co.zalrenor.widget.TextSelectionListener;
import za.co.zalrenor.widget.VerticalChoice;

/**
 * Overrides the BaseFragment hooks loadAnimations, attachView, updateBackLabel, preEnter and
 * onPause, plus the enter and exit animation starters.
 */
public class CheckoutFragment extends BaseFragment
{
	/**
	 * The slide animations are used when moving to or from CartFragment, and the fade ones when
	 * the other fragment's parent is a LowViewFragment.
	 */
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	public static int initialCount=1;
	/**
	 * Position of "Delivery" in deliveryOrCollectionChoice. This holds only when "Collection" is
	 * listed first. When the restaurant forces delivery, "Delivery" is the only option, at index
	 * 0, so every delivery test here also checks isForceDelivery().
	 */
	public static final int DELIVERY_INDEX = 1;
			
	public TextView totalTextView = null;
	private LinearLayout mainLayout = null;
	private SmartPanelHeader addressHeader = null;
	private SmartPanelHeader paymentHeader = null;
	public HorizontalChoice deliveryOrCollectionChoice = null;
	private VerticalChoice addressChoice = null;
	private VerticalChoice cardChoice = null;
	public EditText noteField = null;
	private View payByCardLabel = null;
	public CheckBox payByCardCheckBox = null;
	private View jamImageView = null;
	private View jamLabel = null;
	public CheckBox jamCheckBox = null;
	public View jamLayout = null;	
	private View spareView=null;
		
	private View totalLayout = null;
	private View footerSeparator = null;
	
	
	private TextView restaurantTextView = null;
	public TextView deliveryErrorText = null;
	private TextView deliveryAmountText = null;
	private BigDecimal zeroAmount = new BigDecimal(0);
	private View placeOrderButton = null;
	private int placeOrderButtonWidth = 0;
	
	private TextView deliveryText = null;
	
	/**
	 * Headers created by addHeader for collection-type and delivery-type requests. showPanels and
	 * hidePanels switch them as the delivery choice changes, and removePanels empties these lists
	 * before populateInputRequests builds them again.
	 */
	private ArrayList<SmartPanelHeader> collectionHeaders = new ArrayList<SmartPanelHeader>();
	private ArrayList<SmartPanelHeader> deliveryHeaders = new ArrayList<SmartPanelHeader>();	
	// headers of input requests with any other checkout type, e.g. those of the delivery addresses
	private ArrayList<SmartPanelHeader> otherHeaders = new ArrayList<SmartPanelHeader>();
	/**
	 * Pixel sizes read from dimension resources in attachView. They set the margins, padding and
	 * heights of the generated panels, fields and labels.
	 */
	private int panelMargins = 0;
	private int panelPadding = 0;
	private int cardPadding = 0;
	private int labelPadding = 0;
	private int buttonHeight = 0;
	private int labelHeight = 0;
	/**
	 * Next child index of mainLayout at which populateInputRequests inserts a view. It moves
	 * forward by four for each section it adds.
	 */
	private int headerOffset = 0;
	/**
	 * Created lazily on first use, then one instance is shared by every view that uses it.
	 */
	private LinearLayout.LayoutParams fullWidthParams = null;
	private LinearLayout.LayoutParams secondaryParams = null;
	private Drawable topDrawable = null;
	private Drawable bottomDrawable = null;
	private LinearLayout.LayoutParams headerParams = null;
	private LinearLayout.LayoutParams dividerParams = null;	
	/**
	 * Static because they are compared by text inside the choice listeners to spot the "add new"
	 * option, whatever its index.
	 */
	private static String newAddressLabel;
	private static String newCardLabel;
	private LineCountLayoutListener layoutListener = null;
	/**
	 * Set to true only by resetCheckout. Other code reads it through getResetPending and clears it
	 * through setResetPending.
	 */
	private boolean resetPending = false;
	
	/**
	 * Sets the BaseFragment configuration: the parent fragment class, the layout to inflate, and
	 * the fragment classes to preload.
	 */
	public CheckoutFragment()
	{
		parentClass = LowViewFragment.class;
		layoutResId = R.layout.fragment_checkout;
		preloadClasses.add(ProfileFragment.class);
		preloadClasses.add(CartFragment.class);
	}
	
	/**
	 * Enter animations are loaded with loadAnimationWithListener and exit animations with plain
	 * loadAnimation.
	 */
	@Override
	protected void loadAnimations()
	{
		slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
		slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
		
		fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
		fadeOutAnimation = loadAnimation(R.anim.fade_out);
	}
		
	/**
	 * Slides in when arriving from the cart, and fades in when the previous fragment sits under a
	 * LowViewFragment. Any other arrival runs no animation.
	 */
	@Override
	public void startEnterAnimation()
	{
		if (app.previousFragment instanceof CartFragment)
		{
			runAnimation(slideInAnimation);
		}
		else if (app.previousFragment.parentFragment instanceof LowViewFragment)
		{
			runAnimation(fadeInAnimation);
		}
	}
	
	/**
	 * Mirrors startEnterAnimation, but is chosen by the fragment being shown next.
	 */
	@Override
	public void startExitAnimation()
	{
		if (app.currentFragment instanceof CartFragment)
		{
			runAnimation(slideOutAnimation);
		}
		else if (app.currentFragment.parentFragment instanceof LowViewFragment)
		{
			runAnimation(fadeOutAnimation);
		}
	}
	
	/**
	 * Must run before any populate or listener code, because every field used later is set here.
	 */
	@Override
	protected void attachView()
	{
		super.attachView();
		
		newAddressLabel = app.getResources().getString(R.string.add_new_address);
		newCardLabel = app.getResources().getString(R.string.add_new_card);
		
		panelMargins = app.getResources().getDimensionPixelSize(R.dimen.panel_margins);
		panelPadding = app.getResources().getDimensionPixelSize(R.dimen.panel_padding);
		cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
		buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
		labelHeight = app.getResources().getDimensionPixelSize(R.dimen.label_height);
		labelPadding = app.getResources().getDimensionPixelSize(R.dimen.label_padding);
		
		topDrawable = app.getResources().getDrawable(R.drawable.panel_body_top);
		bottomDrawable = app.getResources().getDrawable(R.drawable.panel_body_bottom);
		
		placeOrderButton = fragmentView.findViewById(R.id.placeOrderButton);
		restaurantTextView = (TextView)fragmentView.findViewById(R.id.restaurantTextView);
		deliveryErrorText = (TextView)fragmentView.findViewById(R.id.deliveryErrorTextView);
		deliveryAmountText = (TextView)fragmentView.findViewById(R.id.deliveryAmountTextView);
		deliveryText = (TextView)fragmentView.findViewById(R.id.deliveryTextView);
		totalTextView = (TextView)fragmentView.findViewById(R.id.totalTextView);
		deliveryOrCollectionChoice = (HorizontalChoice)fragmentView.findViewById(R.id.deliveryOrCollectionChoice);
		noteField = (EditText)fragmentView.findViewById(R.id.noteEditText);
		addressChoice = (VerticalChoice)fragmentView.findViewById(R.id.addressChoice);
		addressHeader = (SmartPanelHeader)fragmentView.findViewById(R.id.addressSmartHeader);
		paymentHeader = (SmartPanelHeader)fragmentView.findViewById(R.id.paymentSmartHeader);
		mainLayout = (LinearLayout)fragmentView.findViewById(R.id.mainLinearLayout);
		
		jamImageView = fragmentView.findViewById(R.id.jamImageView);
		jamLabel = fragmentView.findViewById(R.id.jamTextView);		
		jamCheckBox = (CheckBox)fragmentView.findViewById(R.id.jamCheckBox);
		jamLayout = fragmentView.findViewById(R.id.jamLinearLayout);
		payByCardLabel = fragmentView.findViewById(R.id.payByCardTextView);
		payByCardCheckBox = (CheckBox)fragmentView.findViewById(R.id.payByCardCheckBox);
		cardChoice = (VerticalChoice)fragmentView.findViewById(R.id.cardChoice);			
		
		// In call-centre mode the total row, the footer separator and the place-order button are
		// hidden, and the button gets no click listener.
		if (app.isCallCentreMode())
		{
			totalLayout = fragmentView.findViewById(R.id.totalLayout);
			footerSeparator = fragmentView.findViewById(R.id.footerSeparator);
			totalLayout.setVisibility(View.GONE);
			footerSeparator.setVisibility(View.GONE);
			placeOrderButton.setVisibility(View.GONE);			
		}
		else
		{
			setupPlaceOrderListener();
		}
		
		placeOrderButtonWidth = app.getResources().getDimensionPixelSize(R.dimen.place_order_button_width);
		
		// The listeners are attached only after all views have been looked up, because
		// setupDeliveryListener at once calls populateDeliveryOptions, which writes to
		// deliveryOrCollectionChoice and deliveryText.
		setupAddressChoiceListener();
		setupCardChoiceListener();
		setupDeliveryListener();		
		setupJamLinkListener();
		setupJamCheckBoxListener();	
		setupJamLabelListener();
		setupPayByCardLabelListener();
		setupPayByCardCheckBoxListener();
		
		// Registered on the restaurant name view in updateBackLabel and removed in onPause.
		layoutListener = new LineCountLayoutListener(restaurantTextView, placeOrderButton, placeOrderButtonWidth);
	}
	
	/**
	 * The address list is laid out by populateAddresses as the user's own addresses, then the
	 * restaurant's delivery addresses, then, for most users, the "add new" label.
	 */
	private void setupAddressChoiceListener() {
		addressChoice.setOnChangeListener(new VerticalChoice.OnChangeListener()
		{
			public void onOptionSelected(int selectedIndex, String label)
			{
				// Choosing "add new" clears the selection, starts a blank Address, marks the flow
				// as coming from checkout and opens AddressFragment.
				if (label.equals(newAddressLabel))
				{
					app.model.selectedDeliveryAddress = null;
					app.model.setCurrentAddress(new Address());
					app.model.addingAddressFromCheckout = true;
					app.showFragment(AddressFragment.class);
				}
				else
				{
					// Turns the index into an address across both lists. Example: with 2 user
					// addresses, index 1 is the user's second address and index 3 is restaurant
					// delivery address 3 - 2 = 1.
					ArrayList<Address> addresses = getCurrentUser().getAddresses();
					Address selectedAddress = null;
					
					if (selectedIndex < addresses.size())
					{
						selectedAddress = addresses.get(selectedIndex);
					}
					else
					{
						selectedAddress = app.model.selectedRestaurant.getDeliveryAddresses().get(selectedIndex-addresses.size());
					}
					
					// Stored before the next two calls, because both read
					// app.model.selectedDeliveryAddress to work out the fee and which address
					// panels to show.
					app.model.selectedDeliveryAddress = selectedAddress;
					
					updateDeliveryFee();
					refreshAddressInputs();
				}
			}
		});		
	}	
		
	/**
	 * Card labels are the user's cards in getCards order followed by the "add new" label, so an
	 * index that is not "add new" maps straight onto getCards. With no cards only the "add new"
	 * label exists, and the text match catches it.
	 */
	private void setupCardChoiceListener()
	{		
		cardChoice.setOnChangeListener(new VerticalChoice.OnChangeListener() {
			public void onOptionSelected(int selectedIndex, String label)
			{
				if (label.equals(newCardLabel))
				{
					app.model.selectedCardForPayment = null;
					app.model.addingCardFromCheckout = true;
					app.showFragment(CardFragment.class);
				}
				else
				{
					Card card = app.model.getCurrentUser().getCards().get(selectedIndex);
					app.model.selectedCardForPayment = card;
				}
			}
		});
	}
	
	/**
	 * Lets a tap on the text label toggle payByCardCheckBox.
	 */
	private void setupPayByCardLabelListener()
	{	
		payByCardLabel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				payByCardCheckBox.toggle();
			}
		});
	}
		
	/**
	 * Ticking card payment also ticks jam and shows the jam row and the card list. Unticking hides
	 * both and clears jam through setCheckedSuppressingAnimation.
	 */
	private void setupPayByCardCheckBoxListener()
	{		
		payByCardCheckBox.setOnChangeListener(new TextSelectionListener() 
		{
			public void onValueChanged(String label)
			{
				if (payByCardCheckBox.isChecked())
				{
					jamCheckBox.setChecked(true);
					jamLayout.setVisibility(View.VISIBLE);					
					cardChoice.setVisibility(View.VISIBLE);
				}
				else
				{
					jamLayout.setVisibility(View.GONE);
					jamCheckBox.setCheckedSuppressingAnimation(false, true);
					cardChoice.setVisibility(View.GONE);
				}
			}
		});
	}
		
	/**
	 * Opens a web page through an ACTION_VIEW intent started from the app object when the jam
	 * image is tapped.
	 */
	private void setupJamLinkListener()
	{
		jamImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://jam-southafrica.org/"));
				app.startActivity(i);
			}
		});
	}
	
	/**
	 * Each change to the jam box recomputes the total, so the add-on of 1 is added or removed at
	 * once.
	 */
	private void setupJamCheckBoxListener() {
		jamCheckBox.setOnChangeListener(new TextSelectionListener()
		{
			public void onValueChanged(String text)
			{
				updateTotal();
			}
		});		
	}
		
	private void setupJamLabelListener()
	{
		jamLabel.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				jamCheckBox.toggle();
			}
		});
	}

	/**
	 * Delivery is treated as active when its index is chosen or when the restaurant forces
	 * delivery, whichever option the choice shows.
	 */
	private void setupDeliveryListener()
	{
		deliveryOrCollectionChoice.setOnChangeListener(new HorizontalChoice.OnSelectionChangeListener()
		{
			public void onSelectionChanged(int selectedIndex, String label)
			{
				if (selectedIndex == DELIVERY_INDEX || app.model.selectedRestaurant.isForceDelivery())
				{
					app.backend.logActivity("19");
					
					// Restaurants that hide the delivery section keep the address header hidden
					// even in delivery mode.
					if (!app.model.selectedRestaurant.isHideDeliverySection())
					{
						addressHeader.setVisibility(View.VISIBLE);
						addressHeader.expandImmediately();
					}
					
					showPanels(deliveryHeaders);
					hidePanels(collectionHeaders);
				}
				else
				{
					// Collection drops the chosen address and the fee, so no delivery fee stays in
					// the total. Example: cart 120 with fee 15 falls back to 120.
					addressHeader.collapseImmediately();
					addressHeader.setVisibility(View.GONE);
					app.model.selectedDeliveryAddress = null;
					addressChoice.setSelectedIndex(-1);
					app.model.deliveryFee = null;
					updateTotal();
					showPanels(collectionHeaders);
					hidePanels(deliveryHeaders);	
				}	
				
				// Runs in both branches so that only the panels of the chosen delivery address, if
				// any, stay visible, and the fee and error text match the new mode.
				refreshAddressInputs();
				updateDeliveryFee();
			}
		});
		
		// Fills the choice once during setup so it has labels before first display.
		populateDeliveryOptions();
	}

	/**
	 * Makes each header visible, then expands it.
	 */
	private void showPanels(ArrayList<SmartPanelHeader> panels)
	{
		for (int i=0; i<panels.size(); i++)
		{
			SmartPanelHeader panel = panels.get(i);
			panel.setVisibility(View.VISIBLE);			
			panel.expandImmediately();
		}
	}
	
	/**
	 * Calls updateAddressInputs with false.
	 */
	private void refreshAddressInputs() {
		updateAddressInputs(false);
	}
	
	/**
	 * For each restaurant delivery address, the header panels of its input requests are shown only
	 * while delivery is active and that address is the chosen one, matched by id. All others are
	 * collapsed, then hidden.
	 */
	private void updateAddressInputs(boolean forwards) {		
		boolean isDelivery = deliveryOrCollectionChoice.getSelectedIndex() == DELIVERY_INDEX || app.model.selectedRestaurant.isForceDelivery();
		
		ArrayList<Address> addresses = (app.model.selectedRestaurant).getDeliveryAddresses();
		
		for (Address address : addresses) {
			ArrayList<InputRequest> requests = address.getInputRequests();
			
			if (requests != null) {
				for (InputRequest request : requests) {
					// Only top-level SECTION requests that passed the role check get a header
					// view, set by addHeader, so the null check skips the rest.
					SmartPanelHeader panel = (SmartPanelHeader) request.getView();
					
					if (panel != null) {
						
						if (isDelivery && (app.model.selectedDeliveryAddress != null && app.model.selectedDeliveryAddress.getIdAddress() == address.getIdAddress())) {
							panel.setVisibility(View.VISIBLE);
							panel.expandImmediately();
						} else {
							panel.collapseImmediately();
							panel.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Collapses before hiding, the reverse of showPanels.
	 */
	private void hidePanels(ArrayList<SmartPanelHeader> panels)
	{
		for (int i=0; i<panels.size(); i++)
		{
			SmartPanelHeader panel = panels.get(i);
			panel.collapseImmediately();
			panel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Placing the order is passed entirely to app.dataLoader.submitCheckout().
	 */
	private void setupPlaceOrderListener()
	{
		placeOrderButton.setOnClickListener(new View.OnClickListener()	{
			public void onClick(View view)	{
				app.dataLoader.submitCheckout();
			}
		});
	}
	
	/**
	 * Runs each time the header is refreshed and rebuilds the generated content here, after the
	 * title and restaurant name are set.
	 */
	@Override
	protected void updateBackLabel()
	{		
		super.updateBackLabel();

		// In call-centre mode the header shows the restaurant and the user's full name, so
		// restaurantTextView is left empty.
		if (app.isCallCentreMode())
		{
			headerBar.setHeaderLabel(app.model.selectedRestaurant.getName());
			headerBar.setTopRightLabel(app.dataLoader.getUser().getFullName());
		}
		else
		{
			headerBar.setHeaderLabel(app.getString(R.string.checkout));
		}
			
		// Added on every call. onPause removes it.
		restaurantTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		if (app.model.selectedRestaurant != null && (!app.isCallCentreMode()))
		{
			restaurantTextView.setText(app.model.selectedRestaurant.getName());
		}
		else
		{
			restaurantTextView.setText("");
		}
		
		if (app.model.selectedRestaurant.isHideDeliverySection())
		{
			addressHeader.collapseImmediately();
			addressHeader.setVisibility(View.GONE);
		}
				
		// Order matters. Restaurant panels go in at the fixed offset, populateAddresses then sets
		// the chosen address and fee, and populateDeliveryInputRequests uses that choice when it
		// calls refreshAddressInputs.
		populateInputRequests();
		populateAddresses();
		populateDeliveryInputRequests();	
	
		populateCards();
	}
	
	@Override
	protected void preEnter()
	{
		super.preEnter();
		app.backend.logActivity("20");
		
	}

	/**
	 * Prepares the screen for a new order: it clears the chosen address and card and rebuilds the
	 * delivery options, which selects "Delivery" when it is open.
	 */
	public void resetCheckout()
	{
		app.model.selectedDeliveryAddress = null;
		app.model.selectedCardForPayment = null;		
		populateDeliveryOptions();
		Logger.logInfoWithTag("CheckoutFragment", "reset", "app.model.selectedRestaurant.getName(): " + app.model.selectedRestaurant.getName());
		Logger.logInfoWithTag("CheckoutFragment", "reset", "app.model.selectedRestaurant.isPayment(): " + app.model.selectedRestaurant.isPayment());
		
		// The payment section is shown only for restaurants that take payment and for users who
		// are not guests.
		if (app.model.selectedRestaurant.isPayment() && (!app.isGuestUser()))
		{
			paymentHeader.expandImmediately();
			paymentHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			paymentHeader.collapseImmediately();
			paymentHeader.setVisibility(View.GONE);
		}
		
		// A restaurant that forces card payment starts with both card payment and jam ticked and
		// the card list shown. Otherwise both start unticked and hidden.
		if (app.model.selectedRestaurant.isForceCardPayment())
		{
			payByCardCheckBox.setChecked(true);
			jamCheckBox.setChecked(true);
			jamLayout.setVisibility(View.VISIBLE);					
			cardChoice.setVisibility(View.VISIBLE);
		}
		else
		{
			payByCardCheckBox.setChecked(false);
			jamCheckBox.setChecked(false);			
			jamLayout.setVisibility(View.GONE);				
			cardChoice.setVisibility(View.GONE);
		}
		
		noteField.setText("");
		
		// Signals to code that reads getResetPending that a reset has been done.
		resetPending = true;
	}
	
	public boolean getResetPending()
	{
		return resetPending;
	}
	
	public void setResetPending(boolean resetPending)
	{
		this.resetPending = resetPending;
	}
	
	/**
	 * Builds one panel for each top-level SECTION request of the restaurant whose roles match.
	 * Each panel is four children inserted in order at headerOffset: header, top divider, body,
	 * bottom divider. Example: with the offset at 2, two matching sections fill indexes 2 to 9.
	 */
	private void populateInputRequests()
	{		
		ArrayList<InputRequest> requests = app.model.selectedRestaurant.getInputRequests();
		boolean isDelivery = deliveryOrCollectionChoice.getSelectedIndex() == DELIVERY_INDEX || app.model.selectedRestaurant.isForceDelivery();
		headerOffset = getInputOffset();
		
		// Takes out the previous collection and delivery headers and empties both lists, so the
		// lists hold only headers from this pass.
		removePanels(deliveryHeaders, headerOffset);
		removePanels(collectionHeaders, headerOffset);

		if (requests == null || requests.size() == 0)
		{
			return;
		}
		
		for (int i=0; i<requests.size(); i++)
		{
			InputRequest request = requests.get(i);
							
			if (request.getIdInputRequestType() == InputRequestType.SECTION) // header
			{			
				if (isRoleMatched(request))
				{
					// The child count of 3 matches the three views added after the header: top
					// divider, body and bottom divider.
					addHeader(request, headerOffset++, 3);
					addTopDivider(headerOffset++);					
					LinearLayout smartPanelBodyMiddle = (LinearLayout)app.layoutInflater.inflate(R.layout.smart_panel_body_middle, null, false);
					smartPanelBodyMiddle.setLayoutParams(getFullWidthParams());
					addChildViews(request, smartPanelBodyMiddle);							
					mainLayout.addView(smartPanelBodyMiddle, headerOffset++);		
					addBottomDivider(headerOffset++);
				}
			}
		}
		
		// After rebuilding, the headers that do not belong to the current mode are hidden.
		if (isDelivery)
		{
			hidePanels(collectionHeaders);
		}
		else
		{
			hidePanels(deliveryHeaders);
		}
	}
	
	/**
	 * Removes every header in otherHeaders, then inserts each delivery address's SECTION panels
	 * just above the payment header.
	 */
	private void populateDeliveryInputRequests()
	{		
		clearPanels(otherHeaders);
					
		// Each insertion at this index pushes the payment header down one place, so moving the
		// index forward keeps the panels in order. Example: with the payment header at 12, one
		// section uses 12 to 15 and the header moves to 16.
		int paymentIndex = getPaymentIndex();
		
		// insert the header input requests of each delivery address before the payment header
				
		ArrayList<Address> addresses = (app.model.selectedRestaurant).getDeliveryAddresses();
		
		for (Address address : addresses)
		{
			ArrayList<InputRequest> requests = address.getInputRequests();
		
			if (requests != null)
			{
				for (InputRequest request : requests)
				{							
					if (request.getIdInputRequestType() == InputRequestType.SECTION) // header
					{			
						if (isRoleMatched(request))
						{
							addHeader(request, paymentIndex++, 3);
							addTopDivider(paymentIndex++);					
							LinearLayout smartPanelBodyMiddle = (LinearLayout)app.layoutInflater.inflate(R.layout.smart_panel_body_middle, null, false);
							smartPanelBodyMiddle.setLayoutParams(getFullWidthParams());
							addChildViews(request, smartPanelBodyMiddle);							
							mainLayout.addView(smartPanelBodyMiddle, paymentIndex++);		
							addBottomDivider(paymentIndex++);
						}
					}
				}
			}
		}
				
		// Newly built address panels start visible, so this hides all but those of the chosen
		// address.
		refreshAddressInputs();
	}
	
	
	/**
	 * A request with no roles, null or empty, matches everyone. Otherwise the current user needs
	 * any one of the listed role ids.
	 */
	private boolean isRoleMatched(InputRequest request)
	{
		ArrayList<Role> roles = request.getRoles();
		
		if (roles == null || roles.size() == 0)
		{
			return true;
		}
		else
		{
			User user = getCurrentUser();			
			for (Role role : roles)
			{
				if (user.hasRole(role.getIdRole()))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	private User getCurrentUser()
	{
		return app.dataLoader.getUser();
	}
	
	/**
	 * Shared by every panel body created in the populate methods.
	 */
	private LinearLayout.LayoutParams getFullWidthParams()
	{
		if (fullWidthParams == null)
		{
			fullWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		return fullWidthParams;
	}
	
	/**
	 * Walks the child requests of a section or a radio option. For each one whose roles match, it
	 * adds a choice group, text field or label to the body and ignores any other type. It returns
	 * every view it created, including nested ones, so an enclosing choice group can show or hide
	 * them together.
	 */
	private ArrayList<View> addChildViews(final InputRequest request, final LinearLayout smartPanelBodyMiddle)
	{
		ArrayList<InputRequest> requests = request.getInputRequests();
		
		ArrayList<View> result = new ArrayList<View>();
		
		if (requests == null || requests.size() == 0)
		{
			return result;
		}
		
		for (int i=0; i<requests.size(); i++)
		{
			final InputRequest childRequest = requests.get(i);
			
			if (isRoleMatched(childRequest))
			{				
				if (childRequest.getIdInputRequestType() == InputRequestType.RADIO_BUTTON_GROUP) // choice group
				{
					ArrayList<View> childViews = addChoiceGroup(childRequest, smartPanelBodyMiddle); // NB the recursion
					result.addAll(childViews);
				}
				else if (childRequest.getIdInputRequestType() == InputRequestType.TEXT_FIELD) // text field
				{
					View textField = createTextField(childRequest, smartPanelBodyMiddle);
					smartPanelBodyMiddle.addView(textField);
					result.add(textField);					
				}
				else if (childRequest.getIdInputRequestType() == InputRequestType.LABEL) // text label
				{
					View textLabel = createTextLabel(childRequest, smartPanelBodyMiddle);
					smartPanelBodyMiddle.addView(textLabel);
					result.add(textLabel);					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Adds a VerticalChoice to the body and builds the children of each RADIO_BUTTON option into
	 * the same body, hidden at first. Choosing an option saves its label as the response and shows
	 * only that option's views.
	 */
	private ArrayList<View> addChoiceGroup(final InputRequest request, LinearLayout smartPanelBodyMiddle)
	{
		ArrayList<InputRequest> options = request.getInputRequests();
		final ArrayList<View> result = new ArrayList<View>();
		
		if (options == null || options.size() == 0)
		{
			return result;
		}
		
		final ArrayList<String> labels = new ArrayList<String>();
		final VerticalChoice verticalChoice = new VerticalChoice(app);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The top margin is added only when the body already has a child, so the first item sits
		// flush. Labels and text fields follow the same rule.
		if (smartPanelBodyMiddle.getChildCount() > 0 )
		{
			params.setMargins(0, cardPadding, 0, 0);
		}
		
		verticalChoice.setLayoutParams(params);
		smartPanelBodyMiddle.addView(verticalChoice);
		
		result.add(verticalChoice);
		
		request.setView(verticalChoice);
		
		// Gets entries only for RADIO_BUTTON options, as labels does, so position i in labels and
		// in choiceGroups always refers to the same option.
		final ArrayList<List> choiceGroups = new ArrayList<List>(options.size());
		
		
		for (int i=0; i<options.size(); i++)
		{
			final InputRequest optionInputRequest = options.get(i);

			if (optionInputRequest.getIdInputRequestType() == InputRequestType.RADIO_BUTTON) // option
			{
				labels.add(optionInputRequest.getLabel());
				ArrayList<View> childViews = addChildViews(optionInputRequest, smartPanelBodyMiddle); // NB the recursion
				result.addAll(childViews);
				choiceGroups.add(childViews);
				
				for (int j=0; j<childViews.size(); j++)
				{
					View view = childViews.get(j);				
					view.setVisibility(View.GONE);
				}
			}
		}
		
		verticalChoice.setLabels(labels);
		
		verticalChoice.setOnChangeListener(new VerticalChoice.OnChangeListener()
		{
			public void onOptionSelected(int index, String label)
			{
				// The response saved is the option's label text, which is why the restore step
				// below matches saved responses against labels.
				app.dataLoader.saveInputResponse(request, label);
				
				for (int i=0; i<choiceGroups.size(); i++)
				{
					List childViews = choiceGroups.get(i);
					boolean visible = false;

					if (i == index)
					{
						visible = true;
					}

					for (int j=0; j<childViews.size(); j++)
					{
						View view = (View)childViews.get(j);

						if (visible)
						{
							view.setVisibility(View.VISIBLE);
						}
						else
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		
		// Restores a saved choice by matching its text against the labels. The matching option is
		// selected and its views are shown here directly. With no match nothing is selected and
		// every option's views stay hidden.
		InputResponse inputResponse = findResponse(request);
		
		if (inputResponse != null)
		{
			inputResponse.setInputRequest(request);
			
			for (int i=0; i<labels.size(); i++)
			{
				String label = labels.get(i);
				
				if (label.equals(inputResponse.getResponse()))
				{
					verticalChoice.setSelectedIndex(i);
					
					List childViews = choiceGroups.get(i);
					
					for (int j=0; j<childViews.size(); j++)
					{
						((View)childViews.get(j)).setVisibility(View.VISIBLE);
					}							
					break;
				}
			}
		}			
		
		return result;
	}

	/**
	 * A one-line label of fixed labelHeight, indented by labelPadding. Its text is the request's
	 * label.
	 */
	private View createTextLabel(final InputRequest request, LinearLayout smartPanelBodyMiddle)
	{
		TextView textLabel = (TextView)app.layoutInflater.inflate(R.layout.text_view, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, labelHeight);
		
		if (smartPanelBodyMiddle.getChildCount() > 0 )
		{
			params.setMargins(0, cardPadding, 0, 0);
		}
		
		textLabel.setLayoutParams(params);
		textLabel.setPadding(labelPadding, 0, 0, 0);
		textLabel.setText(request.getLabel());

		request.setView(textLabel);
		
		return textLabel;
	}
	
	/**
	 * A field of buttonHeight, prefilled from the user's saved response if one exists, with the
	 * request's label as its hint.
	 */
	private View createTextField(final InputRequest request, LinearLayout smartPanelBodyMiddle)
	{
		final EditText textField = (EditText)app.layoutInflater.inflate(R.layout.edit_text, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, buttonHeight);
		Logger.logDebugWithTag("CheckoutFragment","createTextField",  "smartPanelBodyMiddle.getChildCount(): "+smartPanelBodyMiddle.getChildCount());
		
		if (smartPanelBodyMiddle.getChildCount() > 0 )
		{
			params.setMargins(0, cardPadding, 0, 0);
		}
			
		InputResponse inputResponse = findResponse(request);
		
		if (inputResponse != null)
		{
			textField.setText(inputResponse.getResponse());
			inputResponse.setInputRequest(request);
		}

		textField.setLayoutParams(params);
		textField.setPadding(panelPadding, 0, 0, 0);
		
		textField.setHint(request.getLabel());
		
		request.setView(textField);
		
		// Input is saved only when the field loses focus, trimmed of surrounding whitespace.
		textField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus) // lost the focus
				{
					app.dataLoader.saveInputResponse(request, textField.getText().toString().trim());
				}
			}
		});
		
		return textField;
	}
	
	/**
	 * Returns the first saved response of the current user whose request id equals this request's
	 * id, or null when none is found or the user has no responses.
	 */
	private InputResponse findResponse(InputRequest request)
	{		
		// Guests outside call-centre mode never get prefilled responses. The call centre looks them up even for guests.
		if (app.isGuestUser() && (!app.isCallCentreMode()))
		{
			return null;
		}
		
		User user = getCurrentUser();
		
		List<InputResponse> inputResponses = user.getInputResponses();
		
		if (inputResponses == null)
		{
			return null;
		}
		
		for (int i=0; i<inputResponses.size(); i++)
		{
			InputResponse inputResponse = inputResponses.get(i);
			
			if (inputResponse.getIdInputRequest() == request.getIdInputRequest())
			{
				return inputResponse;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes every listed panel from mainLayout, not just a range.
	 */
	private void clearPanels(ArrayList<SmartPanelHeader> panels)
	{
		removePanels(panels, 0);
	}
	
	/**
	 * Collapses each header before taking it out of mainLayout, then empties the list so later
	 * passes start fresh.
	 */
	private void removePanels(ArrayList<SmartPanelHeader> panels, int offset)
	{
		for (int i=0; i<panels.size(); i++)
		{
			SmartPanelHeader panel = panels.get(i);
			panel.collapseImmediately();
			mainLayout.removeView(panel);
		}
		
		panels.clear();
	}
	
	/**
	 * Position of the payment header among mainLayout's children. Address panels are inserted
	 * there, ahead of it.
	 */
	private int getPaymentIndex()
	{
		return mainLayout.indexOfChild(paymentHeader);
	}
		
	/**
	 * Creates the header, inserts it at index, links it to its request so updateAddressInputs can
	 * find it, and files it by checkout type.
	 */
	private void addHeader(InputRequest request, int index, int childCount)
	{
		SmartPanelHeader panel = createHeader(request.getLabel());		
		panel.setNumberOfChildren(childCount + 0);
		mainLayout.addView(panel, index);
	
		request.setView(panel);
		
		// Checkout type 1 goes to collectionHeaders and 2 to deliveryHeaders. Any other type, such
		// as an address's own requests, goes to otherHeaders, which is cleared separately.
		if (request.getIdCheckoutType() == CheckoutType.COLLECTION)
		{
			collectionHeaders.add(panel);
		}
		else if (request.getIdCheckoutType() == CheckoutType.DELIVERY)
		{
			deliveryHeaders.add(panel);
		}
		else
		{
			otherHeaders.add(panel);
		}
	}
	
	/**
	 * Every header shares headerParams, which add a top margin of panelMargins.
	 */
	private SmartPanelHeader createHeader(String label)
	{
		SmartPanelHeader header = new SmartPanelHeader(app);
		header.setHeading(label);
		header.setLayoutParams(getHeaderParams());
		
		return header;
	}
	
	/**
	 * A strip panelPadding tall drawn with the panel top drawable. addBottomDivider does the same
	 * with the bottom drawable.
	 */
	private void addTopDivider(int index)
	{		
		View divider = new View(app);
		divider.setLayoutParams(getDividerParams());
	
		divider.setBackgroundDrawable(topDrawable);
		mainLayout.addView(divider, index);
	}
	
	private void addBottomDivider(int index)
	{
		View divider = new View(app);
		divider.setLayoutParams(getDividerParams());
		

		divider.setBackgroundDrawable(bottomDrawable);
		mainLayout.addView(divider, index);
	}
	
	private LinearLayout.LayoutParams getDividerParams()
	{
		if (dividerParams == null)
		{
			dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, panelPadding);
		}
		
		return dividerParams;
	}
	
	private LinearLayout.LayoutParams getHeaderParams()
	{
		if (headerParams == null)
		{
			headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
			headerParams.setMargins(0, panelMargins, 0, 0);			
		}
		
		return headerParams;
	}
	
	/**
	 * Builds the labels in the order the address listener expects: the user's addresses, then the
	 * restaurant's delivery addresses, then "add new" if offered. Call-centre mode shows complete
	 * addresses, and other modes show formatted names. The chosen address is found by id across
	 * both lists. Example: with 2 user addresses, restaurant address 1 gives index 3, and no match
	 * leaves -1.
	 */
	private void populateAddresses()
	{		
		User currentUser = getCurrentUser();
		
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Address> addresses = currentUser.getAddresses();
		Address selectedAddress = app.model.selectedDeliveryAddress;
		int index = -1;
		
		for (int i=0; i<addresses.size(); i++)
		{
			Address address = addresses.get(i);
			
			if (app.isCallCentreMode())
			{
				labels.add(address.getCompleteAddress());
			}
			else
			{
				labels.add(address.getFormattedName());
			}
			
			if (selectedAddress != null && (selectedAddress.getIdAddress() == address.getIdAddress()))
			{
				index = i;
			}
		}
		
		ArrayList<Address> deliveryAddresses = app.model.selectedRestaurant.getDeliveryAddresses();
		Address deliveryAddress = null;
		
		for (int i=0; i<deliveryAddresses.size(); i++)
		{
			deliveryAddress = deliveryAddresses.get(i);
			
			if (app.isCallCentreMode())
			{
				labels.add(deliveryAddress.getCompleteAddress());
			}
			else
			{
				labels.add(deliveryAddress.getFormattedName());
			}
			
			if (selectedAddress != null && (selectedAddress.getIdAddress() == deliveryAddress.getIdAddress()))
			{
				index = addresses.size()+ i;
			}
		}
		
		// guest users outside call-centre mode are not offered the new address label
		if (!app.isGuestUser() || app.isCallCentreMode())
		{
		labels.add(newAddressLabel);
		}
		addressChoice.setLabels(labels);
		
		
		
		addressChoice.setSelectedIndex(index);
		// Recomputed because the chosen address may have come from app.model, not from a tap.
		updateDeliveryFee();
	}
	
	/**
	 * The address's own fee wins. Otherwise the restaurant's limitation for the address location
	 * decides: none means too far, a cart total without jam below its minimum gives that message,
	 * and otherwise its price is the fee. Example: minimum 100 and cart 80 gives an error and no
	 * fee, while cart 120 charges the limitation price.
	 */
	private void updateDeliveryFee()
	{
		String errorMessage = null;
		Address selectedDeliveryAddress = app.model.selectedDeliveryAddress;
		
		// Cleared first, so any error path or missing address leaves no fee in the total.
		app.model.deliveryFee = null;
		
		if (selectedDeliveryAddress != null)
		{
			BigDecimal deliveryFee = selectedDeliveryAddress.getDeliveryFee();
			
			if (deliveryFee != null)
			{
				app.model.deliveryFee = deliveryFee;
			}
			else
			{
				Restaurant restaurant = app.model.selectedRestaurant;
				DeliveryLimitation deliveryLimitation = restaurant.getDeliveryLimitation(app.model.selectedDeliveryAddress.getLocation());
				
				if (deliveryLimitation == null)
				{
					errorMessage = restaurant.getTooFarForDeliveryMessage();
				}
				else
				{
					if (app.model.currentTotalWithoutJam.compareTo(deliveryLimitation.getMinimumValue()) < 0)
					{
						errorMessage = deliveryLimitation.getBelowMinimumValueMessage();
					}
					else
					{
						app.model.deliveryFee = deliveryLimitation.getPrice();
					}
				}
			}
		}
		
		if (errorMessage == null)
		{
			deliveryErrorText.setVisibility(View.GONE);
		}
		else
		{
			deliveryErrorText.setText(errorMessage);
			deliveryErrorText.setVisibility(View.VISIBLE);
		}
		
		if (app.model.deliveryFee != null)
		{
			// Shown with two decimals, so a fee of 15 reads "R 15.00".
			deliveryAmountText.setText("Delivery fee: R " + app.model.deliveryFee.setScale(2).toString());
			deliveryAmountText.setVisibility(View.VISIBLE);
		}
		else
		{
			deliveryAmountText.setVisibility(View.GONE);
		}
		
		updateTotal();
	}
	
	/**
	 * Guests get no card list. With no saved cards the only label is "add new" and nothing is
	 * selected. Otherwise card summaries come first, in getCards order, with "add new" last, and
	 * the chosen card is found by id.
	 */
	private void populateCards()
	{
		if (!app.isGuestUser())
		{
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Card> cards = app.model.getCurrentUser().getCards();
			Card selectedCard = app.model.selectedCardForPayment;
			int index = -1;
			
			if (cards.size() == 0)
			{
				labels.add(newCardLabel);
			}
			else
			{				
				for (int i=0; i<cards.size(); i++)
				{
					Card card = cards.get(i);
					labels.add(card.getSummary());
					
					if (selectedCard != null && (selectedCard.getIdCard() == card.getIdCard()))
					{
						index = i;
					}
				}
				
				labels.add(newCardLabel);
			}
			
			cardChoice.setLabels(labels);
			cardChoice.setSelectedIndex(index);
		}
	}

	/**
	 * Lists "Collection" unless delivery is forced, and "Delivery" only when the restaurant
	 * delivers and delivery is open now. Index starts at 0 and moves to "Delivery" when it is
	 * offered, so delivery is preselected.
	 */
	private void populateDeliveryOptions() {
		ArrayList<String> options = new ArrayList<String>();

		int index = 0;

		if (app.model.selectedRestaurant != null && !app.model.selectedRestaurant.isForceDelivery())
		{
			options.add("Collection");
		}

		// This local hides the field of the same name, hence the this.deliveryText references
		// below.
		String deliveryText = null;

		if (app.model.selectedRestaurant != null && app.model.selectedRestaurant.isDelivery())
		{
			if (app.model.selectedRestaurant.isDeliveryOpen())
			{
				options.add("Delivery");
				index = options.size() - 1;
			}
			else
			{
				// When delivery is closed, it builds a message from today's delivery hours. Each
				// time is cut to its first five characters, so 11:00:00 becomes 11:00, and pairs
				// are joined with " and ".
				ArrayList<OperatingHour> operatingHours = app.model.selectedRestaurant.getTodaysDeliveryOperatingHours();
				StringBuilder builder = new StringBuilder();
				builder.append("Delivery is only available from ");

				int numberOfOperatingHours = operatingHours.size();

				for (int i = 0; i < numberOfOperatingHours; i++)
				{
					OperatingHour operatingHour = operatingHours.get(i);
					builder.append(operatingHour.getOpen().substring(0, 5)).append(" to ").append(operatingHour.getClose().substring(0, 5));

					if (i < numberOfOperatingHours - 1)
					{
						builder.append(" and ");
					}
				}

				builder.append(" today.");
				deliveryText = builder.toString();
			}
		}

		// With no options, for example when delivery is forced but closed, the choice is hidden
		// entirely.
		if (options.size() == 0)
		{
			deliveryOrCollectionChoice.setVisibility(View.GONE);
		}
		else
		{
			deliveryOrCollectionChoice.setVisibility(View.VISIBLE);
			deliveryOrCollectionChoice.setLabels(options);
			deliveryOrCollectionChoice.setSelectedIndex(index);
		}
		
		if (deliveryText == null)
		{
			this.deliveryText.setVisibility(View.GONE);
		}
		else
		{
			this.deliveryText.setVisibility(View.VISIBLE);
			this.deliveryText.setText(deliveryText);
		}
	}
	
	/**
	 * Removes the listener registered in updateBackLabel, so registrations do not pile up across
	 * visits.
	 */
	@Override
	protected void onPause()
	{		
		super.onPause();		
		restaurantTextView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}
	
	/**
	 * Total is the cart total without jam, plus 1 when jam is ticked, plus the delivery fee when
	 * one is set. Example: 120 + 1 + 15 shows "R 136.00".
	 */
	public void updateTotal()
	{					
		BigDecimal total = app.model.currentTotalWithoutJam;
		
		if (jamCheckBox.isChecked())
		{
			total = total.add(new BigDecimal(1));
		}
		
		if (app.model.deliveryFee != null)
		{
			total = total.add(app.model.deliveryFee);
		}
		
	
		totalTextView.setText("R " + String.valueOf(total.setScale(2)));
		
		// In call-centre mode the host screen shows its own total, which must be refreshed as well.
		if (app.isCallCentreMode())
		{
			app.getOrderSummaryFragment().refreshTotal();
		}	
	}
	
	/**
	 * Generated restaurant panels are inserted from this child index, so the first two children of
	 * mainLayout stay above them.
	 */
	private int getInputOffset()
	{
		return 2;
	}	
}
