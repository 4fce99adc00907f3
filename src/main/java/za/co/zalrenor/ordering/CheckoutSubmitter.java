/*
 * Validates the checkout screen's state and, if every check passes, asks the backend to place the
 * order. submit runs its checks in a fixed order: restaurant open, card payment rules, delivery
 * address rules, the visible delivery error text, then input requests. Only the first failing
 * check is shown as an alert. Input requests come from the restaurant and the selected delivery
 * address and are validated recursively, each request before its nested ones, stopping at the
 * first error message. The checkout fragment is fetched once at construction and its widgets are
 * read on every call.
 */
package za.co.zalrenor.ordering;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.CheckoutType;
import za.co.zalrenor.model.InputRequest;
import za.co.zalrenor.model.InputRequestType;
import za.co.zalrenor.model.InputResponseType;
import za.co.zalrenor.widget.VerticalChoice;

public class CheckoutSubmitter {
    private CheckoutFragment checkoutFragment = null;
    private App app = App.getInstance();

    public CheckoutSubmitter(){
        // Captured once, so later reads of widgets use the fragment instance returned at
        // construction time.
        checkoutFragment = (CheckoutFragment) app.getFragment(CheckoutFragment.class);
    }

    public void submit(){
        // A closed restaurant skips all validation and only shows the closed notice.
        if (app.model.selectedRestaurant.isOpen()) {
            String notes = checkoutFragment.noteField.getText().toString().trim();
            String jamAmount = getJamAmount();
            boolean payByCard = checkoutFragment.payByCardCheckBox.isChecked();
            // Branch order matters: the forced-card checks come before the generic card check. For
            // example, forced card payment with the box checked and no card selected hits the
            // second branch, not the third.
            if (app.model.selectedRestaurant.isForceCardPayment() && !payByCard) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.restaurant_forces_card_payment));
            } else if (app.model.selectedRestaurant.isForceCardPayment() && payByCard && app.model.selectedCardForPayment == null) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.restaurant_forces_card_payment_please_select));
            } else if (payByCard && app.model.selectedCardForPayment == null) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.please_select_card));
            } else if (app.model.selectedRestaurant.isForceDelivery() && !app.model.selectedRestaurant.isHideDeliverySection() && app.model.selectedDeliveryAddress == null) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.please_select_address));
            } else if (!app.model.selectedRestaurant.isForceDelivery() && checkoutFragment.deliveryOrCollectionChoice.getSelectedIndex() == CheckoutFragment.DELIVERY_INDEX && !app.model.selectedRestaurant.isHideDeliverySection() && app.model.selectedDeliveryAddress == null) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app.getResources().getString(R.string.please_select_address_or_select_collection));
            } else if(isDeliveryChosenOrForced() && checkoutFragment.deliveryErrorText.getVisibility() == View.VISIBLE) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.delivery_not_available), checkoutFragment.deliveryErrorText.getText().toString());
            } else {
                String inputRequestError = validateInputRequests();
                if(inputRequestError != null) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), inputRequestError);
                }
                else {
                    // With the delivery section hidden, the restaurant's address is put in as the
                    // delivery address before the order is sent.
                    if (app.model.selectedRestaurant.isHideDeliverySection()) {
                        app.model.selectedDeliveryAddress = app.model.selectedRestaurant.getAddress();
                    }
                    app.backend.logActivity("6");
                    // The card flag is read again from the check box. The reply goes to the data
                    // loader's place-order handler.
                    app.backend.placeOrder(notes, jamAmount, checkoutFragment.payByCardCheckBox.isChecked(), app.dataLoader.getPlaceOrderResponseHandler());
                }
            }
        } else {
            app.alertPresenter.showOrderClosed(app.model.selectedRestaurant.getName());
        }
    }

    /**
     * Returns null when the jam layout is hidden, so no amount is passed; otherwise "1.00" if the
     * box is checked, else "0.00".
     */
    private String getJamAmount() {
        String jamAmount = null;
        if (checkoutFragment.jamLayout.getVisibility() == View.VISIBLE) {
            jamAmount = checkoutFragment.jamCheckBox.isChecked() ? "1.00" : "0.00";
        }
        return jamAmount;
    }

    /**
     * True when the user picked delivery or the restaurant forces it, whether or not the delivery
     * section is hidden.
     */
    public boolean isDeliveryChosenOrForced(){
        return (checkoutFragment.deliveryOrCollectionChoice.getSelectedIndex() == CheckoutFragment.DELIVERY_INDEX || app.model.selectedRestaurant.isForceDelivery());
    }

    /**
     * Collects restaurant requests whose checkout type matches the current delivery or collection
     * mode, plus every request on the selected delivery address with no type filter. They are
     * validated in that order, returning the first error or null.
     */
    private String validateInputRequests(){
        ArrayList<InputRequest> applicableInputRequests = new ArrayList<>();
        ArrayList<InputRequest> inputRequests = app.model.selectedRestaurant.getInputRequests();
        // Delivery applies when the delivery index is selected or the restaurant forces delivery.
        boolean deliveryRequired = isDeliveryChosenOrForced();
        Address deliveryAddress = app.model.selectedDeliveryAddress;

        if(inputRequests != null){
            for(InputRequest inputRequest : inputRequests){
                if(isApplicableRequest(inputRequest, deliveryRequired)){
                    applicableInputRequests.add(inputRequest);
                }
            }
        }
        if(deliveryAddress != null) {
            ArrayList<InputRequest> deliveryInputRequests = deliveryAddress.getInputRequests();
            if(deliveryInputRequests != null){
                for(InputRequest inputRequest : deliveryInputRequests){
                    applicableInputRequests.add(inputRequest);
                }
            }
        }
        return validateRequests(applicableInputRequests);
    }

    /**
     * A request's nested requests are validated only if the request itself passed, so a parent's
     * error hides its children's. Types other than text and choice get no check of their own, but
     * their children are still validated.
     */
    private String validateRequest(InputRequest inputRequest){
        String error = null;

        // Request type 4 is a text input, type 1 a single choice.
        if (inputRequest.getIdInputRequestType() == InputRequestType.TEXT_FIELD) {
            error = validateTextInput(inputRequest);
        }
        else if (inputRequest.getIdInputRequestType() == InputRequestType.RADIO_BUTTON_GROUP) {
            error = validateChoice(inputRequest);
        }
        if(error == null) {
            error = validateRequests(inputRequest.getInputRequests());
        }

        return error;
    }

    /**
     * Walks the list in order and stops at the first non-null message; a null or empty list yields
     * null.
     */
    private String validateRequests(List<InputRequest> inputRequests) {
        String error = null;
        if(inputRequests != null) {
            for(int i = 0; i < inputRequests.size(); i++) {
                InputRequest nestedRequest = inputRequests.get(i);
                error = validateRequest(nestedRequest);
                if(error != null) {
                    break;
                }
            }
        }
        return error;
    }

    private String validateChoice(InputRequest inputRequest) {
        String error = null;
        // A null view skips the check, so the request passes.
        VerticalChoice choice = (VerticalChoice) inputRequest.getView();
        if(choice != null) {
            // A negative index means no option is chosen; an optional group with nothing chosen
            // passes. Example message: "Please select one of the following options: A, B".
            if(inputRequest.isMandatory() && choice.getSelectedIndex() < 0){
                error = "Please select one of the following options: " + TextUtils.join(", ", choice.getLabels());
            }
        }
        return error;
    }

    private String validateTextInput(InputRequest inputRequest) {
        String error = null;
        EditText textEdit = (EditText) inputRequest.getView();
        if(textEdit != null){
            String text = textEdit.getText().toString().trim();
            // Only a field that still has focus is saved here, and it is saved even if it then
            // fails validation.
            if(textEdit.hasFocus()) {
                app.dataLoader.saveInputResponse(inputRequest,text);
            }
            //No error is reported for a field that is not visible.
            if(textEdit.getVisibility() == View.VISIBLE) {
                // The check fails when a mandatory field is empty, or when non-empty text fails
                // the pattern. An optional empty field passes.
                if (text.length() == 0 ? inputRequest.isMandatory() : !matchesPattern(text, inputRequest)) {
                    error = "Please enter a valid " + inputRequest.getLabel();
                }
            }
        }
        return error;
    }

    private boolean matchesPattern(String text, InputRequest inputRequest){
        boolean matches = true;
        InputResponseType inputResponseType = inputRequest.getInputResponseType();
        // Response types above 9 carry a regular expression in their name.
        if(inputResponseType != null && inputResponseType.getIdInputResponseType() > 9) {
            // The type's name is compiled on every call and must match the whole text, not just a
            // part of it; for example, a pattern [0-9]{4} rejects "12345".
            Pattern inputPattern = Pattern.compile(inputResponseType.getName());
            Matcher inputMatch = inputPattern.matcher(text);
            matches = inputMatch.matches();
        }
        return matches;
    }

    // Checkout type 2 applies to delivery, type 1 to collection.
    private boolean isApplicableRequest(InputRequest inputRequest, boolean deliveryRequired){
        // A request with any other checkout type never applies, in either mode.
        return (deliveryRequired && inputRequest.getIdCheckoutType() == CheckoutType.DELIVERY) ||
                (!deliveryRequired && inputRequest.getIdCheckoutType() == CheckoutType.COLLECTION);
    }
}
