/*
 * A SmartEditText for names that sets only the red and green person icons and leaves the other
 * fields at their defaults.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;

public class NameEditText extends SmartEditText {
	
	public NameEditText(Context context, AttributeSet as) {
		super(context, as);
	}
	
	@Override
	protected void initExtras() {
		startIconRes = R.drawable.asset_person_red;
		endIconRes = R.drawable.asset_person_green;
	}
	
}
