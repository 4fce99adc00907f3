/*
 * Shows the current user's saved cards, with buttons to add a card or to remove one after
 * confirmation. CardListAdapter reads cards from the model on every call, so removing a card from
 * the model and calling notifyDataSetChanged is all the list needs to update. updateBackLabel and
 * onPause work as a pair. The first registers the title's layout listener and restores the saved
 * list state; the second removes the listener and saves the state. The slide direction on enter
 * and exit depends on whether the neighbouring screen is ProfileFragment or CardFragment.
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

import za.co.zalrenor.main.AlertDialogPresenter;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.User;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.tasks2.ServerResponse;
import za.co.zalrenor.listener.LineCountLayoutListener;

public class PaymentOptionsFragment extends AbstractAnimatedFragment {

    private Animation slideInLeftAnimation;
    private Animation slideInRightAnimation;
    private Animation slideOutLeftAnimation;
    private Animation slideOutRightAnimation;
    private ListView listView = null;
    private CardListAdapter cardAdapter = null;
    private View addCardButton = null;
    private int addCardButtonWidth = 0;
    private TextView titleTextView = null;
    /**
     * List state saved in onPause and restored on the next refresh, so the list keeps its position
     * when the screen comes back.
     */
    private Parcelable listState = null;
    private LineCountLayoutListener layoutListener = null;

    public PaymentOptionsFragment() {
        this.parentClass = TransitionBackgroundFragment.class;
        this.layoutResId = R.layout.fragment_manage_payment_options;
        this.showBackLabel = false;
        this.preloadClasses.add(ProfileFragment.class);
        this.preloadClasses.add(CardFragment.class);
    }

    @Override
    protected void loadAnimations() {
        this.slideInLeftAnimation = this.loadAnimationWithListener(R.anim.slide_in_from_left);
        this.slideInRightAnimation = this.loadAnimationWithListener(R.anim.slide_in_from_right);
        this.slideOutLeftAnimation = this.loadAnimation(R.anim.slide_out_to_left);
        this.slideOutRightAnimation = this.loadAnimation(R.anim.slide_out_to_right);
    }

    /**
     * From ProfileFragment the screen slides in from the right, from CardFragment from the left;
     * any other screen gets no animation.
     */
    @Override
    public void startEnterAnimation() {
        if (this.app.previousFragment instanceof ProfileFragment) {
            this.runAnimation(this.slideInRightAnimation);
        } else if (this.app.previousFragment instanceof CardFragment) {
            this.runAnimation(this.slideInLeftAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        if (this.app.lastShownFragment instanceof ProfileFragment) {
            this.runAnimation(this.slideOutRightAnimation);
        } else if (this.app.lastShownFragment instanceof CardFragment) {
            this.runAnimation(this.slideOutLeftAnimation);
        }
    }

    @Override
    protected void attachView() {
        super.attachView();

        // Pixel width passed, with the title and the button, to the layout listener built below.
        this.addCardButtonWidth = this.app.getResources().getDimensionPixelSize(R.dimen.add_card_button_width);

        this.titleTextView = (TextView) this.fragmentView.findViewById(R.id.managePaymentOptionsTextView);
        this.addCardButton = this.fragmentView.findViewById(R.id.addCardButton);

        this.listView = (ListView) this.fragmentView.findViewById(R.id.listView);
        // Both calls clear the divider, so rows are separated only by the padding set in getView.
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);
        this.cardAdapter = new CardListAdapter();
        this.listView.setAdapter(this.cardAdapter);

        this.attachAddCardListener();

        // Built once here but registered only while the screen is shown: it is added in
        // updateBackLabel and removed in onPause.
        this.layoutListener = new LineCountLayoutListener(this.titleTextView, this.addCardButton, this.addCardButtonWidth);
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        this.app.model.currentProfileFragmentClass = PaymentOptionsFragment.class;
        // Added on every refresh and removed in onPause, so each showing has exactly one
        // registration.
        this.titleTextView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        if (this.listState != null) {
            this.listView.onRestoreInstanceState(this.listState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.titleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
        this.listState = this.listView.onSaveInstanceState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getTitle() {
        return this.app.getResources().getString(R.string.back);
    }

    private void attachAddCardListener() {
        this.addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared first, so it is already false when CardFragment is shown.
                app.model.addingCardFromCheckout = false;
                app.showFragment(CardFragment.class);
            }
        });
    }

    class CardListAdapter extends BaseAdapter {

        /**
         * Rows report themselves as not enabled to the ListView; taps are handled by listeners set
         * directly on each row view and on its remove button.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        /**
         * A null user gives zero rows, so getView is never asked for a card in that case.
         */
        @Override
        public int getCount() {
            User user = app.model.getCurrentUser();
            return (user != null) ? user.getCards().size() : 0;
        }

        /**
         * No item objects or ids are exposed; getView looks cards up by position itself.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final Card card = app.model.getCurrentUser().getCards().get(i);

            // Recycled rows are reused as they are. Every text, padding and listener is set again
            // below, so a reused row shows nothing from its previous card.
            if (view == null) {
                view = app.layoutInflater.inflate(R.layout.view_card_item_card, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.nameTextView);
            textView.setText(card.getName());

            textView = (TextView) view.findViewById(R.id.cardNumberTextView);
            textView.setText(card.getFormattedCardNumber());

            view.findViewById(R.id.linearLayout);

            // Only the first row gets top padding, so gaps are not doubled. Example: a padding of
            // 16 gives row 0 16 above and below, and each later row 0 above and 16 below, leaving
            // 16 between cards.
            int padding = app.getResources().getDimensionPixelSize(R.dimen.restaurant_card_padding);
            if (i == 0) {
                view.setPadding(padding, padding, padding, padding);
            } else {
                view.setPadding(padding, 0, padding, padding);
            }

            addRemoveListener(view.findViewById(R.id.removeButton), card);

            view.setOnClickListener(cardClickListener);

            return view;
        }

        /**
         * One listener shared by all rows. It shows an alert only when app.canEditCards is false,
         * and otherwise does nothing.
         */
        private final View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.canEditCards()) {
                    app.alertPresenter.showAlert(app.getResources().getString(R.string.appetite), app.getResources().getString(R.string.cannot_edit_card));
                }
            }
        };

        /**
         * The confirmation text is the resource message, a blank line, then the card name and
         * formatted number on separate lines.
         */
        private void addRemoveListener(View view, final Card card) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = app.getResources().getString(R.string.remove_card_confirmation);

                    String name = card.getName();
                    String cardNumber = card.getFormattedCardNumber();

                    message += "\n\n" + name + "\n" + cardNumber;

                    app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.confirm),
                                                    message,
                                                    12,
                                                    new AlertDialogPresenter.ClickListener() {
                                                        @Override
                                                        public void onButtonClicked(int i) {
                                                            // Button code 4 sends the delete with the card id as
                                                            // a string, and any other code does nothing. The
                                                            // card leaves the model and the list only when the
                                                            // response's error code is "0".
                                                            if (i == 4) {
                                                                app.backend.deleteCard(String.valueOf(card.getIdCard()),
                                                                            new ResultListener() {
                                                                                @Override
                                                                                public void onResult(String s) {
                                                                                    ServerResponse response = app.gson.fromJson(s, ServerResponse.class);
                                                                                    if (response.errorCode.equals("0")) {
                                                                                        app.model.getCurrentUser().getCards().remove(card);
                                                                                        CardListAdapter.this.notifyDataSetChanged();
                                                                                    }
                                                                                }
                                                                            });
                                                            }
                                                        }
                                                    });
                }
            });
        }
    }
}
