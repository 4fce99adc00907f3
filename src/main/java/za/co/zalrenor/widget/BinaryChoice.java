package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;

/**
 * This abstract class is a UI control that displays a binary choice through two buttons. User
 * can select one of either of them.<br/>
 * <p/>
 * Subclasses provide the labels of both options and the initially selected one.<br/>
 */
public abstract class BinaryChoice extends LinearLayout {


    /* ---------- MEMBERS ---------- */

    /**
     * The index of the option currently selected.
     */
    private int selectedIndex = 0;
    /**
     * This flag indicated whether click events are enabled on the options.
     */
    private boolean selectable = true;
    /**
     * The text color for the selected option.
     */
    private int selectedTextColor = 0;
    /**
     * The text color for the default option.
     */
    private int defaultTextColor = 0;
    /**
     * The width of a divider as it is obtained from the R.dimen.
     */
    private int dividerWidth = 0;
    /**
     * The width used to adjust the position of the boundary between the options.
     */
    private int measuredWidth = 0;

    // The labels of both options.
    private String firstLabel = null;
    private String secondLabel = null;

    // Keep track of these so we can adjust their backgrounds and resize them.
    private TextView firstView = null;
    private TextView secondView = null;

    /**
     * The heights of the option labels.
     */
    private int optionHeight = 0;

    /**
     * Whether onMeasure resizes the options to split the measured width.
     */
    protected boolean sizeAware = false;

    private Drawable greenLeftBackground = null;
    private Drawable greenSelectedLeftBackground = null;
    private Drawable greenRightBackground = null;
    private Drawable greenSelectedRightBackground = null;
    protected App app = App.getInstance();


    /*-------------------- OVERRIDDEN METHODS --------------------*/

    /**
     * Initializes a newly created {@link BinaryChoice} object and creates both options.
     *
     * @param context The {@link Context} used to access application assets.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public BinaryChoice(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode the attributes are skipped and selectable keeps its default of true.
        if (!isInEditMode()) {

            // Obtain the attributes...
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BinaryChoice, 0, 0);

            try {
                // Index 0 of the BinaryChoice styleable, defaulting to true.
                this.selectable = a.getBoolean(0, true);
            } finally {
                // Dispose of the attributes...
                a.recycle();
            }
        }

        // Create the text color for the selected option text.
        selectedTextColor = app.getResources().getColor(R.color.white);

        // Create the text color for the unselected option text.
        defaultTextColor = app.getResources().getColor(R.color.green_dark_one);

        // Get the border width.
        dividerWidth = app.getResources().getDimensionPixelSize(R.dimen.one_dp);

        // Get the button height
        optionHeight = app.getResources().getDimensionPixelSize(R.dimen.button_height);

        // Load the green  left background image.
        this.greenLeftBackground = app.getResources().getDrawable(R.drawable.border_green_left_rounded);

        // Load the selected green  left background image.
        this.greenSelectedLeftBackground = app.getResources().getDrawable(R.drawable.border_green_selected_left_rounded);

        // Load the green  right background image.
        this.greenRightBackground = app.getResources().getDrawable(R.drawable.border_green_right_rounded);

        // Load the selected green  right background image.
        this.greenSelectedRightBackground = app.getResources().getDrawable(R.drawable.border_green_selected_right_rounded);

        // Get both labels.
        firstLabel = getFirstOptionLabel();
        // These abstract methods run during the superclass constructor, before a subclass's own
        // fields are set. Overrides must not depend on those fields.
        secondLabel = getSecondOptionLabel();

        // Now check which one is initially selected...
        selectedIndex = getInitiallySelectedIndex();

        // Create the first and second options.
        createFirstOption();
        // The first option must be added before the second, because the second's negative left
        // margin overlaps the first's right border.
        createSecondOption();
    }

    /**
     * Splits the measured width between both options whenever this layout is resized,
     * if sizeAware is set.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // sizeAware is false unless a subclass sets it. When false, the options keep the sizes
        // given at creation.
        if (sizeAware) {

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            if (measuredWidth != this.measuredWidth) {

                // Use the new width from now on.
                this.measuredWidth = measuredWidth;

                // Create the layout parameters to apply...
                LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(measuredWidth / 2, optionHeight);
                firstView.setLayoutParams(firstParams);

                // The extra pixel makes up for the overlap when dividerWidth is 1. Example: width
                // 300 gives the first option 0..150 and the second 149..300.
                LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams((measuredWidth / 2) + 1, optionHeight);
                otherParams.setMargins(-dividerWidth, 0, 0, 0);
                secondView.setLayoutParams(otherParams);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /* ---------- SETTERS AND GETTERS ---------- */

    /**
     * Selects the second option if true, else the first one.
     */
    @Override
    public void setSelected(boolean selected) {
        // Overrides View's selected state: true picks the second option and false the first. super
        // is not called, so View's own selected flag is unchanged.
        this.setSelectedIndex(selected ? 1 : 0);
    }

    /**
     * Sets the indicated option as the selected one.<br/>
     * <br/>
     * If the state is different from the one currently set, this method sets it
     * and changes the background of the buttons to reflect the newly set state.
     *
     * @param selectedIndex the state to set.
     */
    public void setSelectedIndex(final int selectedIndex) {

        // No listener is notified. An index other than 0 or 1 leaves both options styled as
        // unselected.
        if (selectedIndex != this.selectedIndex) {
            this.selectedIndex = selectedIndex;
            updateFirstBackground();
            updateSecondBackground();
        }
    }

    /**
     * @return the index of the selected option.
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Indicates if the binary choice is in the "second option" state, which corresponds
     * to the state of its right button. If it is not, it is in some other state,
     * such as the "first option" state which corresponds to its left button.<br/>
     * <br/>
     *
     * @return boolean <code>true</code> if the state is the "second option" state, <code>false</code>
     * if otherwise.
     */
    @Override
    public boolean isSelected() {
        // Only index 1 counts as selected.
        return this.selectedIndex == 1;
    }

    /* ---------- SHARED METHODS ---------- */

    /**
     * Creates the first option and adds it to the current {@link LinearLayout}.
     */
    private void createFirstOption() {

        firstView = (TextView) app.layoutInflater.inflate(R.layout.text_view_option, null);
        firstView.setGravity(Gravity.CENTER);
        firstView.setText(firstLabel);
        updateFirstBackground();

        this.addView(firstView);

        // Attach clicking listeners if applicable.
        if (this.selectable) {

            firstView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only change if it is not yet in the first state.
                    if (BinaryChoice.this.selectedIndex != 0) {
                        // Select the first option.
                        BinaryChoice.this.selectedIndex = 0;
                        // Update the backgrounds
                        updateFirstBackground();
                        updateSecondBackground();
                    }
                }
            });
        }
    }

    /**
     * Creates the second option and adds it to the current {@link LinearLayout}.
     */
    private void createSecondOption() {

        // The layoutParams must have margins that move it over the view before.
        // Its width wraps its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width wraps its content unless sizeAware lets onMeasure resize it.
        layoutParams.setMargins(-dividerWidth, 0, 0, 0);

        secondView = (TextView) app.layoutInflater.inflate(R.layout.text_view_option, null);
        secondView.setLayoutParams(layoutParams);
        secondView.setGravity(Gravity.CENTER);
        secondView.setText(secondLabel);
        updateSecondBackground();

        this.addView(secondView);

        // Attach clicking listeners if applicable.
        if (this.selectable) {

            secondView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only change it if it is not yet in the second state.
                    if (BinaryChoice.this.selectedIndex != 1) {
                        // Select the second option.
                        BinaryChoice.this.selectedIndex = 1;
                        // Update it.
                        updateFirstBackground();
                        updateSecondBackground();
                    }
                }
            });
        }
    }

    /**
     * The green drawables are cached fields, while the grey ones are loaded from resources on each
     * call. The selected text colour applies whether or not the choice is selectable.
     */
    private void updateFirstBackground() {
        if (this.selectedIndex == 0) {
            if (this.selectable) {
                firstView.setBackgroundDrawable(this.greenSelectedLeftBackground);
            } else {
                firstView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.border_grey_selected_left_rounded));
            }
            // Use the selected text color...
            firstView.setTextColor(this.selectedTextColor);
        } else {
            if (this.selectable) {
                firstView.setBackgroundDrawable(this.greenLeftBackground);
                firstView.setTextColor(this.defaultTextColor);
            } else {
                firstView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.border_grey_left_rounded));
                firstView.setTextColor(app.getResources().getColor(R.color.gray_one));
            }
        }

    }

    /**
     * Mirrors updateFirstBackground for index 1, using the right-hand shapes.
     */
    private void updateSecondBackground() {
        if (this.selectedIndex == 1) {
            if (this.selectable) {
                secondView.setBackgroundDrawable(this.greenSelectedRightBackground);
            } else {
                secondView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.border_grey_selected_right_rounded));
            }
            // Use the selected text color...
            secondView.setTextColor(this.selectedTextColor);
        } else {
            if (this.selectable) {
                secondView.setBackgroundDrawable(this.greenRightBackground);
                secondView.setTextColor(this.defaultTextColor);
            } else {
                secondView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.border_grey_right_rounded));
                secondView.setTextColor(app.getResources().getColor(R.color.gray_one));
            }
        }

    }

    /* ---------- ABSTRACT METHODS ---------- */

    /**
     * @return String the label of the first option.
     */
    protected abstract String getFirstOptionLabel();

    /**
     * @return String the label of the second option.
     */
    protected abstract String getSecondOptionLabel();

    /**
     * @return the index of the option to initially select.
     */
    protected abstract int getInitiallySelectedIndex();
}
