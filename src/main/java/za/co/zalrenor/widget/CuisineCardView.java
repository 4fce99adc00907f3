/*
 * Card that shows a cuisine Tag's name in a child TextView and mirrors the tag's selected flag in
 * its styling. Selected gives a filled green background with white text; unselected gives an
 * outlined green background with dark green text. setCuisineTag must run before setCardSelected,
 * because only it looks up the TextView.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Tag;

public class CuisineCardView extends FrameLayout {
	
	private Tag cuisineTag = null;
	private TextView textView = null;
	private boolean initialized = false;

	private App app = App.getInstance();


	public CuisineCardView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}


	public Tag getCuisineTag() {
		return cuisineTag;
	}

	public void setCuisineTag( Tag cuisineTag ) {
		this.cuisineTag = cuisineTag;
		ensureTextView();
		textView.setText( cuisineTag.getName() );

		// Applies the tag's stored selection, so a card bound to a tag that is already selected
		// shows as selected at once.
		setCardSelected( cuisineTag.isSelected() );
	}

	public void setCardSelected( boolean selected ) {

		if ( selected ) {
			textView.setBackgroundDrawable( app.getResources() 
				.getDrawable( R.drawable.border_green_selected_rounded ) );
			textView.setTextColor( app.getResources().getColor( R.color.white ) );

		} else {
			textView.setBackgroundDrawable( app.getResources() 
				.getDrawable( R.drawable.border_green_rounded ) );
			textView.setTextColor( app.getResources().getColor( R.color.green_dark_one ) );
		}

		// The new state is written back into the tag, so later setCuisineTag calls with the same
		// tag restore it.
		cuisineTag.setSelected( selected );
	}

	private void ensureTextView() {
		// The lookup runs at most once per view; later tags reuse the same TextView.
		if ( initialized )
			return;
		
		initialized = true;
		textView = (TextView) findViewById( R.id.cuisineTextView );
	}
}
