/*
 * Card expiry-date field that only sets the expiry-date hint; unlike the other card fields, it
 * assigns no validator.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

public class ExpiryDateEditText extends SmartEditText {

    public ExpiryDateEditText( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    protected void initExtras() {
        hintRes = R.string.expiry_date;
    }
}
