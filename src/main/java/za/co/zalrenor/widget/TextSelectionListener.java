/*
 * Callback that receives the newly selected text as a string.
 */
package za.co.zalrenor.widget;

public interface TextSelectionListener {
	void onValueChanged(String pSelectedText);
}
