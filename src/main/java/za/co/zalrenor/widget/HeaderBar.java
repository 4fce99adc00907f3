/*
 * A custom header bar that builds its own child views and places each one by hand. It holds a
 * centred title, a back arrow with either the full back label or a short back word, an optional
 * next arrow and label, a profile icon, a red strip, a fade overlay and optional top-right text.
 * The constructor reads styled attributes and dimensions, then initViews adds the children in a
 * fixed order. onMeasure measures every child unconstrained, and onLayout runs layoutChildren,
 * which caches measured widths behind dirty flags, chooses which back text fits beside the title
 * and sets each child's margins before the FrameLayout pass places it. Touches are matched against
 * raw X limits worked out during layout; a press shows glow and shadow copies, and a release
 * navigates through the App singleton.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.AddressBookFragment;
import za.co.zalrenor.fragment.AddressFragment;
import za.co.zalrenor.fragment.AddressMapFragment;
import za.co.zalrenor.fragment.CardFragment;
import za.co.zalrenor.fragment.CheckoutFragment;
import za.co.zalrenor.fragment.HistoryDetailFragment;
import za.co.zalrenor.fragment.HistoryListFragment;
import za.co.zalrenor.fragment.PaymentOptionsFragment;
import za.co.zalrenor.fragment.ProfileAddressFragment;
import za.co.zalrenor.fragment.ProfileFragment;
import za.co.zalrenor.main.App;
import za.co.zalrenor.util.ViewUtil;

/**
 * Header bar used at the top of the screen.
 */
public class HeaderBar extends FrameLayout implements View.OnTouchListener {
    private TextView headerTextView = null;
    private TextView backTextView = null;
    private TextView nextTextView = null;
    private TextView topRightTextView = null;
    /**
     * Each label has three copies with growing shadow radii. They are stacked over it, stay
     * invisible, and are shown together while the control is pressed to make a glow.
     */
    private TextView backShadowOne = null;
    private TextView backShadowTwo = null;
    private TextView backShadowThree = null;
    private TextView backTitleTextView = null;
    private TextView backTitleShadowOne = null;
    private TextView backTitleShadowTwo = null;
    private TextView backTitleShadowThree = null;
    private TextView nextShadowOne = null;
    private TextView nextShadowTwo = null;
    private TextView nextShadowThree = null;
    private ImageView personIcon = null;
    private ImageView personGlowIcon = null;
    private ImageView backArrow = null;
    private ImageView backArrowGlow = null;
    private ImageView nextArrow = null;
    private ImageView nextArrowGlow = null;
    private View redBackground = null;
    private View fadeOverlay = null;

    /**
     * Static, so every instance shares it; each constructor assigns it again from the back string
     * resource.
     */
    private static String backText;
    /**
     * The dirty flags are set when a label changes and cleared by layoutChildren once it has read
     * the new measured width again.
     */
    private boolean backLabelDirty = true;
    private boolean nextLabelDirty = true;
    /**
     * The constructor leaves this true even when the back attribute is empty; only setBackLabel,
     * through updateBackVisibility, recomputes it.
     */
    private boolean hasBackLabel = true;
    private boolean hasNextLabel = true;
    private boolean headerLabelDirty = true;
    private boolean topRightDirty = true;

    private String backLabel = null; // Uses space on header bar
    private String nextLabel = null;
    public String headerLabel = null;
    private String topRightLabel = "";

    /**
     * These pixel sizes and offsets are filled in by layoutChildren and read later by the touch
     * handling.
     */
    private int barWidth = 0;
    private int barHeight = 0;
    private int headerTextWidth = 0;
    private int arrowWidth = 0;
    private int profileWidth = 0;
    private int profileLeft = 0;
    private int nextArrowLeft = 0;
    private int nextTextLeft = 0;
    private int topRightLeft = 0;
    private int backTitleWidth = 0;
    private int nextTextWidth = 0;
    private int backTextWidth = 0;
    /**
     * Width of whichever back text is shown, or 0 when none fits or there is no back label.
     */
    private int backLabelSpace = 0;
    /**
     * X limits measured from the bar's left edge; onTouch compares them with raw screen X.
     */
    private int backTouchLimit = 0;
    private int nextTouchLimit = 0;

    /**
     * These flags let each group of label and shadows be aligned once only; later label changes do
     * not align it again.
     */
    private boolean backShadowsPlaced = false;
    private boolean nextShadowsPlaced = false;
    private boolean backTitleShadowsPlaced = false;
    /**
     * -1 means not computed yet; the value is cached on first use.
     */
    private int headerTopValue = -1;
    private int padding = 0;
    private int textPadding = 0;

    private boolean firstLayout = true;
    /**
     * True while no control is pressed; onTouch returns its negation, so events are consumed only
     * while a press is active.
     */
    private boolean touchIgnored = true;
    private boolean backPressed = false;
    private boolean nextPressed = false;
    private boolean profilePressed = false;
    private boolean profileButtonHidden = false;
    private boolean showTopRightWhenLoggedIn = false;

    /**
     * The App singleton supplies resources, the layout inflater, the model and navigation.
     */
    private App app = App.getInstance();

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode no children are built, and onLayout skips layoutChildren, so the code never
        // reads the null child fields.
        if (!isInEditMode()) {
            Theme theme = context.getTheme();
            TypedArray styledAttributes = theme.obtainStyledAttributes(attrs, R.styleable.HeaderBar, 0, 0);

            try {
                // Attribute indices follow R.styleable.HeaderBar: 0 back label, 1 header label, 2
                // hide profile, 3 next label, 4 top right when logged in.
                backLabel = styledAttributes.getString(0);
                nextLabel = styledAttributes.getString(3);

                headerLabel = styledAttributes.getString(1);
                profileButtonHidden = styledAttributes.getBoolean(2, false);
                showTopRightWhenLoggedIn = styledAttributes.getBoolean(4, false);

            } finally {
                // The TypedArray must be recycled even when a read throws, which is why this sits
                // in finally.
                styledAttributes.recycle();
            }

            // An empty string instead of null lets fitsBackTitle call length() safely.
            if (backLabel == null) {
                backLabel = "";
            }
            hasNextLabel = nextLabel != null && nextLabel.length() > 0;

            backText = app.getResources().getString(R.string.back);
            padding = app.getResources().getDimensionPixelSize(R.dimen.header_bar_padding);
            textPadding = app.getResources().getDimensionPixelSize(R.dimen.header_bar_text_view_padding);
            barHeight  = app.getResources().getDimensionPixelSize(R.dimen.header_height);
            // The profile area is square: as wide as the bar is high.
            profileWidth = barHeight;

            applyBackground();

            initViews();

            // The bar listens to its own touches; see onTouch for how a press is tracked.
            setOnTouchListener(this);
        }
    }

    /**
     * Reads the colour from the model on every call, so calling it again picks up a changed
     * colour.
     */
    public void applyBackground() {
        setBackgroundColor(app.model.headerBackgroundColor);
    }

    /**
     * Visibility is updated from the new value before it is stored. The text is copied into the
     * title and all three of its shadows so they stay identical, and the dirty flag makes the next
     * layout read the title width again. A null or empty label hides the back controls;
     * hasBackLabel is then false, so layoutChildren never calls fitsBackTitle on a null label.
     */
    public void setBackLabel(String backLabel) {
        if (this.backLabel != backLabel) {
            updateBackVisibility(backLabel);
            this.backLabel = backLabel;
            backLabelDirty = true;
            backTitleTextView.setText(this.backLabel);
            backTitleShadowOne.setText(this.backLabel);
            backTitleShadowTwo.setText(this.backLabel);
            backTitleShadowThree.setText(this.backLabel);
            backTitleTextView.requestLayout();
        }
    }

    /**
     * Only the arrow and the two labels are switched here; the glow and shadows stay under control
     * of setBackPressed.
     */
    private void updateBackVisibility(String backLabel) {
        this.hasBackLabel = backLabel != null && backLabel.length() > 0;
        if (hasBackLabel) {
            backTextView.setVisibility(View.VISIBLE);
            backTitleTextView.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);
        } else {
            backTextView.setVisibility(View.INVISIBLE);
            backTitleTextView.setVisibility(View.INVISIBLE);
            backArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The next layout reads the header width again, but the cached top offset is kept.
     */
    public void setHeaderLabel(String headerLabel) {
        if (this.headerLabel != headerLabel) {
            this.headerLabel = headerLabel;
            headerLabelDirty = true;
            headerTextView.setText(this.headerLabel);
            headerTextView.requestLayout();
        }
    }

    /**
     * The view exists only when the top-right text was created in the constructor; otherwise the
     * label is only stored.
     */
    public void setTopRightLabel(String topRightLabel) {
        if (this.topRightLabel != topRightLabel) {
            this.topRightLabel = topRightLabel;
            topRightDirty = true;
            if (topRightTextView != null) {
                topRightTextView.setText(this.topRightLabel);
                topRightTextView.requestLayout();
            }
        }
    }

    /**
     * The icon shows only when a user is logged in and the app is not in call-centre mode. Layout
     * is requested only on an actual change, because the icon's visibility changes the available
     * width and the positions of the red strip and the fade overlay.
     */
    public void updateProfileVisibility() {
        if (!profileButtonHidden) {
            // Not always showing
            if (app.model.getCurrentUser() == null) {
                if (personIcon.getVisibility() == View.VISIBLE) {
                    personIcon.setVisibility(View.INVISIBLE);
                    requestLayout();
                }
            } else {
                if (!app.isCallCentreMode() && personIcon.getVisibility() == View.INVISIBLE) {
                    personIcon.setVisibility(View.VISIBLE);
                    requestLayout();
                }
            }
        } else {
            // Never show
            personIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checked once, in createTopRightText, so a later mode change does not add or remove the view.
     */
    private boolean isTopRightVisible() {
        return showTopRightWhenLoggedIn && app.isCallCentreMode();
    }

    /**
     * The order of addView sets the drawing order, since later children draw on top. Shadows come
     * after their labels, and the profile icon comes after the red strip and the fade overlay. The
     * next views are built only when a next label was given; otherwise those fields stay null, and
     * layout and touch code guard them with hasNextLabel or null checks.
     */
    private void initViews() {
        createHeaderText();

        createBackArrow();
        createBackArrowGlow();

        createBackTitle();

        createBackTitleShadowOne();
        createBackTitleShadowTwo();
        createBackTitleShadowThree();

        createBackText();

        createBackShadowOne();
        createBackShadowTwo();
        createBackShadowThree();

        createRedBackground();
        createFadeOverlay();

        createPersonIcon();
        createPersonGlowIcon();

        createTopRightText();

        if (hasNextLabel) {
            createNextText();

            createNextShadowOne();
            createNextShadowTwo();
            createNextShadowThree();

            createNextArrow();
            createNextArrowGlow();
        }
    }

    private void createHeaderText() {
        // Inflating with no parent, followed by addView, gives each child FrameLayout default
        // layout params, which the position methods cast to LayoutParams and edit.
        headerTextView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_text, null);
        headerTextView.setText(headerLabel);
        // In dispatcher mode, tapping the title records user interaction and asks the backend for
        // delivery info with a fixed argument.
        if (app.isDispatcherMode()) {
            headerTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.onUserInteraction();
                    app.backend.fetchDeliveryInfo(2622);
                }
            });
        }
        addView(headerTextView);
    }

    private void createBackArrow() {
        backArrow = new ImageView(app);
        backArrow.setImageResource(R.drawable.asset_back_arrow);
        addView(backArrow);
    }

    private void createBackArrowGlow() {
        backArrowGlow = new ImageView(app);
        backArrowGlow.setImageResource(R.drawable.asset_back_arrow_glow);
        // The glow starts hidden and is shown only while back is pressed.
        backArrowGlow.setVisibility(View.INVISIBLE);
        addView(backArrowGlow);
    }

    private void createBackText() {
        backTextView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
        // Shows the fixed back word, the shorter fallback used when the full back label does not
        // fit.
        backTextView.setText(backText);
        backTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
        addView(backTextView);
    }

    private void createBackTitle() {
        backTitleTextView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
        backTitleTextView.setText(backLabel);
        backTitleTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
        addView(backTitleTextView);
    }

    private void createBackTitleShadowOne() {
        backTitleShadowOne = createShadowTextView(R.dimen.header_bar_shadow_radius_one, backLabel);
        addView(backTitleShadowOne);
    }

    private void createBackTitleShadowTwo() {
        backTitleShadowTwo = createShadowTextView(R.dimen.header_bar_shadow_radius_two, backLabel);
        // On API 19 and above, the two wider shadow copies draw in a software layer; the narrowest
        // one does not.
        if (Build.VERSION.SDK_INT >= 19) {
            backTitleShadowTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(backTitleShadowTwo);
    }

    private void createBackTitleShadowThree() {
        backTitleShadowThree = createShadowTextView(R.dimen.header_bar_shadow_radius_three, backLabel);
        if (Build.VERSION.SDK_INT >= 19) {
            backTitleShadowThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(backTitleShadowThree);
    }

    private void createBackShadowOne() {
        backShadowOne = createShadowTextView(R.dimen.header_bar_shadow_radius_one, backText);
        addView(backShadowOne);
    }

    private void createBackShadowTwo() {
        backShadowTwo = createShadowTextView(R.dimen.header_bar_shadow_radius_two, backText);
        if (Build.VERSION.SDK_INT >= 19) {
            backShadowTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(backShadowTwo);
    }

    private void createBackShadowThree() {
        backShadowThree = createShadowTextView(R.dimen.header_bar_shadow_radius_three, backText);
        if (Build.VERSION.SDK_INT >= 19) {
            backShadowThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(backShadowThree);
    }

    /**
     * Uses the same layout and padding as the real labels so each copy lines up with its label
     * exactly. A zero offset spreads the shadow evenly on all sides. The copy starts invisible,
     * and the caller must add it to the bar.
     */
    private TextView createShadowTextView(int radiusDimension, String text) {
        int radius = app.getResources().getDimensionPixelSize(radiusDimension);
        TextView textView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
        textView.setText(text);
        textView.setShadowLayer(radius, 0.0f, 0.0f, 0xFFFFFFFF);
        textView.setVisibility(View.INVISIBLE);
        textView.setPadding(textPadding, textPadding, textPadding, textPadding);
        return textView;
    }

    private void createRedBackground() {
        // Created only when the profile button may appear and the app is not in call-centre mode;
        // positionRedBackground checks for null.
        if (!profileButtonHidden && !app.isCallCentreMode()) {
            redBackground = new View(app);
            redBackground.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_red_solid));
            addView(redBackground);
        }
    }

    private void createFadeOverlay() {
        // This overlay always exists; layoutChildren shows it only when the title does not fit.
        fadeOverlay = new View(app);
        fadeOverlay.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.background_red_fade_out));
        addView(fadeOverlay);
    }

    private void createPersonIcon() {
        personIcon = new ImageView(app);
        personIcon.setImageResource(R.drawable.asset_person_white);
        // Starts hidden; updateProfileVisibility decides whether it appears.
        personIcon.setVisibility(View.INVISIBLE);
        addView(personIcon);
    }

    private void createPersonGlowIcon() {
        personGlowIcon = new ImageView(app);
        personGlowIcon.setImageResource(R.drawable.asset_person_white_glow);
        personGlowIcon.setVisibility(View.INVISIBLE);
        addView(personGlowIcon);
    }

    private void createTopRightText() {
        if (isTopRightVisible()) {
            topRightTextView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
            topRightTextView.setText(topRightLabel);
            topRightTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
            addView(topRightTextView);
        }
    }

    private void createNextArrow() {
        nextArrow = new ImageView(app);
        nextArrow.setImageResource(R.drawable.asset_next_arrow);
        addView(nextArrow);
    }

    private void createNextArrowGlow() {
        nextArrowGlow = new ImageView(app);
        nextArrowGlow.setImageResource(R.drawable.asset_next_arrow_glow);
        nextArrowGlow.setVisibility(View.INVISIBLE);
        addView(nextArrowGlow);

    }

    private void createNextText() {
        nextTextView = (TextView) app.getLayoutInflater().inflate(R.layout.textview_header_sub_text, null);
        nextTextView.setText(nextLabel);
        nextTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
        addView(nextTextView);
    }

    private void createNextShadowOne() {
        nextShadowOne = createShadowTextView(R.dimen.header_bar_shadow_radius_one, nextLabel);
        addView(nextShadowOne);
    }

    private void createNextShadowTwo() {
        nextShadowTwo = createShadowTextView(R.dimen.header_bar_shadow_radius_two, nextLabel);
        if (Build.VERSION.SDK_INT >= 19) {
            nextShadowTwo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(nextShadowTwo);
    }

    private void createNextShadowThree() {
        nextShadowThree = createShadowTextView(R.dimen.header_bar_shadow_radius_three, nextLabel);
        if (Build.VERSION.SDK_INT >= 19) {
            nextShadowThree.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        addView(nextShadowThree);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with no limit, so its measured width is its natural width, which
        // layoutChildren uses for its fit checks. The bar itself takes the sizes given in its
        // specs whatever their mode.
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Margins are set before the FrameLayout pass, so they take effect in this same layout.
        if (!isInEditMode()) {
            layoutChildren();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Steps run in this order: cache widths, choose the back text, place the title after
     * backLabelSpace is known, place the fixed-position children, align the next text, then
     * compute the touch limits and decide whether the fade shows.
     */
    private void layoutChildren() {
        barWidth = getWidth();
        profileLeft = barWidth - profileWidth;
        // The arrow width and the width of the fixed back word are read only once.
        if (firstLayout) {
            arrowWidth = app.getResources().getDimensionPixelSize(R.dimen.header_bar_arrow_width);
            backTextWidth = backTextView.getMeasuredWidth();
            firstLayout = false;
        }
        if (nextArrow != null) {
            nextArrowLeft = barWidth - arrowWidth;
        }
        if (topRightTextView != null) {
            topRightLeft = barWidth - topRightTextView.getMeasuredWidth();
        }

        // The header width is read only after a label change, so a change in width for any other
        // reason is missed until the label is set again.
        if (headerLabelDirty) {
            headerTextWidth = headerTextView.getMeasuredWidth();
            headerLabelDirty = false;
        }

        if (backLabelDirty) {
            backTitleWidth = backTitleTextView.getMeasuredWidth();
            backLabelDirty = false;
        }

        // The full label is preferred, then the short back word, then nothing. Example: with bar
        // 720, title 300, padding 16, arrow 48 and profile 96, the available width is 244. A title
        // of 260 fails, the back word of 80 fits, so backLabelSpace becomes 80.
        if (hasBackLabel) {
            int availableWidthTotal = getAvailableWidthTotal();
            if (fitsBackTitle(availableWidthTotal)) {
                backTextView.setVisibility(View.GONE);
                backTitleTextView.setVisibility(View.VISIBLE);
                backLabelSpace = backTitleWidth;
            } else if (fitsBackText(availableWidthTotal)) {
                backTextView.setVisibility(View.VISIBLE);
                backTitleTextView.setVisibility(View.GONE);
                backLabelSpace = backTextWidth;
            } else {
                backTextView.setVisibility(View.GONE);
                backTitleTextView.setVisibility(View.GONE);
                backLabelSpace = 0;
            }

            // The else-if aligns at most one group per pass: whichever is visible first and not
            // yet aligned.
            if (!backTitleShadowsPlaced && backTitleTextView.getVisibility() == View.VISIBLE) {
                alignBackTitle(backTitleTextView);
                alignBackTitle(backTitleShadowOne);
                alignBackTitle(backTitleShadowTwo);
                alignBackTitle(backTitleShadowThree);
                backTitleShadowsPlaced = true;
            } else if (!backShadowsPlaced && backTextView.getVisibility() == View.VISIBLE) {
                alignBackTitle(backTextView);
                alignBackTitle(backShadowOne);
                alignBackTitle(backShadowTwo);
                alignBackTitle(backShadowThree);
                backShadowsPlaced = true;
            }
        } else {
            backLabelSpace = 0;
        }

        positionHeaderText();
        positionRedBackground();
        positionFadeOverlay();
        positionPersonIcon();
        positionPersonGlowIcon();
        if (topRightTextView != null) {
            positionTopRightText();
        }

        // The next width must be known before alignNextText runs, because it is used to compute
        // nextTextLeft.
        if (nextLabelDirty && nextTextView != null) {
            nextTextWidth = nextTextView.getMeasuredWidth();
            nextLabelDirty = false;
        }
        if (hasNextLabel) {
            if (!nextShadowsPlaced) {
                alignNextText(nextTextView);
                alignNextText(nextShadowOne);
                alignNextText(nextShadowTwo);
                alignNextText(nextShadowThree);
                nextShadowsPlaced = true;
            }
            nextTouchLimit = arrowWidth + nextTextWidth + (padding * 3);

            positionNextArrow();
            positionNextArrowGlow();
        }
        // Example: arrow 48, backLabelSpace 80 and padding 16 give a limit of 176 pixels from the
        // left.
        backTouchLimit = arrowWidth + backLabelSpace + (padding * 3);

        // The overlay appears only when the title overlaps the space needed by the back text and
        // the profile icon.
        fadeOverlay.setVisibility(headerTextFits() ? View.GONE : View.VISIBLE);
    }

    /**
     * Space left for the back text after the title, padding on both sides and the arrow, and the
     * profile square when it shows. The result can be negative.
     */
    private int getAvailableWidthTotal() {
        int availableWidthTotal = barWidth - headerTextWidth - (padding * 2) - arrowWidth;
        if (personIcon.getVisibility() == View.VISIBLE) {
            availableWidthTotal -= profileWidth;
        }
        return availableWidthTotal;
    }

    /**
     * An empty label never counts as fitting, so layout falls back to the back word.
     */
    private boolean fitsBackTitle(int availableWidthTotal) {
        return backLabel.length() != 0 && availableWidthTotal - backTitleWidth >= 0;
    }

    private boolean fitsBackText(int availableWidthTotal) {
        return availableWidthTotal - backTextWidth >= 0;
    }

    /**
     * Example: with bar 720, padding 16, arrow 48, back space 80 and profile 96, 464 pixels are
     * left. A title of 300 fits; one of 500 does not, so the fade overlay is shown.
     */
    private boolean headerTextFits() {
        int availableWidth = barWidth - (padding * 2) - arrowWidth;
        if (backLabel != null) {
            availableWidth -= backLabelSpace;
        }
        if (personIcon.getVisibility() == View.VISIBLE) {
            availableWidth -= profileWidth;
        }
        return availableWidth - headerTextWidth >= 0;
    }

    /**
     * The left margin is the arrow width minus the text padding, so the padding overlaps the arrow
     * area and the visible text starts right at the arrow's edge. The top margin centres the text
     * vertically. The params are changed in place and applied by the FrameLayout pass.
     */
    private void alignBackTitle(TextView textView) {
        int arrowWidth = app.getResources().getDimensionPixelSize(R.dimen.header_bar_arrow_width);
        LayoutParams layoutParams;
        int topMargin = (barHeight - textView.getMeasuredHeight()) / 2;
        int left = arrowWidth - textPadding;
        layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(left, topMargin, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * Example: with bar 720, arrow 48, text padding 8 and text width 120, nextTextLeft = 720 - (40
     * + 120) = 560. That value is also the touch boundary for next.
     */
    private void alignNextText(TextView textView) {
        int arrowWidth = app.getResources().getDimensionPixelSize(R.dimen.header_bar_arrow_width);
        nextTextLeft = barWidth -  ((arrowWidth - textPadding) + nextTextWidth);

        LayoutParams layoutParams;
        int topMargin = (barHeight - textView.getMeasuredHeight()) / 2;
        layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(nextTextLeft, topMargin, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * The arrow sits at the right edge with no top margin.
     */
    private void positionNextArrow() {
        LayoutParams layoutParams = (LayoutParams) nextArrow.getLayoutParams();
        layoutParams.setMargins(nextArrowLeft, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    private void positionNextArrowGlow() {
        LayoutParams layoutParams = (LayoutParams) nextArrowGlow.getLayoutParams();
        layoutParams.setMargins(nextArrowLeft, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * The strip begins at the profile square when the icon shows, and otherwise one padding in
     * from the right edge.
     */
    private void positionRedBackground() {
        if (redBackground != null) {
            int left = barWidth;
            if (personIcon.getVisibility() == View.VISIBLE) {
                left -= profileWidth;
            } else {
                left -= padding;
            }
            LayoutParams layoutParams = (LayoutParams) redBackground.getLayoutParams();
            layoutParams.setMargins(left, 0, 0, 0);
            layoutParams.gravity = Gravity.NO_GRAVITY;
        }
    }

    /**
     * The fade ends where the profile square or the right padding begins. Example: bar 720, fade
     * 60 and a visible profile of 96 give left 564.
     */
    private void positionFadeOverlay() {
        int fadeWidth = app.getResources().getDimensionPixelSize(R.dimen.header_bar_fade_width);
        int left = barWidth - fadeWidth;
        if (personIcon.getVisibility() == View.VISIBLE) {
            left -= profileWidth;
        } else {
            left -= padding;
        }
        LayoutParams layoutParams = (LayoutParams) fadeOverlay.getLayoutParams();
        layoutParams.setMargins(left, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * The icon and its glow share profileLeft, so the glow lies exactly over the icon.
     */
    private void positionPersonIcon() {
        LayoutParams layoutParams = (LayoutParams) personIcon.getLayoutParams();
        layoutParams.setMargins(profileLeft, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    private void positionPersonGlowIcon() {
        LayoutParams layoutParams = (LayoutParams) personGlowIcon.getLayoutParams();
        layoutParams.setMargins(profileLeft, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    private void positionTopRightText() {
        LayoutParams layoutParams = (LayoutParams) topRightTextView.getLayoutParams();
        layoutParams.setMargins(topRightLeft, 0, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * The title is centred unless that would overlap the arrow and back text. Example: bar 720 and
     * title 300 give 210, which beats the minimum of 16 + 48 + 80 = 144. A title of 600 would give
     * 60, so it is pushed to 144, and headerTextFits then reports that it does not fit.
     */
    private void positionHeaderText() {
        int headerLeft = (barWidth - headerTextWidth) / 2;
        int minimumLeft = padding + arrowWidth;
        if (backLabel != null) {
            minimumLeft += backLabelSpace;
        }

        headerLeft = Math.max(headerLeft, minimumLeft);
        int headerTop = getHeaderTextViewTopValue();
        LayoutParams layoutParams = (LayoutParams) headerTextView.getLayoutParams();
        layoutParams.setMargins(headerLeft, headerTop, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
    }

    /**
     * Computed from the first measured height only; later changes in title height do not move it.
     */
    private int getHeaderTextViewTopValue() {
        if (headerTopValue == -1) {
            headerTopValue = (barHeight - headerTextView.getMeasuredHeight()) / 2;
        }
        return headerTopValue;
    }

    /**
     * Does nothing without a back label. The shadows used are those of whichever back text is
     * visible; when neither is visible, only the arrow glow changes.
     */
    public void setBackPressed(boolean backPressed) {
        if (hasBackLabel) {
            this.backPressed = backPressed;
            if (this.backPressed) {
                touchIgnored = false;
                backArrowGlow.setVisibility(View.VISIBLE);
                if (backTitleTextView.getVisibility() == View.VISIBLE) {
                    backTitleShadowOne.setVisibility(View.VISIBLE);
                    backTitleShadowTwo.setVisibility(View.VISIBLE);
                    backTitleShadowThree.setVisibility(View.VISIBLE);
                } else if (backTextView.getVisibility() == View.VISIBLE) {
                    backShadowOne.setVisibility(View.VISIBLE);
                    backShadowTwo.setVisibility(View.VISIBLE);
                    backShadowThree.setVisibility(View.VISIBLE);
                }
            } else {
                touchIgnored = true;
                backArrowGlow.setVisibility(View.INVISIBLE);

                if (backTitleTextView.getVisibility() == View.VISIBLE) {
                    backTitleShadowOne.setVisibility(View.INVISIBLE);
                    backTitleShadowTwo.setVisibility(View.INVISIBLE);
                    backTitleShadowThree.setVisibility(View.INVISIBLE);
                } else if (backTextView.getVisibility() == View.VISIBLE) {
                    backShadowOne.setVisibility(View.INVISIBLE);
                    backShadowTwo.setVisibility(View.INVISIBLE);
                    backShadowThree.setVisibility(View.INVISIBLE);

                }
            }
        }
    }

    /**
     * Does nothing without a next label, so the next views, which are null in that case, are never
     * touched.
     */
    public void setNextPressed(boolean nextPressed) {
        if (hasNextLabel) {
            this.nextPressed = nextPressed;
            if (this.nextPressed) {
                touchIgnored = false;
                nextArrowGlow.setVisibility(View.VISIBLE);
                nextShadowOne.setVisibility(View.VISIBLE);
                nextShadowTwo.setVisibility(View.VISIBLE);
                nextShadowThree.setVisibility(View.VISIBLE);
            } else {
                touchIgnored = true;
                nextArrowGlow.setVisibility(View.INVISIBLE);
                nextShadowOne.setVisibility(View.INVISIBLE);
                nextShadowTwo.setVisibility(View.INVISIBLE);
                nextShadowThree.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Not guarded by the icon's visibility; onTouch checks visibility before calling this with
     * true.
     */
    public void setProfilePressed(boolean profilePressed) {
        this.profilePressed = profilePressed;
        if (this.profilePressed) {
            touchIgnored = false;
            personGlowIcon.setVisibility(View.VISIBLE);
        } else {
            touchIgnored = true;
            personGlowIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void onBackClicked() {
        app.goBack();
    }

    private void onNextClicked() {
        // Next always opens the checkout screen.
        app.showFragment(CheckoutFragment.class);
    }

    /**
     * Before showing the stored profile screen, its parent screens are pushed in order so the
     * navigation path leads back through them. Example: for AddressMapFragment it pushes
     * ProfileFragment, AddressBookFragment and AddressFragment, then shows AddressMapFragment.
     * When the stored screen is ProfileFragment, nothing is pushed.
     */
    private void onProfileClicked() {
        if (app.model.currentProfileFragmentClass != ProfileFragment.class) {
            app.pushPendingClass(ProfileFragment.class);
        }
        if (app.model.currentProfileFragmentClass == CardFragment.class) {
            app.pushPendingClass(PaymentOptionsFragment.class);
        } else if (app.model.currentProfileFragmentClass == AddressFragment.class) {
            app.pushPendingClass(AddressBookFragment.class);
        } else if (app.model.currentProfileFragmentClass == AddressMapFragment.class) {
            app.pushPendingClass(AddressBookFragment.class);
            app.pushPendingClass(AddressFragment.class);
        } else if (app.model.currentProfileFragmentClass == HistoryDetailFragment.class) {
            app.pushPendingClass(HistoryListFragment.class);
        } else if (app.model.currentProfileFragmentClass == ProfileAddressFragment.class) {
            app.pushPendingClass(HistoryListFragment.class);
            app.pushPendingClass(HistoryDetailFragment.class);
        }
        app.showFragment(app.model.currentProfileFragmentClass);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        // A down touch starts at most one press, checked in this order: back, then profile (only
        // if the icon is visible), then next. The limits are measured from the bar's left edge but
        // compared with raw screen X, so they match when the bar's left edge is at screen x 0.
        if (action == MotionEvent.ACTION_DOWN) {
            if (rawX < backTouchLimit) {
                setBackPressed(true);
            } else if (personIcon.getVisibility() == View.VISIBLE && rawX > profileLeft) {
                setProfilePressed(true);
            } else if (hasNextLabel && rawX > nextTextLeft) {
                setNextPressed(true);
            }
        } else if (!touchIgnored) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (backPressed) {
                    setBackPressed(false);
                    // Only UP triggers the action; CANCEL just clears the press.
                    if (action == MotionEvent.ACTION_UP) {
                        onBackClicked();
                    }
                } else if (profilePressed) {
                    setProfilePressed(false);
                    if (action == MotionEvent.ACTION_UP) {
                        onProfileClicked();
                    }
                } else if (nextPressed) {
                    setNextPressed(false);
                    if (action == MotionEvent.ACTION_UP) {
                        onNextClicked();
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (backPressed) {
                    if (!ViewUtil.isPointInView(view, rawX, rawY) || rawX > backTouchLimit) {
                        setBackPressed(false);
                    }
                } else if (profilePressed) {
                    if (!ViewUtil.isPointInView(view, rawX, rawY) || rawX < profileLeft) {
                        setProfilePressed(false);
                    }
                } else if (nextPressed) {
                    if (!ViewUtil.isPointInView(view, rawX, rawY) || rawX < nextTextLeft) {
                        setNextPressed(false);
                    }
                }
            }
        }
        // When a down touch hits no control this returns false, so the rest of that gesture is not
        // delivered to this listener.
        return !touchIgnored;
    }

    /**
     * Changes only the icon's visibility; the red strip, which is decided at creation, is neither
     * added nor removed.
     */
    public void setNeverShowProfileButton(boolean profileButtonHidden) {
        this.profileButtonHidden = profileButtonHidden;
        updateProfileVisibility();
    }
}
