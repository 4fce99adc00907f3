package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.appetite.conclude.co.za.R;
import za.co.zalrenor.main.App;
import za.co.zalrenor.model.Filter;

/**
 * This class extends {@link SmartToggleButton} to add a supplied int property parameter to methods
 * of an optional observer to conveniently customize the behavior of each button.
 */

public class SmartPropertyToggleButton extends SmartToggleButton {

	/* ----- MEMBERS ----- */

    /**
     * Contains the property value of this button.
     */
    private int propertyValue = 0;

    /**
     * The observer listening to the toggling of this button.
     */
    private SmartPropertyToggleButton.Observer propertyObserver = null;

    /**
     * A reference to the singleton instance of the Filter.
     */
    private Filter filter = Filter.getInstance();
    /**
     * The application instance.
     */
    private App app = App.getInstance();

	/* ----- CONSTRUCTORS ----- */

    /**
     * Initializes a new instance of this class with the supplied attributes.
     *
     * @param context the active {@link Context}.
     * @param attrs  the set of attributes holding the property value and other parameters to apply.
     */
    public SmartPropertyToggleButton (final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // We only execute the constructor's code outside of the design tools to
        // save time and minimize the risk of errors to prevent the ui from crashing.
        if (!isInEditMode()) {

            // Obtain the attributes...
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.SmartPropertyToggleButton,
                    0,
                    0);

            try {
                // Index 0 of the SmartPropertyToggleButton styleable. It defaults to 0 when the
                // attribute is absent.
                propertyValue = a.getInt(0, 0);
            } finally {
                // Dispose of the attributes...
                a.recycle();
            }
        }
	}

    /* ----- SETTERS AND LISTENERS----- */

    /**
     * Sets the observer to be notified when the button is pressed and then released or cancelled.
     *
     * @param observer the {@link Observer} to be notified when the button is pressed, toggled or released.
     */
    public void setSmartPropertyToggleButtonObserver(final SmartPropertyToggleButton.Observer observer) {
        // Replaces any earlier observer; passing null stops notifications.
        this.propertyObserver = observer;
    }

    /* ----- OVERRIDDEN METHODS ----- */

    /**
     *
     * @see SmartToggleButton#notifyPressed()
     */
    @Override
    protected void notifyPressed() {
        if (propertyObserver != null) {
            // Passes the inherited state together with propertyValue, so one observer can tell
            // several buttons apart. The observer receives state in its propertyPosition
            // parameter.
            propertyObserver.onPressed(state, propertyValue);
        }
    }

    /**
     *
     * @see SmartToggleButton#notifyCancelled()
     */
    @Override
    protected void notifyCancelled() {
        if (propertyObserver != null) {
            // A cancelled press is reported as onCancelled.
            propertyObserver.onCancelled(state, propertyValue);
        }
    }

    /**
     *
     * @see SmartToggleButton#notifyReleased()
     */
    @Override
    protected void notifyReleased() {
        if (propertyObserver != null) {
            // A release is reported as onReleased.
            propertyObserver.onReleased(state, propertyValue);
        }
    }

    /* ----- INTERFACES ----- */

    /**
     * Observer interface to be implemented by a class that wants to be notified
     * that the state of this button has changed.
     *
     */
    public interface Observer {
        /**
         * Called when the toggle button has been turned ON.
         *
         * @param propertyPosition the state of the button.
         * @param propertyValue1 the property value of the button.
         */
        public void onPressed(int state, int propertyValue);
        /**
         * Called when the toggle button has been turned OFF.
         *
         * @param propertyPosition the state of the button.
         * @param propertyValue1 the property value of the button.
         */
        public void onCancelled(int state, int propertyValue);
        /**
         * Called when the toggle button has been changed (toggled).
         *
         * @param propertyPosition the state of the button.
         * @param propertyValue1 the property value of the button.
         */
        public void onReleased(int state, int propertyValue);
    }
}
