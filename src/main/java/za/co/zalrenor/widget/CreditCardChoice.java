/*
 * Two-option choice labelled Mastercard and Visa from string resources. It turns on the base
 * class's sizeAware flag and returns -1 as its initially selected index.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

public class CreditCardChoice extends BinaryChoice {

    public CreditCardChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        sizeAware = true;
    }

    @Override
    protected String getFirstOptionLabel() {
        return app.getResources().getString(R.string.mastercard);
    }

    @Override
    protected String getSecondOptionLabel() {
        return app.getResources().getString(R.string.visa);
    }

    @Override
    protected int getInitiallySelectedIndex() {
        return -1;
    }
}
