/*
 * Edits one address held in the app model. The form is loaded from that address on entry and
 * copied back into it before saving. It is also compared with a snapshot taken when the form
 * loads, so leaving with unsaved edits raises a save prompt. In call-centre mode, typing in
 * street, suburb or city schedules an address search whose results fill a tappable list, and the
 * next button saves straight to the backend. Otherwise submitting geocodes street and city, stores
 * the coordinates and prepares the map screen, and leaving for the map plays a flip transition.
 * Which of Home, Work or a free-text name is offered depends on the types the user's other
 * addresses already use.
 */
package za.co.zalrenor.fragment;

import android.animation.LayoutTransition;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.zalrenor.animation.FlipAnimation;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.widget.HorizontalChoice;
import za.co.zalrenor.widget.SmartEditText;

public class AddressFragment extends OverlayFragment {


    /***********************************************************/
    /**                        Fields                         **/
    /***********************************************************/

    private static String homeLabel;
    /**
     * This and the neighbouring labels are static, shared by every instance, and filled from
     * resources in attachView; all label comparisons and displays rely on attachView having run.
     */
    private static String workLabel;
    private static String otherLabel;
    /**
     * Passed as searchNow when Enter or Tab is pressed, whereas text edits pass false.
     */
    private static boolean searchNowOnEnter = true;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private LinearInterpolator interpolator;
    /**
     * Fetched from the app on first need, by the geocode callback or the map transition, then
     * cached.
     */
    private AddressMapFragment mapFragment = null;
    private Button nextButton = null;
    private ListView resultsList = null;
    private AddressAdapter resultsAdapter = null;
    /**
     * The latest search response's results array; null until a search parses, and reset to null on
     * each entry, which the adapter shows as an empty list.
     */
    private JSONArray results = null;
    private TextView titleText = null;
    private HorizontalChoice saveAsChoice = null;
    private SmartEditText saveAsField = null;
    private SmartEditText unitField = null;
    private SmartEditText complexField = null;
    public SmartEditText streetField = null;
    public SmartEditText suburbField = null;
    public SmartEditText cityField = null;
    private SmartEditText postalField = null;
    private SmartEditText latitudeField = null;
    private SmartEditText longitudeField = null;
    /**
     * Cleared on entry; while true, canNavigateTo lets every navigation through without a prompt.
     */
    private boolean pendingSave = false;
    /**
     * True while the save-changes dialog is up, so canNavigateTo lets further navigation through
     * without a second prompt; failed submits and each entry clear it.
     */
    private boolean awaitingDialog = false;
    private LinearLayout mainLayout = null;
    /**
     * The navigation that the save-changes dialog interrupted, kept with its back-stack flag and
     * replayed when the user declines to save.
     */
    private BaseFragment pendingScreen = null;
    private boolean pendingAddToBackStack = false;
    /**
     * Set by updateAddressTypes: whether another of the user's addresses already uses the home or
     * work type.
     */
    private boolean hasHomeAddress = false;
    private boolean hasWorkAddress = false;
    /**
     * The model's current address, edited in place by copyFormToAddress, so form values land in
     * the shared model object.
     */
    private Address address = null;
    /**
     * Snapshot for change detection: a copy of an existing address, or a blank Address when adding
     * one.
     */
    private Address originalAddress = null;
    private ArrayList<SmartEditText> requiredFields =
            new ArrayList<SmartEditText>();

    /**
     * Registered on street, suburb and city only in call-centre mode; every edit, including
     * setText from a picked search result, runs updateSearch.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            scheduleSearch();
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down reacts, so one press starts one search rather than one per down and up
            // event.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_TAB:
                        updateSearch(searchNowOnEnter);
                        break;
                }
            }
            // Returning false leaves the key unconsumed, so the field still handles Enter or Tab
            // as usual after the search starts.
            return false;
        }
    };

    private AlertDialogPresenter.ClickListener dialogListener = new AlertDialogPresenter.ClickListener() {

        @Override
        public void onButtonClicked(int button) {
            // button 4 confirms saving the changes
            if (button == 4) {
                submit();
            } else {
                // Any other button drops the edits and continues to the held screen with its
                // original back-stack flag.
                app.showFragmentInternal(pendingScreen.getClass(), pendingAddToBackStack);
            }
        }
    };

    private ResultListener geocodeCallback = new ResultListener() {
        @Override
        public void onResult(String resultString) {
            Double lat = new Double(0);
            Double lng = new Double(0);
            JSONObject jsonResult;
            try {
                jsonResult = new JSONObject(resultString);
                // An empty JSON object means no match. A missing results key, an empty results
                // array or a missing field throws instead and reaches the catch, which shows the
                // same not-found alert.
                if (jsonResult.length() > 0) {
                    lat = ((JSONArray) jsonResult.get("results")).getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lat");
                    lng = ((JSONArray) jsonResult.get("results")).getJSONObject(0)
                            .getJSONObject("geometry").getJSONObject("location")
                            .getDouble("lng");
                    // The form is copied first because copyFormToAddress sets lat and lng from the
                    // hidden coordinate fields (0.0 when empty); the geocoded values then
                    // overwrite them.
                    copyFormToAddress();
                    address.setLat(lat);
                    address.setLng(lng);
                    if (mapFragment == null) {
                        mapFragment =
                                (AddressMapFragment) app.getFragment(AddressMapFragment.class);
                    }
                    // The loading dialog is not hidden on this path; transitionToMap hides it.
                    mapFragment.prepareMap();

                } else {
                    app.loadingDialog.hide();
                    app.alertPresenter.showAlert(app.getResources().getString(
                            R.string.not_found),
                            app.getResources().getString(
                                    R.string.unable_to_find_address));
                }
            } catch (Exception e) {
                app.loadingDialog.hide();
                app.alertPresenter.showAlert(
                        app.getResources().getString(R.string.not_found),
                        app.getResources().getString(
                                R.string.unable_to_find_address));
                e.printStackTrace();
            }
        }
    };

    private ResultListener searchCallback = new ResultListener() {

        @Override
        public void onResult(String resultString) {
            try {
                JSONObject jsonResult = new JSONObject(resultString);
                // Replaces the whole list with the new results; a response that fails to parse
                // leaves the previous list shown.
                results = (JSONArray) jsonResult.get("results");
                resultsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ResultListener saveCallback = new ResultListener() {
        @Override
        public void onResult(String resultString) {
            // Acts only when validate accepts the response. It then stores the user, makes
            // the session's current address the delivery address and opens checkout.
            if (app.dataLoader.handleAddAddressResponse(resultString)) {
                app.loadingDialog.hide();
                app.dataLoader.getUser().insertOrUpdate2();
                app.model.selectedDeliveryAddress =
                        app.model.getCurrentAddress();
                app.removeCurrentFromStack = true;
                app.showFragment(CheckoutFragment.class);
            }
        }
    };


    /***********************************************************/
    /**                   Construction                        **/
    /***********************************************************/

    public AddressFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_address;
    }

    /**
     * A text edit runs a search with searchNow off.
     */
    private void scheduleSearch() {
        updateSearch(false);
    }

    private void updateSearch(boolean searchNow){
        // With street, suburb and city all empty there is nothing to search, so the coordinates
        // are cleared and no request is made.
        if ((streetField.getValue().length() == 0) && (suburbField.getValue()
                .length() == 0) && (cityField.getValue().length() == 0)) {
            latitudeField.clear();
            longitudeField.clear();
        } else {
            // searchCallback receives the response and refills the results list.
            app.backend.scheduleAddressGeocode(searchCallback, searchNow);
        }
    }

    /**
     * Writes every form field into this.address and returns that same object, not a copy. Empty
     * coordinate text becomes 0.0; other text goes through Double.valueOf, so a non-numeric entry
     * throws NumberFormatException to the caller.
     */
    private Address copyFormToAddress() {
        String nameValue = getSaveAsName();

        Address address = this.address;
        address.setName(nameValue);
        address.setUnit(unitField.getValue());
        address.setComplex(complexField.getValue());
        address.setStreet(streetField.getValue());
        address.setSuburb(suburbField.getValue());
        address.setCity(cityField.getValue());
        address.setPostalCode(postalField.getValue());

        String latText = latitudeField.getValue();
        String lngText = longitudeField.getValue();
        if (latText.length() > 0) {
            address.setLat(Double.valueOf(latitudeField.getValue()));
        } else {
            address.setLat(0.0);
        }
        if (lngText.length() > 0) {
            address.setLng(Double.valueOf(longitudeField.getValue()));
        } else {
            address.setLng(0.0);
        }
        return address;
    }

    /**
     * The visible free-text field wins; otherwise the name is the first character of the selected
     * label, e.g. a selected label of "Work" gives "W". With a null label the name stays empty.
     */
    private String getSaveAsName() {
        String result = "";
        if (saveAsField.getVisibility() == View.VISIBLE) {
            result = saveAsField.getValue();
        } else {
            String label = saveAsChoice.getSelectedLabel();
            if (label != null) {
                result = label.substring(0, 1);
            }
        }
        return result;
    }

    @Override
    protected void attachView() {
        super.attachView();
        nextButton = (Button) fragmentView.findViewById(R.id.nextButton);
        titleText = (TextView) fragmentView.findViewById(R.id.addAddressTextView);
        mainLayout = (LinearLayout) fragmentView.findViewById(R.id.mainLinearLayout);
        // The static labels are refreshed from resources on every attach.
        homeLabel = app.getResources().getString(R.string.home);
        workLabel = app.getResources().getString(R.string.work);
        otherLabel = app.getResources().getString(R.string.other);
        // The results list exists only in call-centre mode, so resultsAdapter stays null
        // otherwise; each later use of it is reached only in that mode.
        if (app.isCallCentreMode()) {
            resultsList = (ListView) fragmentView.findViewById(R.id.resultsListView);
            resultsList.setDivider(null);
            resultsList.setDividerHeight(0);
            resultsList.setVisibility(View.VISIBLE);
            resultsAdapter = new AddressAdapter();
            resultsList.setAdapter(resultsAdapter);
        }
        // bindViews must come before attachSearchListeners, which registers listeners on the
        // fields it looks up.
        bindViews();
        attachListeners();
        if (app.isCallCentreMode()) {
            // In call-centre mode the button reads as done and saves directly, with no map step.
            nextButton.setText(app.getString(R.string.done));
            attachSearchListeners();
        }
    }

    private void attachListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.isCallCentreMode()) {
                    submit();
                } else {
                    // Outside call-centre mode the next step is the map, so submitting requires a
                    // maps app; without one only an alert is shown.
                    if (app.hasMapsApp()) {
                        submit();
                    } else {
                        app.alertPresenter.showAlert(
                                app.getResources().getString(R.string.maps),
                                app.getResources().getString(R.string.please_install_maps));
                    }
                }
            }
        });
    }

    /**
     * The required fields must pass, plus the free-text name when it is showing. If the type
     * choice is showing with nothing picked, an alert lists the free types instead. In call-centre
     * mode the form is saved directly, updating when the address has a positive id and adding
     * otherwise. Elsewhere street and city are geocoded and geocodeCallback continues towards the
     * map.
     */
    private void submit() {
        boolean resultValidate = validateFields(requiredFields);
        if ((saveAsField.getVisibility() == View.VISIBLE) && !validateField(saveAsField)) {
            resultValidate = false;
        }
        if (resultValidate) {
            if ((saveAsChoice.getVisibility() == View.VISIBLE) &&
                    (saveAsChoice.getSelectedIndex() == -1)) {
                String msg = buildAddressTypeMessage();
                app.alertPresenter.showAlert(app.getResources().getString(
                        R.string.incomplete), msg);
                // Each failure path clears the held navigation and the dialog flag, so the
                // interrupted screen change is dropped and the next attempt prompts again.
                pendingScreen = null;
                awaitingDialog = false;
            } else {
                if (app.isNetworkConnected()) {
                    if (app.isCallCentreMode()) {
                        copyFormToAddress();
                        if (address.getIdAddress() > 0) {
                            app.backend.updateAddress(address, saveCallback);
                        } else {
                            app.backend.addAddress(address, saveCallback);
                        }
                    } else {
                        app.backend.geocodeLocation(streetField.getValue(), cityField.getValue(), geocodeCallback);
                    }
                } else {
                    app.alertPresenter.showOffline();
                    pendingScreen = null;
                    awaitingDialog = false;
                }
            }
        } else {
            app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete),
                    app.getResources().getString(R.string.please_enter_valid_values));
            pendingScreen = null;
            awaitingDialog = false;
        }
    }

    /**
     * Names only the types still free, matching the labels updateAddressTypes offers. If neither
     * home nor work is used, the text is the prompt, then " (either ", the home label, ", ", the
     * work label and " or Other)."; if home is used only the work label is named, and the reverse.
     */
    private String buildAddressTypeMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append(app.getResources().getString(R.string.please_select_address_type));
        builder.append(" (either ");
        if (!hasHomeAddress && !hasWorkAddress) {
            builder.append(homeLabel);
            builder.append(", ");
            builder.append(workLabel);
        } else {
            if (hasHomeAddress) {
                builder.append(workLabel);
            } else {
                builder.append(homeLabel);
            }
        }
        builder.append(" or ");
        builder.append("Other).");
        return builder.toString();
    }

    /**
     * Copies the form into address to compare it, then restores the previous address values.
     */
    private boolean isAddressUnchanged() {
        // The snapshot is needed because copyFormToAddress writes into the shared model address;
        // without restoring it, merely checking for changes would commit the form's edits to the
        // model.
        Address saved = new Address();
        saved.copy(address);
        copyFormToAddress();
        boolean result = address.equals(originalAddress);
        address.copy(saved);
        return result;
    }

    /**
     * Runs when this screen is entered. Layout animation is off while the fields are repopulated,
     * so they change instantly, and is turned back on at the end. The form is reloaded only when
     * app.previousFragment is the address book, checkout or restaurants screen. Otherwise its
     * contents are kept.
     */
    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        disableLayoutAnimation();
        // Coming from checkout or restaurants leaves the model's profile screen class as it was;
        // any other entry records this screen there.
        if (!(app.previousFragment instanceof CheckoutFragment) && !(app.previousFragment instanceof RestaurantsFragment)) {
            app.model.currentProfileFragmentClass = AddressFragment.class;
        }
        // Held navigation and dialog state from an earlier visit are discarded.
        pendingScreen = null;
        pendingSave = false;
        awaitingDialog = false;
        if ((app.previousFragment instanceof AddressBookFragment) ||
                (app.previousFragment instanceof CheckoutFragment) ||
                (app.previousFragment instanceof RestaurantsFragment)) {
            originalAddress = new Address();
            address = app.model.getCurrentAddress();
            // Must run before the fields are filled: it decides whether the type choice or the
            // free-text name is shown, and the branches below test that visibility.
            updateAddressTypes(address);
            // An id of 0 marks a new address, so the form is cleared and the type preset from the
            // model's adding flags; if both flags are set, Work is selected last and wins.
            if (address.getIdAddress() == 0) {
                if (app.model.addingHomeAddress) {
                    saveAsChoice.setSelectedLabel("Home");
                }
                if (app.model.addingWorkAddress) {
                    saveAsChoice.setSelectedLabel("Work");
                }
                titleText.setText(app.getResources().getString(R.string.add_address));
                saveAsField.clear();
                unitField.clear();
                complexField.clear();
                streetField.clear();
                suburbField.clear();
                cityField.clear();
                postalField.clear();
                latitudeField.clear();
                longitudeField.clear();
                unitField.setHint(
                        app.getResources().getString(R.string.unit));
            } else {
                originalAddress.copy(address);
                titleText.setText(app.getResources().getString(R.string.update_address));
                // The choice is preselected only when visible; when both types are taken by other
                // addresses, the free-text field carries the name instead.
                if (saveAsChoice.getVisibility() == View.VISIBLE) {
                    if (address.isHomeAddress()) {
                        saveAsChoice.setSelectedLabel(homeLabel);
                    } else if (address.isWorkAddress()) {
                        saveAsChoice.setSelectedLabel(workLabel);
                    } else {
                        saveAsChoice.setSelectedLabel(otherLabel);
                    }
                }
                // An address that is neither home nor work shows its name in the free-text field.
                if (!address.isWorkAddress() && !address.isHomeAddress()) {
                    saveAsField.setVisibility(View.VISIBLE);
                    saveAsField.setValue(address.getName());
                }
                unitField.setValue(address.getUnit());
                complexField.setValue(address.getComplex());
                streetField.setValue(address.getStreet());
                suburbField.setValue(address.getSuburb());
                cityField.setValue(address.getCity());
                postalField.setValue(address.getPostalCode());
                // Coordinates are filled only in call-centre mode, matching bindViews, which hides
                // the coordinate fields elsewhere.
                if (app.isCallCentreMode()) {
                    latitudeField.setValue(String.valueOf(address.getLat()));
                    longitudeField.setValue(String.valueOf(address.getLng()));
                }
                if (address.isWorkAddress()) {
                    unitField.setHint(
                            app.getResources().getString(R.string.work_unit));
                } else {
                    unitField.setHint(
                            app.getResources().getString(R.string.unit));
                }
            }
            if (app.isCallCentreMode()) {
                // Results from an earlier visit are cleared from the list.
                results = null;
                resultsAdapter.notifyDataSetChanged();
            }
        }
        // The adding flags are cleared on every entry, so they preset the type at most once.
        app.model.addingHomeAddress = false;
        app.model.addingWorkAddress = false;
        // Restores animated layout changes after the instant repopulation.
        enableLayoutAnimation();
    }

    private void disableLayoutAnimation() {
        // LayoutTransition exists from API 11 (Honeycomb); older devices get no layout animation
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition = new LayoutTransition();
            // A zero duration keeps a transition installed but makes each visibility change during
            // repopulation apply at once.
            transition.setDuration(0);
            mainLayout.setLayoutTransition(transition);
        }
    }

    private void enableLayoutAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainLayout.setLayoutTransition(new LayoutTransition());
        }
    }

    private void updateAddressTypes(Address address) {
        hasHomeAddress = false;
        hasWorkAddress = false;
        // The loop stops as soon as both a home and a work address have been seen.
        for (Address single : app.dataLoader.getUser().getAddresses()) {
            if (single.isHomeAddress()) {
                hasHomeAddress = true;
                if (hasWorkAddress) {
                    break;
                }
            } else if (single.isWorkAddress()) {
                hasWorkAddress = true;
                if (hasHomeAddress) {
                    break;
                }
            }
        }
        // The address being edited never blocks its own type, so editing the home address still
        // offers Home.
        if (address != null) {
            if (address.isHomeAddress()) {
                hasHomeAddress = false;
            } else if (address.isWorkAddress()) {
                hasWorkAddress = false;
            }
        }
        // Example: the user has a home and a work address and adds a third; both flags stay true,
        // so the choice is hidden and only the free-text name shows. Editing the home address
        // instead resets hasHomeAddress, giving the home and other labels.
        if (hasHomeAddress && hasWorkAddress) {
            saveAsChoice.setVisibility(View.GONE);
            saveAsField.setVisibility(View.VISIBLE);
        } else {
            // The free-text field is cleared and hidden here; choosing Other reveals it again
            // through the listener set in bindViews.
            saveAsField.clear();
            saveAsField.setVisibility(View.GONE);
            saveAsChoice.setVisibility(View.VISIBLE);
            ArrayList<String> labels = new ArrayList<String>();
            if (!hasHomeAddress) {
                labels.add(homeLabel);
            }
            if (!hasWorkAddress) {
                labels.add(workLabel);
            }
            labels.add(otherLabel);
            saveAsChoice.setLabels(labels);
        }
    }

    /**
     * Moving to the map or checkout is part of saving and never prompts, and nothing prompts while
     * a save is pending or the dialog is already up. Otherwise an unchanged form lets navigation
     * proceed. A changed one shows the save-changes dialog, holds the target and returns false,
     * blocking the move until dialogListener decides.
     */
    @Override
    protected boolean canNavigateTo(BaseFragment fragment, boolean addToBackStack) {
        boolean result = true;
        if (!pendingSave && !awaitingDialog &&
                !(fragment instanceof AddressMapFragment) &&
                !(fragment instanceof CheckoutFragment)) {
            if (!isAddressUnchanged()) {
                awaitingDialog = true;
                app.alertPresenter.showAlertWithButtons(
                        app.getResources().getString(R.string.update),
                        app.getResources().getString(R.string.save_changes),
                        12,
                        dialogListener);
                pendingScreen = fragment;
                pendingAddToBackStack = addToBackStack;
                result = false;
            }
        }
        return result;
    }

    private void bindViews() {
        saveAsChoice = (HorizontalChoice) fragmentView.findViewById(R.id.saveAsChoice);
        saveAsField = (SmartEditText) fragmentView.findViewById(R.id.saveAsEditText);
        unitField = (SmartEditText) fragmentView.findViewById(R.id.unitEditText);
        complexField = (SmartEditText) fragmentView.findViewById(R.id.complexEditText);
        streetField = (SmartEditText) fragmentView.findViewById(R.id.streetEditText);
        suburbField = (SmartEditText) fragmentView.findViewById(R.id.suburbEditText);
        cityField = (SmartEditText) fragmentView.findViewById(R.id.cityEditText);
        postalField = (SmartEditText) fragmentView.findViewById(R.id.postalEditText);
        latitudeField = (SmartEditText) fragmentView.findViewById(R.id.latitudeEditText);
        longitudeField = (SmartEditText) fragmentView.findViewById(R.id.longitudeEditText);
        // Coordinates are shown, and required, only in search mode; elsewhere they stay empty.
        if (!app.isCallCentreMode()) {
            latitudeField.setVisibility(View.GONE);
            longitudeField.setVisibility(View.GONE);
        }
        // Coordinates join the required list only in call-centre mode, where they are visible;
        // submit validates exactly this list.
        requiredFields.add(unitField);
        requiredFields.add(complexField);
        requiredFields.add(streetField);
        requiredFields.add(suburbField);
        requiredFields.add(cityField);
        requiredFields.add(postalField);
        if (app.isCallCentreMode()) {
            requiredFields.add(latitudeField);
            requiredFields.add(longitudeField);
        }
        saveAsChoice.setOnChangeListener(new HorizontalChoice.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int index, String label) {
                // Choosing Other reveals the free-text name; choosing Work switches the unit hint
                // to its work variant.
                if (label.equals(otherLabel)) {
                    saveAsField.setVisibility(View.VISIBLE);
                } else {
                    saveAsField.setVisibility(View.GONE);
                }
                if (label.equals(workLabel)) {
                    unitField.setHint(
                            app.getResources().getString(R.string.work_unit));
                } else {
                    unitField.setHint(
                            app.getResources().getString(R.string.unit));
                }
            }
        });
    }

    private void attachSearchListeners() {
        // Only street, suburb and city drive searches; the other fields do not.
        streetField.addTextChangedListener(textWatcher);
        suburbField.addTextChangedListener(textWatcher);
        cityField.addTextChangedListener(textWatcher);
        streetField.setOnKeyListener(keyListener);
        suburbField.setOnKeyListener(keyListener);
        cityField.setOnKeyListener(keyListener);
    }

    /**
     * Shows each search result's formatted address as a card; tapping a card fills the form from
     * that result.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null results array counts as an empty list.
            return ((results != null) ? results.length() : 0);
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows report disabled so the list itself never selects or highlights them; taps reach
            // the click listener set on each row view in getView.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String formattedAddress = "";
            TextView addressTextView;
            JSONObject result = null;
            try {
                // If this position cannot be read, result stays null, the row shows empty text and
                // its click does nothing.
                result = results.getJSONObject(position);
                formattedAddress = result.getString("formatted_address");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recycled row views are reused; only a missing one is inflated.
            if (convertView == null) {
                convertView = app.layoutInflater.inflate(R.layout.view_address_card, null);
            }
            addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
            addressTextView.setText(formattedAddress);
            int padding = app.getResources()
                    .getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // Only the first card gets top padding; the rest rely on the previous card's bottom
            // padding, so with padding p each gap between cards is p rather than 2p.
            if (position == 0) {
                convertView.setPadding(padding, padding, padding, padding);
            } else {
                convertView.setPadding(padding, 0, padding, padding);
            }
            // Copied to a final local so the anonymous click listener can use it.
            final JSONObject resultForClick = result;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultForClick != null) {
                        try {
                            JSONArray addressComponents =
                                    resultForClick.getJSONArray("address_components");
                            JSONObject geometry = resultForClick.getJSONObject("geometry");
                            JSONObject location = geometry.getJSONObject("location");
                            // A street taken from the formatted address is used as is and
                            // fillAddressFields is told not to rebuild it; only when there is none
                            // is the street assembled from the number and route components.
                            String street = extractStreet(resultForClick);
                            if (street != null) {
                                streetField.setText(street);
                            }
                            boolean ok = (street == null);
                            fillAddressFields(addressComponents, ok);
                            Double lat = location.getDouble("lat");
                            Double lng = location.getDouble("lng");
                            latitudeField.setText(String.valueOf(lat));
                            longitudeField.setText(String.valueOf(lng));
                            // The picked result goes into the model address at once. setText on
                            // street, suburb or city also fires the text watcher, so picking a
                            // result schedules another search.
                            copyFormToAddress();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Takes the text before the first comma and spells out "&" and "Rd"; e.g. "12 Main Rd,
         * Town" gives "12 Main Road". No comma, a comma at index 0 or a missing formatted_address
         * gives null.
         */
        private String extractStreet(JSONObject result) {
            String streetText = null;
            try {
                String formattedAddress = result.getString("formatted_address");
                int commaIndex = formattedAddress.indexOf(",");
                if (commaIndex > 0) {
                    streetText = formattedAddress.substring(0, commaIndex)
                            .replaceAll("&", "and")
                            .replaceAll("Rd", "Road");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return streetText;
        }

        /**
         * The breaks make only each component's first recognised type count. Suburb, city and
         * postal code are written at once. Street number and route are collected in component
         * order, e.g. "12" then "Main Road" build "12 Main Road", and written only when all is
         * true and something was found. A component that fails to parse is skipped and the rest
         * still apply.
         */
        private void fillAddressFields(JSONArray arrayJson, boolean all) {
            int length = arrayJson.length();
            String type;
            JSONObject single;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                try {
                    single = arrayJson.getJSONObject(i);
                    JSONArray types = single.getJSONArray("types");
                    if (types != null) {
                        int nTypes = types.length();
                        for (int j = 0; j < nTypes; j++) {
                            type = types.getString(j);
                            if (type.equals("street_number")) {
                                builder.append(single.getString("long_name"))
                                        .append(" ");
                                break;
                            } else if (type.equals("route")) {
                                builder.append(single.getString("long_name"));
                                break;
                            } else if (type.equals("sublocality_level_1")) {
                                suburbField.setText(
                                        single.getString("long_name"));
                                break;
                            } else if (type.equals("locality")) {
                                cityField.setText(
                                        single.getString("long_name"));
                                break;
                            } else if (type.equals("postal_code")) {
                                postalField.setText(
                                        single.getString("long_name"));
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (all && (builder.length() > 0)) {
                streetField.setText(builder.toString());
            }
        }
    }

    @Override
    protected void loadAnimations() {
        // Only the slide-in gets a listener; the interpolator serves the zoom animations of the
        // map transition.
        slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
        interpolator = new LinearInterpolator();
    }

    @Override
    public void startEnterAnimation() {
        // The slide-in plays only when arriving from the address book; other entries start without
        // it.
        if (app.previousFragment instanceof AddressBookFragment) {
            runAnimation(slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        // Here app.currentFragment is the screen being moved to: going to the address book slides
        // out, going to the map flips.
        if (app.currentFragment instanceof AddressBookFragment) {
            runAnimation(slideOutAnimation);
        } else if (app.currentFragment instanceof AddressMapFragment) {
            transitionToMap();
        }
    }

    private void transitionToMap() {
        if (mapFragment == null) {
            mapFragment = (AddressMapFragment) app.getFragment(AddressMapFragment.class);
        }
        final TransitionBackgroundFragment transition = (TransitionBackgroundFragment)
                app.getFragment(TransitionBackgroundFragment.class);
        // Drawing caches of this view and the map view become the backgrounds of the transition
        // screen's two animation views, so the animation runs on snapshots rather than live
        // layouts.
        fragmentView.setDrawingCacheEnabled(true);
        transition.firstAnimationView.setBackgroundDrawable(
                new BitmapDrawable(fragmentView.getDrawingCache()));
        mapFragment.fragmentView.setDrawingCacheEnabled(true);
        transition.secondAnimationView.setBackgroundDrawable(
                new BitmapDrawable(mapFragment.fragmentView.getDrawingCache()));
        // Each half gets half the resource duration; e.g. 1000 ms gives a 500 ms zoom out followed
        // by a 500 ms zoom in.
        int duration = app.getResources()
                .getInteger(R.integer.very_long_animation_duration) / 2;
        // Both animations pivot on this view's centre.
        final float centerX = fragmentView.getWidth() / 2.0f;
        final float centerY = fragmentView.getHeight() / 2.0f;
        // Hides the loading dialog that the geocode success path left showing.
        app.loadingDialog.hide();
        Animation anim1 = createZoomOut(transition, duration, centerX, centerY);
        transition.firstAnimationView.startAnimation(anim1);
        Animation anim2 = createZoomIn(transition, mapFragment, duration, centerX, centerY);
        transition.secondAnimationView.startAnimation(anim2);
        transition.animationBackgroundView.setVisibility(View.VISIBLE);
        transition.firstAnimationView.setVisibility(View.VISIBLE);
        transition.secondAnimationView.setVisibility(View.VISIBLE);
    }

    private Animation createZoomIn(final TransitionBackgroundFragment transition,
                                   final BaseFragment target, int duration,
                                   final float centerX, final float centerY) {
        Animation zoomIn = new FlipAnimation(-90, 0, centerX, centerY, 0.75f,
                FlipAnimation.FlipDirection.SCALE_UP);
        zoomIn.setDuration(duration);
        zoomIn.setInterpolator(interpolator);
        // Starting after one duration makes the zoom in begin as the zoom out ends.
        zoomIn.setStartOffset(duration);
        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Once the map has zoomed in, the overlay views are hidden, the app's transition
                // is ended and target.scheduleFinish is called.
                transition.animationBackgroundView.setVisibility(View.GONE);
                transition.secondAnimationView.setVisibility(View.GONE);
                app.endTransition();
                target.scheduleFinish();
            }
        });
        return zoomIn;
    }

    private Animation createZoomOut(final TransitionBackgroundFragment transition,
                                    int duration, final float centerX,
                                    final float centerY) {
        Animation zoomOut = new FlipAnimation(0, 90, centerX, centerY, 0.75f,
                FlipAnimation.FlipDirection.SCALE_DOWN);
        zoomOut.setDuration(duration);
        zoomOut.setInterpolator(interpolator);
        zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                transition.firstAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        return zoomOut;
    }
}
