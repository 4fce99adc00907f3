/*
 * Builds an order request from the model's selected restaurant, cart, delivery address, card and
 * totals, and sends it as form fields. buildOrderGroup wraps one Order from buildOrder, which adds
 * cart items through addOptions and input responses through buildInputResponses; the group is
 * serialised with app.gson. Optional fields follow: JAM_AMOUNT, VOUCHER_NO and a trimmed copy of
 * the restaurant's valid special. The caller sets note, jamAmount and cardPayment before the task
 * runs. Afterwards the inherited entity field is handed to app.model.httpEntity.
 */
package za.co.zalrenor.tasks2;

import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.AddressIdentifier;
import za.co.zalrenor.model.CardIdentifier;
import za.co.zalrenor.model.IHaveOrderItemOptions;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.InputResponse;
import za.co.zalrenor.model.MenuItem;
import za.co.zalrenor.model.MenuItemOption;
import za.co.zalrenor.model.MenuItemOptionSection;
import za.co.zalrenor.model.Order;
import za.co.zalrenor.model.OrderGroup;
import za.co.zalrenor.model.OrderItem;
import za.co.zalrenor.model.OrderItemOption;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.model.Special;
import za.co.zalrenor.widget.FragmentLinearLayout;
import za.co.zalrenor.widget.RenderNotifyingFrameLayout;

public class PlaceOrderTask extends ServerTask
{
	/**
	 * Order-level note, copied unchanged onto the Order.
	 */
	String note = null;
	/**
	 * Sent as its own field only when non-null; the totals in the order use
	 * currentTotalWithoutJam.
	 */
	String jamAmount = null;
	/**
	 * Selects the PROCESS_ID value and adds a card identifier, so app.model.selectedCardForPayment
	 * must be set when this is true.
	 */
	boolean cardPayment = false;

	@Override
	protected void doInBackground()
	{
		Restaurant restaurant = app.model.selectedRestaurant;
		Special special = restaurant.getValidSpecial();
		String voucherNo = app.model.voucherCode;
		OrderGroup orderGroup = buildOrderGroup(restaurant);
		String json = app.gson.toJson(orderGroup);
		Logger.logDebugWithTag("PlaceOrderTask", "execute", "json: " + json);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		if (cardPayment)
		{
			nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2011"));
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair("PROCESS_ID", "2009"));
		}

		if (jamAmount != null)
		{
			nameValuePairs.add(new BasicNameValuePair("JAM_AMOUNT", jamAmount));
		}

		// An empty voucher code means no voucher; the length call requires voucherCode to be
		// non-null.
		if (voucherNo.length() > 0)
		{
			nameValuePairs.add(new BasicNameValuePair("VOUCHER_NO", voucherNo));
		}

		if (special != null)
		{
			// The special is sent as a one-element JSON array.
			Special specialToSend = copySpecial(special);
			ArrayList<Special> specials = new ArrayList<Special>();
			specials.add(specialToSend);
			String specialJson = app.gson.toJson(specials);
			nameValuePairs.add(new BasicNameValuePair("SPECIALS", specialJson));
			Logger.logDebugWithTag("PlaceOrderTask", "execute", "specialJson: " + specialJson);
		}

		nameValuePairs.add(new BasicNameValuePair("JSON", json));
		nameValuePairs.add(new BasicNameValuePair("USER_ID", app.model.getCurrentUserId()));
		Logger.logDebug("JSON: " + json);

		sendRequest(nameValuePairs);
		app.model.httpEntity = entity;
	}

	/**
	 * The Special sent carries only the id and discounts; every other field keeps the value a new
	 * Special starts with.
	 */
	private Special copySpecial(Special fullSpecial)
	{
		Special special = new Special();
		special.setIdSpecial(fullSpecial.getIdSpecial());
		special.setDiscounts(fullSpecial.getDiscounts());
		return special;
	}

	/**
	 * The group is marked for delivery only when a delivery address is selected. The same total,
	 * subtotal and discount values are set on both the group and its order. A pre-order reference
	 * is added only in call-centre mode.
	 */
	private OrderGroup buildOrderGroup(Restaurant restaurant)
	{
		OrderGroup orderGroup = new OrderGroup();
		Address address = app.model.selectedDeliveryAddress;
		if (address != null)
		{
			orderGroup.setForDelivery(true);
			AddressIdentifier addressIdentifier = new AddressIdentifier(address.getIdAddress());
			orderGroup.setAddressIdentifier(addressIdentifier);
		}
		orderGroup.setUser(app.dataLoader.getUser().getIdUser());
		orderGroup.addOrder(buildOrder(restaurant, address));

		if (cardPayment)
		{
			CardIdentifier cardIdentifier = new CardIdentifier(app.model.selectedCardForPayment.getIdCard());
			orderGroup.setCardIdentifier(cardIdentifier);
		}

		orderGroup.setTotal(app.model.currentTotalWithoutJam);
		orderGroup.setSubTotal(app.model.currentSubTotalBeforeDiscount);
		orderGroup.setDiscount(app.model.discount);

		if (app.isCallCentreMode())
		{
			orderGroup.setPreReference(app.model.getPreOrderNumber());
		}
		return orderGroup;
	}

	/**
	 * Copies each of the user's input responses whose bound view is visible on screen. Each copy
	 * gets response id 0 and a request holding only the id and label. In call-centre mode, the
	 * user-id and operator responses are appended after them.
	 */
	private ArrayList<InputResponse> buildInputResponses(Address address)
	{
		ArrayList<InputResponse> inputResponses = new ArrayList<InputResponse>();

		for (InputResponse inputResponse : app.dataLoader.getUser().getInputResponses())
		{
			InputRequest inputRequest = inputResponse.getInputRequest();
			if (isVisibleInTree(inputRequest.getView()))
			{
				InputRequest inputRequest2 = new InputRequest();
				inputRequest2.setIdInputRequest(inputRequest.getIdInputRequest());
				inputRequest2.setLabel(inputRequest.getLabel());

				InputResponse inputResponse2 = new InputResponse();
				inputResponse2.setIdInputResponse(0);
				inputResponse2.setResponse(inputResponse.getResponse());
				inputResponse2.setInputRequest(inputRequest2);

				inputResponses.add(inputResponse2);
			}
		}

		// Add user id and, if any, current operator, for pre-orders only
		if (app.isCallCentreMode())
		{
			inputResponses.add(buildUserIdResponse());
			inputResponses.add(buildOperatorResponse());
		}

		return inputResponses;
	}

	private InputResponse buildUserIdResponse()
	{
		InputRequest inputRequest2 = new InputRequest();
		inputRequest2.setIdInputRequest(38);
		inputRequest2.setLabel("idUser:");

		InputResponse inputResponse2 = new InputResponse();
		inputResponse2.setIdInputResponse(0);
		inputResponse2.setResponse(app.model.getCurrentUserId());
		inputResponse2.setInputRequest(inputRequest2);

		return inputResponse2;
	}

	/**
	 * A first name F and extension 204 give "F (Ext: 204)". With no SIP username, the response is
	 * just the first name.
	 */
	private InputResponse buildOperatorResponse()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(app.model.getCurrentUser().getFirstname());
		String operatorName = app.dataLoader.getSipUsername();
		if (operatorName != null)
		{
			stringBuilder.append(" (Ext: ");
			stringBuilder.append(operatorName);
			stringBuilder.append(")");
		}

		InputRequest inputRequest = new InputRequest();
		inputRequest.setIdInputRequest(39);
		inputRequest.setLabel("Operator:");

		InputResponse inputResponse = new InputResponse();
		inputResponse.setIdInputResponse(0);
		inputResponse.setResponse(stringBuilder.toString());
		inputResponse.setInputRequest(inputRequest);

		return inputResponse;
	}

	/**
	 * Walks up from the view while each level is VISIBLE. Reaching a FragmentLinearLayout or
	 * RenderNotifyingFrameLayout ends the walk as visible, without checking that container's own
	 * visibility. A view with no parent counts as hidden, while a non-View parent leaves the
	 * result true. For example, a VISIBLE field inside a GONE LinearLayout inside a
	 * FragmentLinearLayout returns false at the LinearLayout.
	 */
	private boolean isVisibleInTree(View view)
	{
		// recursively test the visibility of a view and all its ancestors
		boolean visible = view != null && view.getVisibility() == View.VISIBLE;
		if (visible)
		{
			ViewParent parent = view.getParent();
			if (parent == null)
			{
				visible = false;
			}
			else if (parent instanceof View)
			{
				View parentView = (View) parent;
				if (parentView != null)
				{
					if ((parentView instanceof FragmentLinearLayout) || (parentView instanceof RenderNotifyingFrameLayout))
					{
						// fragments and some other special cases are always
						// visible
						visible = true;
					}
					else
					{
						visible = isVisibleInTree(parentView);
					}
				}
			}
		}

		return visible;
	}

	/**
	 * Each cart item becomes an OrderItem whose MenuItem carries only the id, plus the item's
	 * quantity, price, note and selected options.
	 */
	private Order buildOrder(Restaurant restaurant, Address address)
	{
		Order order = new Order();
		order.setInputResponses(buildInputResponses(address));
		order.setRestaurant(restaurant.getIdRestaurant());
		order.setNote(note);
		order.setTotal(app.model.currentTotalWithoutJam);
		order.setSubTotal(app.model.currentSubTotalBeforeDiscount);
		order.setDiscount(app.model.discount);
		order.setDeliveryFee(app.model.deliveryFee);

		for (MenuItem item : app.model.cart)
		{
			OrderItem orderItem = new OrderItem();
			MenuItem menuItem = new MenuItem();
			menuItem.setIdMenuItem(item.getIdMenuItem());
			orderItem.setMenuItem(menuItem);
			orderItem.setQty(item.getQuantity());
			orderItem.setPrice(item.getPrice());
			orderItem.setNote(item.getNote());
			addOptions(item.getMenuItemOptionSections(), orderItem);
			order.addOrderItem(orderItem);
		}
		return order;
	}

	/**
	 * Adds every selected option from visible sections, then recurses into that option's own
	 * sections, so nested choices attach to the chosen option rather than the item. For example,
	 * selecting "Large" and then its sub-option "Thin" gives the item one option, which holds one
	 * child option. Null section or option lists are skipped.
	 */
	private void addOptions(ArrayList<MenuItemOptionSection> menuItemOptionSections, IHaveOrderItemOptions iHaveOrderItemOptions)
	{
		if (menuItemOptionSections != null)
		{
			for (MenuItemOptionSection menuItemOptionSection : menuItemOptionSections)
			{
				if (menuItemOptionSection.isVisible())
				{
					if (menuItemOptionSection.getMenuItemOptions() != null)
					{
						for (MenuItemOption option : menuItemOptionSection.getMenuItemOptions())
						{
							if (option.isSelected())
							{
								OrderItemOption oio = new OrderItemOption();
								oio.setMenuItemOption(option.getIdMenuItemOption());
								oio.setName(option.getName());
								oio.setPrice(option.getPrice());
								// The pricing model and type are taken from the enclosing section,
								// not from the option.
								oio.setMenuItemOptionPricingModel(menuItemOptionSection.getMenuItemOptionPricingModel());
								oio.setMenuItemOptionType(menuItemOptionSection.getMenuItemOptionType());
								iHaveOrderItemOptions.addOrderItemOption(oio);
								addOptions(option.getMenuItemOptionSections(), oio);
							}
						}
					}
				}
			}
		}
	}

}
