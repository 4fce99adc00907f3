/*
 * Collects a new payment card and saves it through the backend. submit checks, in order, field
 * validity, card-type choice, network and blank form. It then either leaves or builds a Card and
 * sends it; addCardCallback parses the reply and routes on. canNavigateTo stops departure from a
 * partly filled form with a save prompt whose answer either submits or continues to the recorded
 * target. The expiry field never takes typing: it hands its value to ExpiryDateFragment through
 * the model, and updateBackLabel reads the chosen date back. Each failure and each entry reset
 * submitting, confirmShown and returnFragment.
 */
package za.co.zalrenor.fragment;

import android.view.View;
import android.view.animation.Animation;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.Collections;

import za.co.zalrenor.main.AlertDialogPresenter.ClickListener;
import za.co.zalrenor.main.BaseFragment;
import za.co.zalrenor.model.Card;
import za.co.zalrenor.model.CardBrand;
import za.co.zalrenor.model.User;
import za.co.zalrenor.text.CardNumberFormatter;
import za.co.zalrenor.tasks2.PrimaryKeyHolder;
import za.co.zalrenor.tasks2.ResultListener;
import za.co.zalrenor.widget.CreditCardChoice;
import za.co.zalrenor.widget.SmartEditText;

public class CardFragment extends OverlayFragment {

    private Animation slideOutAnimation;

    private SmartEditText saveAsField = null;

    private Animation slideInAnimation;

    private View submitButton = null;

    private SmartEditText nameOnCardField = null;

    private SmartEditText cardNumberField = null;

    private SmartEditText expiryField = null;

    private SmartEditText cvvField = null;

    private CreditCardChoice cardChoice = null;

    /**
     * Set while a save request is in flight, so canNavigateTo lets the resulting navigation
     * through.
     */
    private boolean submitting = false;

    /**
     * Set once the save prompt is up, so a further navigation attempt does not raise it again.
     */
    private boolean confirmShown = false;

    private BaseFragment returnFragment = null;

    private boolean returnAddToBackStack = false;

    /**
     * Built in submit without an id. addCardCallback fills in the id and adds it to the user's
     * cards.
     */
    private Card pendingCard = null;

    /**
     * Filled by bindViews with the five text fields in form order and passed to validateFields.
     * The card-type choice is checked separately.
     */
    private ArrayList<SmartEditText> inputFields = new ArrayList<SmartEditText>();

    public CardFragment() {
        parentClass = TransitionBackgroundFragment.class;
        layoutResId = R.layout.fragment_card;

        preloadClasses.add(PaymentOptionsFragment.class);
    }

    @Override
    protected void attachView() {
        super.attachView();

        submitButton = fragmentView.findViewById(R.id.submitButton);
        bindViews();

        attachSubmitListener();
    }

    private void attachSubmitListener() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        if (validateFields(inputFields)) {
            // An index of -1 means no card type is selected.
            if (cardChoice.getSelectedIndex() == -1) {
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app
                        .getResources().getString(R.string.please_select_card_type));
                returnFragment = null;
                confirmShown = false;
            } else if (app.isNetworkConnected()) {
                // With every text field blank, nothing is sent and the user simply moves on to the
                // return screen.
                if (isFormEmpty()) {
                    showReturnScreen();
                } else {
                    submitting = true;
                    CardBrand cardBrand = new CardBrand();
                    // Index 0 maps to brand id 2, and any other selection maps to 1.
                    if (cardChoice.getSelectedIndex() == 0) {
                        cardBrand.setIdCardBrand(2);
                    } else {
                        cardBrand.setIdCardBrand(1);
                    }
                    String cardholderName = nameOnCardField.getValue();
                    // Spaces are stripped before the number is sent and before its tail is taken.
                    String cardNumber = cardNumberField.getValue().replaceAll(" ", "");
                    String securityCode = cvvField.getValue();

                    pendingCard = new Card();
                    pendingCard.setCardBrand(cardBrand);
                    pendingCard.setName(saveAsField.getValue());
                    pendingCard.setExpiry(expiryField.getValue());
                    // Keeps the characters from index 12 onward. For the 16-digit
                    // "1234567812345678" this stores "5678".
                    pendingCard.setLast(cardNumber.substring(12));
                    app.backend.saveCard(pendingCard, cardholderName, cardNumber, securityCode,
                            addCardCallback);
                }
            } else {
                app.alertPresenter.showOffline();
                returnFragment = null;
                confirmShown = false;
            }
        } else {
            app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app
                    .getResources().getString(R.string.please_enter_valid_values));
            returnFragment = null;
            confirmShown = false;
        }
    }

    /**
     * Error code "0" is handled as success, and primaryKey becomes the card id. The card is appended
     * and the list re-sorted. From checkout, it also becomes the selected payment card.
     */
    private ResultListener addCardCallback = new ResultListener() {
        @Override
        public void onResult(String data) {
            // The raw JSON reply is parsed with Gson into an error code and a primary key.
            PrimaryKeyHolder pk = app.gson.fromJson(data, PrimaryKeyHolder.class);

            if (pk.errorCode.equals("0")) {
                pendingCard.setIdCard(Integer.parseInt(pk.primaryKey));

                User user = app.model.getCurrentUser();
                user.getCards().add(pendingCard);
                // The list is re-sorted after appending, so the new card takes its ordered place
                // rather than sitting at the end.
                Collections.sort(user.getCards());

                if (app.model.addingCardFromCheckout) {
                    app.model.selectedCardForPayment = pendingCard;
                    app.removeCurrentFromStack = true;
                    app.showFragment(CheckoutFragment.class);
                } else {
                    app.model.currentProfileFragmentClass = PaymentOptionsFragment.class;
                    showReturnScreen();
                }
            } else {
                // Failure clears every flag, so the next navigation prompts again and the user can
                // correct and resubmit.
                submitting = false;
                returnFragment = null;
                confirmShown = false;
                app.alertPresenter.showAlert(app.getResources().getString(R.string.incomplete), app
                        .getResources().getString(R.string.please_enter_valid_values));
            }
        }
    };

    /**
     * True only when all five text fields are blank. The card-type choice is not considered.
     */
    private boolean isFormEmpty() {
        return saveAsField.getValue().length() <= 0 && nameOnCardField.getValue().length() <= 0
                && cardNumberField.getValue().length() <= 0 && expiryField.getValue()
                .length() <= 0 && cvvField.getValue().length() <= 0;
    }

    @Override
    protected void updateBackLabel() {
        super.updateBackLabel();

        if (!app.model.addingCardFromCheckout) {
            app.model.currentProfileFragmentClass = CardFragment.class;
        }

        returnFragment = null;
        submitting = false;
        confirmShown = false;

        // Returning from the expiry picker copies the chosen date in. Arriving from payment
        // options or checkout clears the whole form. Entries from anywhere else keep what was
        // typed.
        if (app.previousFragment instanceof ExpiryDateFragment) {
            expiryField.setValue(app.model.getCreditCardExpiryDate());
        } else if (app.previousFragment instanceof PaymentOptionsFragment || app.previousFragment instanceof CheckoutFragment) {
            cardChoice.setSelectedIndex(-1);

            saveAsField.clear();
            nameOnCardField.clear();
            cardNumberField.clear();
            cvvField.clear();
            expiryField.clear();
        }
    }

    @Override
    protected boolean canNavigateTo(BaseFragment fragment, boolean addToBackStack) {
        boolean result = true;

        // Navigation passes without a prompt while submitting, after a prompt was already shown,
        // when opening the expiry picker, or when the form is blank.
        if (submitting || confirmShown || fragment instanceof ExpiryDateFragment || isFormEmpty
                ()) {
            result = true;
        } else {
            confirmShown = true;
            app.alertPresenter.showAlertWithButtons(app.getResources().getString(R.string.update), app
                    .getResources().getString(R.string.save_changes),
                    12, dialogListener);

            // Recorded so dialogListener, or showReturnScreen after a successful save, can
            // continue to the screen the user was heading for.
            returnFragment = fragment;
            returnAddToBackStack = addToBackStack;

            result = false;
        }

        return result;
    }

    private ClickListener dialogListener = new ClickListener() {
        @Override
        public void onButtonClicked(int which) {
            // 4 resubmits the form, and on success showReturnScreen continues to the recorded
            // target. Any other answer abandons the input and goes there directly.
            if (which == 4) {
                submit();
            } else {
                app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
            }
        }
    };

    private void showReturnScreen() {
        if (returnFragment == null) {
            // With no recorded target, the card list is shown without adding to the back stack.
            app.showFragmentInternal(PaymentOptionsFragment.class, false);
        } else {
            app.showFragmentInternal(returnFragment.getClass(), returnAddToBackStack);
        }
    }

    private void bindViews() {
        saveAsField = (SmartEditText) fragmentView.findViewById(R.id.saveAsEditText);
        cardChoice = (CreditCardChoice) fragmentView.findViewById(R.id.creditCardChoice);
        nameOnCardField = (SmartEditText) fragmentView.findViewById(R.id.nameOnCardEditText);
        cardNumberField = (SmartEditText) fragmentView.findViewById(R.id.creditCardEditText);
        expiryField = (SmartEditText) fragmentView.findViewById(R.id.expiryDateEditText);
        cvvField = (SmartEditText) fragmentView.findViewById(R.id.cvvEditText);

        cardNumberField.addTextChangedListener(new CardNumberFormatter(cardNumberField));

        expiryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus is moved back to the fragment view so the field does not stay focused.
                    // The current value is stored in the model for the picker to start from.
                    fragmentView.requestFocus();
                    app.model.setCreditCardExpiryDate(expiryField.getValue());
                    app.showFragment(ExpiryDateFragment.class);
                }
            }
        });

        expiryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.model.setCreditCardExpiryDate(expiryField.getValue());
                app.showFragment(ExpiryDateFragment.class);
            }
        });

        inputFields.add(saveAsField);
        inputFields.add(nameOnCardField);
        inputFields.add(cardNumberField);
        inputFields.add(expiryField);
        inputFields.add(cvvField);
    }

    @Override
    protected void loadAnimations() {
        slideInAnimation = loadAnimationWithListener(R.anim.slide_in_from_right);
        slideOutAnimation = loadAnimation(R.anim.slide_out_to_right);
    }

    @Override
    public void startEnterAnimation() {
        // Slides in only when arriving from payment options. Other entries use no animation here.
        if (app.previousFragment instanceof PaymentOptionsFragment) {
            runAnimation(slideInAnimation);
        }
    }

    @Override
    public void startExitAnimation() {
        // Slides out only when leaving for payment options.
        if (app.currentFragment instanceof PaymentOptionsFragment) {
            runAnimation(slideOutAnimation);
        }
    }

}
