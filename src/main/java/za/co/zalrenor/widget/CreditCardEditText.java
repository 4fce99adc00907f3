/*
 * Card-number field: in the initExtras hook of its SmartEditText base, it sets the card-number
 * hint and a CardNumberValidator.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.validation.CardNumberValidator;

public class CreditCardEditText extends SmartEditText {

    public CreditCardEditText( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    protected void initExtras() {
        hintRes = R.string.card_number;
        validator = new CardNumberValidator();
    }
}
