/*
 * A SmartEditText for referral codes that uses the same green icon as both its start and end icon.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

public class ReferralCodeEditText extends SmartEditText {
	
	public ReferralCodeEditText(Context context, AttributeSet as) {
		super(context, as);
	}
	
	@Override
	protected void initExtras() {
		startIconRes = R.drawable.asset_referral_code_green;
		endIconRes = R.drawable.asset_referral_code_green;
	}
	
}
