/*
 * Global layout listener that watches a TextView's line count and, whenever it changes, gives the
 * target view one of two prepared LayoutParams that share the given width and the button height
 * and differ only in their right margin.
 */
package za.co.zalrenor.listener;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;

public class LineCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private TextView label = null;
	/**
	 * Starts at 1, so nothing is applied until the label first lays out with a count other than
	 * one.
	 */
	private int lineCount = 1;
	private View target = null;
	private int targetWidth = 0;

	private int buttonHeight = 0;
	private LinearLayout.LayoutParams oneLineParams = null;
	private LinearLayout.LayoutParams twoLineParams = null;
	private int oneLineMargin = 0;
	private int twoLineMargin = 0;
	private boolean initialized = false;
	
	private App app = App.getInstance();
	
	public LineCountLayoutListener(TextView label, View target, int targetWidth){
		this.label = label;
		this.target = target;
		this.targetWidth = targetWidth;
		initLayoutParams();
	}
	
	@Override
	public void onGlobalLayout() {
		int lineCount = label.getLineCount();
		if(lineCount != this.lineCount){
			this.lineCount = lineCount;
			if(label.getLineCount() == 1){
				target.setLayoutParams(oneLineParams);
			}else{ 
				// Any count other than one, including zero before the label has laid out, takes
				// the two-line params.
				target.setLayoutParams(twoLineParams);
			}
		}
	}
	
	private void initLayoutParams(){
		if(!initialized){
			initialized = true;
			//Init constants
			oneLineMargin = app.getResources().getDimensionPixelSize(R.dimen.one_line_sub_header_margin);
			twoLineMargin = app.getResources().getDimensionPixelSize(R.dimen.two_lines_sub_header_margin);
			buttonHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);
			//Setup size and margins when label occupies one line
			oneLineParams = new LinearLayout.LayoutParams(targetWidth, buttonHeight);
			oneLineParams.setMargins(0,  0,  oneLineMargin, 0);
			//Setup size and margins when label occupies two lines
			twoLineParams = new LinearLayout.LayoutParams(targetWidth, buttonHeight);
			twoLineParams.setMargins(0,  0,  twoLineMargin, 0);		
		}
	}

}
