package za.co.zalrenor.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This is a UI control that displays a binary choice through two buttons. User
 * can select one of either of them.<br/>
 * <p/>
 * The text of the first is "No". The second is "Yes".<br/>
 */
public class YesNoChoice extends BinaryChoice {


    /*-------------------- OVERRIDDEN METHODS --------------------*/

    /**
     * @see BinaryChoice#BinaryChoice(Context, AttributeSet)
     */
    public YesNoChoice(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * @see BinaryChoice#getFirstOptionLabel()
     */
    @Override
    protected String getFirstOptionLabel() {
        // Index 0, the left option.
        return "No";
    }

    /**
     * @see BinaryChoice#getInitiallySelectedIndex()
     */
    @Override
    protected int getInitiallySelectedIndex() {
        // Starts on "No", so isSelected() is false until "Yes" is chosen.
        return 0;
    }

    /**
     * @see BinaryChoice#getSecondOptionLabel()
     */
    @Override
    protected String getSecondOptionLabel() {
        // Index 1, the option isSelected() reports as true.
        return "Yes";
    }

}
