/*
 * Email field that configures its SmartEditText base with the email hint, a red envelope as start
 * icon, a green envelope as end icon and an EmailValidator.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.validation.EmailValidator;

public class EmailEditText extends SmartEditText {

    public EmailEditText( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    protected void initExtras() {
        hintRes = R.string.hint_email;
	    	startIconRes = R.drawable.asset_envelope_red;
	      endIconRes = R.drawable.asset_envelope_green;
        validator = new EmailValidator();
    }
}
