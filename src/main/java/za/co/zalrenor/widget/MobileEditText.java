/*
 * A SmartEditText for mobile numbers, setting its hint, the red and green phone icons and a
 * MobileNumberValidator.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.validation.MobileNumberValidator;

public class MobileEditText extends SmartEditText {
	
	public MobileEditText(Context context, AttributeSet as) {
		super(context, as);
	}
	
	@Override
	protected void initExtras() {
		hintRes = R.string.hint_mobile;
		startIconRes = R.drawable.asset_phone_red;
		endIconRes = R.drawable.asset_phone_green;
		
		validator = new MobileNumberValidator();
	}
	
}
