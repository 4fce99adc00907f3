/*
 * Lists the current user's saved addresses as cards, with a button to add one, a tap on a card to
 * edit it and a remove button that confirms before deleting on the server. attachView looks up
 * views and installs AddressAdapter, which reads addresses live from app.dataLoader's user on
 * every call, so notifyDataSetChanged is all a refresh needs. updateBackLabel and onPause pair up
 * to add and remove the layout listener and to restore and save the list scroll state. A tapped
 * card is highlighted, remembered, and restyled in onResume when the screen returns.
 */
package za.co.zalrenor.fragment;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.listener.LineCountLayoutListener;
import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.model.Address;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;

public class AddressBookFragment extends AbstractAnimatedFragment {

    private ListView addressList = null;
    private AddressAdapter adapter = null;
    private View addAddressButton = null;
    private int addressButtonWidth = 0;
    /**
     * Card last tapped for editing, set together with selectedRemoveButton in the row click
     * handler; onResume restores both and clears this field, so the reset happens once per tap.
     */
    private View selectedCard = null;
    private int cardPadding = 0;
    private int twentyDp = 0;
    private View selectedRemoveButton = null;
    private TextView manageAddressTextView = null;
    /**
     * Scroll state saved in onPause and restored in updateBackLabel; null until the first pause,
     * when nothing is restored.
     */
    private Parcelable listState = null;
    private LineCountLayoutListener layoutListener = null;

    private Animation slideInFromLeft;
    private Animation slideInFromRight;
    private Animation slideOutToLeft;
    private Animation slideOutToRight;


    public AddressBookFragment() {
        super();
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_manage_address_book;
        showBackLabel = false;
        preloadClasses.add(ProfileFragment.class);
        preloadClasses.add(AddressFragment.class);
    }


    @Override
    protected void loadAnimations() {
        // Only the two entry animations get a listener through loadAnimationWithListener; the exit
        // animations are loaded plainly.
        slideInFromLeft = loadAnimationWithListener(R.anim.slide_in_from_left);
        slideInFromRight = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutToLeft = loadAnimation(R.anim.slide_out_to_left);
        slideOutToRight = loadAnimation(R.anim.slide_out_to_right);
    }


    @Override
    public void startEnterAnimation() {
        // Coming from the profile it slides in from the right, and from either address screen from
        // the left. Any other previous fragment gets no entry animation.
        if (app.previousFragment instanceof ProfileFragment)
            runAnimation(slideInFromRight);
        else if ((app.previousFragment instanceof AddressFragment) || (app.previousFragment instanceof AddressMapFragment))
            runAnimation(slideInFromLeft);
    }


    @Override
    public void startExitAnimation() {
        // Leaving for the profile slides out right and for the address editor slides out left; any
        // other destination runs no exit animation.
        if (app.currentFragment instanceof ProfileFragment)
            runAnimation(slideOutToRight);
        else if (app.currentFragment instanceof AddressFragment)
            runAnimation(slideOutToLeft);
    }


    @Override
    public String getTitle() {
        return app.getResources().getString(R.string.back);
    }


    @Override
    protected void attachView() {
        super.attachView();
        // Pixel sizes are read once here and reused by the row click handler and onResume to set
        // the card and remove-button padding.
        cardPadding = app.getResources().getDimensionPixelSize(R.dimen.card_padding);
        twentyDp = app.getResources().getDimensionPixelSize(R.dimen.twenty_dp);
        addressButtonWidth = app.getResources().getDimensionPixelSize(R.dimen.add_address_button_width);
        manageAddressTextView = (TextView) fragmentView.findViewById(R.id.manageAddressBookTextView);
        addAddressButton = fragmentView.findViewById(R.id.addAddressButton);
        addressList = (ListView) fragmentView.findViewById(R.id.listView);
        addressList.setDivider(null);
        addressList.setDividerHeight(0);
        adapter = new AddressAdapter();
        addressList.setAdapter(adapter);
        attachListeners();
        // Created here but only registered with the view tree in updateBackLabel, so attachView
        // must run before updateBackLabel.
        layoutListener = new LineCountLayoutListener(manageAddressTextView, addAddressButton, addressButtonWidth);
    }


    /**
     * Lets other code refresh the list after changing the user's addresses; the adapter rereads
     * count and rows from the data loader.
     */
    public void notifyAddressesChanged() {
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();
        app.model.currentProfileFragmentClass = AddressBookFragment.class;
        // Added on every show and removed in onPause, so each registration is balanced by one
        // removal.
        manageAddressTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (listState != null)
            addressList.onRestoreInstanceState(listState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        manageAddressTextView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        listState = addressList.onSaveInstanceState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Undoes the tap highlight: the card returns to the white background with red border, and
        // padding is set again after it because a new background drawable can replace the view's
        // padding.
        if (selectedCard != null) {
            selectedCard.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_white_with_red_border));
            selectedCard.setPadding(cardPadding, cardPadding, 0, cardPadding);
            selectedRemoveButton.setPadding(twentyDp, cardPadding, twentyDp, cardPadding);
            selectedCard = null;
        }
    }


    private void attachListeners() {
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding an address needs a maps app; without them only an alert is shown.
                // The new empty Address is not flagged as coming from checkout.
                if (app.hasMapsApp()) {
                    app.model.setCurrentAddress(new Address());
                    app.model.addingAddressFromCheckout = false;
                    app.showFragment(AddressFragment.class);
                } else {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.maps), app.getResources().getString(R.string.please_install_maps));
                }
            }
        });
    }


    /**
     * Holds no copy of the data: count and rows come straight from app.dataLoader's current user,
     * and a missing user gives an empty list.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int output = 0;
            User user = app.dataLoader.getUser();
            if (user != null) {
                output = user.getAddresses().size();
            }
            return output;
        }


        @Override
        public long getItemId(int position) {
            // Every row reports id 0 and getItem returns null; getView finds the address by
            // position itself.
            return 0;
        }


        @Override
        public Object getItem(int position) {
            return null;
        }


        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled for the ListView's own click and selection handling; taps reach
            // the listener set on each row view in getView.
            return false;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Assumes a user exists, which holds whenever getCount returned more than zero.
            final Address address = app.dataLoader.getUser().getAddresses().get(position);
            final View view;
            // Recycled views are rebound fully below, text and both listeners, so handlers from a
            // previous position are replaced.
            if (convertView == null) {
                view = app.layoutInflater.inflate(R.layout.view_address_item_card, null);
            } else {
                view = convertView;
            }
            TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            nameTextView.setText(address.getFormattedName());
            TextView addressSummaryTextView = (TextView) view.findViewById(R.id.addressSummaryTextView);
            addressSummaryTextView.setText(address.getSummary());
            final View card = view.findViewById(R.id.linearLayout);

            final int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            // Only the first card gets top padding, so with padding p each gap between cards is p,
            // not 2p.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            } else {
                view.setPadding(padding, 0, padding, padding);
            }

            final View removeButton = view.findViewById(R.id.removeButton);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = app.getResources().getString(R.string.remove_address_confirmation);
                    String formattedName = address.getFormattedName();
                    String summary = address.getSummary();
                    app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.confirm), message + "\n\n" + formattedName + "\n" + summary, 12, new AlertDialogPresenter.ClickListener() {
                        @Override
                        public void onButtonClicked(int button) {
                            // 4 is the button that confirms the removal
                            if (button == 4) {
                                // The address id goes to the server as a string; nothing changes
                                // locally until the response arrives.
                                app.backend.deleteAddress(String.valueOf(address.getIdAddress()), new ResultListener() {
                                    @Override
                                    public void onResult(String result) {
                                        ServerResponse response = app.gson.fromJson(result, ServerResponse.class);
                                        // Only an errorCode of "0" removes the address; any other
                                        // code leaves the list untouched.
                                        if (response.errorCode.equals("0")) {
                                            if (app.isLoggedIn()) {
                                                // delete2 runs only for a logged-in user, while the
                                                // in-memory entry is removed either way.
                                                address.delete2();
                                            }
                                            app.dataLoader.getUser().getAddresses().remove(address);
                                            // This makes the ListView call getCount again, which
                                            // now reads the shortened list.
                                            AddressAdapter.this.notifyDataSetChanged();
                                            // Reset selected delivery address
                                            if ((app.model.selectedDeliveryAddress != null) && (app.model.selectedDeliveryAddress.getIdAddress() == address.getIdAddress())) {
                                                app.model.selectedDeliveryAddress = null;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a transition is running.
                    if (!app.isTransitionInProgress()) {
                        app.model.setCurrentAddress(address.copy());
                        // The card and its remove button are remembered so onResume can undo the
                        // red glow when this screen returns.
                        selectedCard = card;
                        selectedRemoveButton = removeButton;
                        card.setBackgroundResource(R.drawable.asset_red_inner_glow);
                        card.setPadding(cardPadding, cardPadding, 0, cardPadding);
                        removeButton.setPadding(twentyDp, cardPadding, twentyDp, cardPadding);
                        app.model.addingAddressFromCheckout = false;
                        app.showFragment(AddressFragment.class);
                    }
                }
            });
            return view;
        }
    }

}
