/*
 * Card security-code field: in the initExtras hook of its SmartEditText base, it sets the CVV hint
 * and a CvvValidator.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.validation.CvvValidator;

public class CVVEditText extends SmartEditText {

    public CVVEditText( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    protected void initExtras() {
        hintRes = R.string.cvv;
        validator = new CvvValidator();
    }
}
