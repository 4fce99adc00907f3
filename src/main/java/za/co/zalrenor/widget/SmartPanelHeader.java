package za.co.zalrenor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;

/**
 * Header row for a collapsible panel. The panel's content is the numberOfChildren views that
 * directly follow the header in the same parent. Collapsing removes those views from the parent,
 * and expanding puts them back at the same positions. Siblings further down are slid from their
 * old tops to their new ones. The slide starts from onPreDraw, the first pass after the add or
 * remove, when the new tops are known. The animating flag is static, so it is shared by all
 * instances: while any panel is animating, clicks on every panel are ignored.
 */
public class SmartPanelHeader extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {

    /*
        This class extends {@link RelativeLayout} to provide a panel header widget
        that shows and hides the views following it with animations.
     */

    /* ----- MEMBERS ----- */

    /**
     * The default number of children this SmartPanelHeader manages.
     */
    private int numberOfChildren = 1;
    /**
     * Indicated whether the childViews ArrayList has been populated by a call to a fetch operation like getChildViews().
     */
    private boolean childViewsCollected = false;
    /**
     * Contains all the views managed by this panel header.
     */
    private ArrayList<View> childViews = new ArrayList<View>();
    // Keeps track of whether the panel is expanded.
    private boolean expanded = true;
    /**
     * Contains the top values of the siblings following this header.
     * They are used to animate them when the panels are collapsed or expanded.
     */
    private int[] subsequentSiblingsTops = null;
    /**
     * The parent layout holding this header and its children.
     */
    private ViewGroup parentLayout = null;
    /**
     * The index of this panel header in the {@link ViewGroup},
     */
    private int childIndex = 0;
    /**
     * Indicates whether animations are enabled or disabled. The default is enabled.
     */
    private boolean animationEnabled = true;
    /**
     * Contains the drawable to use as the background.
     */
    protected Drawable expandedBackground = null;
    /**
     * Contains the drawable to use when collapsed.
     */
    protected Drawable collapsedBackground = null;
    /**
     * The time in milliseconds that the expand and collapse animations will take.
     */
    private int animationDuration = 0;
    /**
     * Flag indicating whether the pre-draw method should start an animation.
     */
    private boolean pendingPreDraw = false;
    /**
     * The height of the parent container (in pixels) before the collapse.
     */
    private int expandedHeight = 0;
    /**
     * The fade-in animation to apply on all the children during the expand animation.
     */
    private AlphaAnimation fadeInAnimation = null;
    /**
     * Placeholder view; it is never set.
     */
    private View placeholderView = null;
    /**
     * The number of sibling top values collected after this header.
     */
    private int subsequentSiblingCount = 0;
    /**
     * The textview holding the heading.
     */
    private TextView headingView = null;
    /**
     * The arrow view indicating whether this panel is collapsed or expanded.
     */
    private View arrowView = null;
    /**
     * Contains the text to show as the heading.
     */
    private String heading = "";
    /**
     * Application instance.
     */
    protected App app = App.getInstance();

    /* ----- CONSTRUCTORS ----- */

    /**
     * Creates a new instance of the panel to be used for out-of-xml instantiation.
     *
     * @param context the context.
     */
    public SmartPanelHeader (final Context context) {
        // With null attrs the styled attributes are skipped, so numberOfChildren stays 1 and the
        // heading stays "".
        this(context, null);
    }

    /**
     * Creates a new instance of the panel header using all the provided properties.
     *
     * @param context the context holding all the properties.
     * @param attrs   the attributes containing the header's properties.
     */
    public SmartPanelHeader (final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // We only execute the constructor's code outside of the design tools to
        // save time and minimize the risk of errors to prevent the ui from crashing.
        if (!isInEditMode()) {
            // Set the parent layout as the parent component.
            parentLayout = (ViewGroup)getParent();
            // Load the default animation duration.
            animationDuration = app.getResources().getInteger(R.integer.medium_animation_duration);
            // Load the default expanded background.
            expandedBackground = app.getResources().getDrawable(R.drawable.panel_header_expanded_background);
            // Load the default collapsed background.
            collapsedBackground = app.getResources().getDrawable(R.drawable.panel_header_collapsed_background);

            // Indices 0 and 1 below are positions in the SmartPanelHeader styleable array.
            // Reordering the attributes declared there changes what each call reads.
            if (attrs != null) {
                // Obtain the custom attributes...
                TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                        R.styleable.SmartPanelHeader,
                        0,
                        0);

                try {
                    // Load the heading text.
                    heading = a.getString(0);
                    // Load the number of children.
                    numberOfChildren = a.getInteger(1, 1);
                    // If the heading has not been set, log it.
                    if (heading == null) {
                        Logger.logInfoWithTag("SmartPanelHeader", "SmartPanelHeader", "heading has not been set: " + this);
                    }
                } finally {
                    // Dispose of the properties...
                    a.recycle();
                }
            }

            // Set the background to expanded.
            setBackgroundDrawable(expandedBackground);

            // Create the heading view and set its properties...
            // Inflate the view
            headingView = (TextView)app.layoutInflater.inflate(R.layout.textview_panel_heading, null);
            // Set the text.
            headingView.setText(heading);
            // Add the view
            addView(headingView);

            // In call-centre mode no arrow is created, so arrowView stays null and the rotate
            // methods must check for it. onClick also returns early in this mode, so the panel
            // cannot be toggled by tapping.
            if (!app.isCallCentreMode()) {
                // Create the arrow view and add it as a child view.
                // Inflate the view
                arrowView = app.layoutInflater.inflate(R.layout.image_view_arrow, null);
                // Create the layout parameters...
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // For boolean RelativeLayout rules, any non-zero subject counts as set.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                // A right margin only, which keeps the arrow inset from the header's right edge.
                layoutParams.setMargins(0, 0, app.getResources().getDimensionPixelSize(R.dimen.twelve_dp), 0);
                arrowView.setLayoutParams(layoutParams);
                // Add the view
                addView(arrowView);
            }

            // Set this instance to act as the click listener.
            setOnClickListener(this);
            // Set this instance as the pre-draw listener. We use that to start the animation.
            getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /**
     * Sets the number of children managed by this header.
     * @param numberOfChildren the number of children or views managed by this SmartPanelHeader.
     */
    public void setNumberOfChildren(final int numberOfChildren) {
        // Must be set before the child views are first collected. The list is gathered once, with
        // the count in force at that moment.
        this.numberOfChildren = numberOfChildren;
    }

    /**
     * Starts the expand or collapse animation.
     *
     * @param clickedView this panel. This parameter is not used.
     */
    @Override
    public void onClick(View clickedView) {
        // Hide the keyboard if it is open.
        app.hideKeyboard();

        // Test if another animation is running or is disabled for call centre.
        // In which case do nothing...
        if (animating || app.isCallCentreMode()) return;
        // Start the animation process...
        // Indicate that an animation is running now...
        animating = true;

        // Get the parent layout if it is still not set...
        if (parentLayout == null) parentLayout = (ViewGroup) getParent();

        // The expanded flag is flipped inside collapse() and expand(), so this test reads the
        // state from before the click.
        if (expanded) {
            // Do the collapsing now...
            collapse();
        } else {
            // Do the expanding...
            expand();
        }
    }

    /**
     * Starts the pending expand or collapse animation.
     *
     */
    @Override
    public boolean onPreDraw() {
        // Start the animation if one is pending.
        if (pendingPreDraw) {
            // Indicate that the animation is being processed.
            pendingPreDraw = false;
            // By this point expanded already holds the new target state, so true means the
            // children were just added back. Sibling getTop() values now reflect the new layout,
            // while the saved array holds the old tops.
            if (expanded) {
                // Do the expanding now...
                animateExpand();
            } else {
                // Do the collapsing now...
                animateCollapse();
            }
        }
        // Returning true lets this frame draw, so the animations start on the same frame as the
        // new layout.
        return true;
    }

    /* ----- GETTERS AND SETTERS ----- */

    /**
     * Sets the heading and updates the heading text as well.
     */
    public void setHeading(String heading) {
        this.heading = heading;
        headingView.setText(this.heading);
    }

    /**
     * Returns whether this panel header is currently expanded.
     *
     * @return true:if this panel header is expanded, false:otherwise.
     */
    public boolean isExpanded () {
        return expanded;
    }

    /**
     * Returns the number of child views managed by this header.
     *
     * @return the number of children.
     */
    public int getNumberOfChildren () {
        return numberOfChildren;
    }

    /* ----- SHARED METHODS ----- */

    /**
     * Expands the layout containing this panel and it's child views.
     */
    private void expand () {
        // Indicate that the panel is now expanded.
        expanded = true;
        // Indicate that this animation should now start..
        pendingPreDraw = true;

        // Collect the top value of subsequent siblings prior to any changes.
        subsequentSiblingsTops = getSubsequentSiblingsTopValues();

        // Set the expanded background.
        setBackgroundDrawable(expandedBackground);
        // Animate the arrow rotation...
        rotateArrowOpen(animationDuration);

        // Add back the child views...
        addChildViews();
    }

    /**
     * Expands the layout containing this panel and it's child views immediately without animations.
     */
    public void expandImmediately () {
        // Only acts when collapsed. It sets neither pendingPreDraw nor animating, so no slide or
        // fade runs. The zero-length rotation snaps the arrow to open.
        if (!expanded) {
            // Indicate that the panel is now expanded.
            expanded = true;
            // Set the expanded background.
            setBackgroundDrawable(expandedBackground);
            // Animate the arrow rotation...
            rotateArrowOpen(0);

            // Add back the child views...
            addChildViews();
        }
    }

    /**
     * Adds back the child views to the {@link ViewGroup} at the same positions before they were removed.
     */
    private void addChildViews () {
        // Get the index of this view in this classes parent ViewGroup.
        childIndex = parentLayout.indexOfChild(this);

        // Loop through all the number of children and add them back...
        for (int x = 0; x < numberOfChildren; x++) {
            Logger.logDebugWithTag("SmartPanelHeader", "addChildViews", heading + " at index: " + childIndex + " is adding child at: " + (childIndex + x + 1));
            // Requires childViews to be collected already. A prior collapse always does this,
            // because removeChildViews() calls ensureChildViews().
            View child = childViews.get(x);
            // Inserting at header index + x + 1 restores the original order. Example: with the
            // header at 3 and two children, they go back at 4, then 5.
            parentLayout.addView(child, childIndex + x + 1);
        }
    }

    /**
     * Animates the arrow from -90 to 0 degrees to indicate opening.
     *
     * @param duration the duration that the animation MUST take.
     */
    private void rotateArrowOpen (int duration) {
        // Create the animation object...
        RotateAnimation animation = new RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Set the duration.
        animation.setDuration(duration);
        // Set to persist the finished state.
        animation.setFillAfter(true);
        // setFillAfter keeps the arrow at 0 degrees after the rotation ends.
        if (arrowView != null) arrowView.setAnimation(animation);
    }

    /**
     * Collapses the layout containing this panel and it's child views.
     */
    protected void collapse () {
        // Indicate that the panel is now collapsed.
        expanded = false;
        // Indicate that this animation should now start.
        pendingPreDraw = true;

        // Prepare the fade-out animation...
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // The fade runs on the children before they are removed; the siblings' slide in
        // animateCollapse() is offset by this same duration so it starts after the fade.
        fadeOut.setDuration(animationDuration);
        // Start the animation immediately
        startChildrenAnimation(fadeOut);

        // Get the height of the parent layout JUST before
        // the animation can start.
        expandedHeight = parentLayout.getHeight();
        // Remove the children from the parent; the animateCollapse() brings everything back to normal.
        removeChildViews();

        // Get the top value of this header and its subsequent siblings...
        subsequentSiblingsTops = getSubsequentSiblingsTopValues();

        // Add a listener if there are no subsequent siblings, because then no move animation
        // will carry it in animateCollapse().
        if (subsequentSiblingCount == 0) {
            // Something must clear animating, or every panel ignores clicks from then on. When
            // siblings follow, the first sibling's slide carries collapseListener. When none
            // follow, the fade-out does.
            fadeOut.setAnimationListener(collapseListener);
        }

        // Set a fixed height for the parent layout before the animation starts,
        parentLayout.getLayoutParams().height = expandedHeight;
        // Set the collapsed background.
        setBackgroundDrawable(collapsedBackground);
        // Animate the arrow rotation...
        rotateArrowClosed(animationDuration);
    }

    /**
     * 	Collapses the layout containing this panel and it's child views immediately without animations.
     */
    public void collapseImmediately () {

        // Only if it is expanded...
        if (expanded) {

            // Indicate that the panel is now collapsed.
            expanded = false;
            // Remove the child views.
            removeChildViews();

            // Set the collapsed background.
            setBackgroundDrawable(collapsedBackground);

            // Animate the arrow rotation...
            rotateArrowClosed(0);
        }
    }

    /**
     * Ensures that the child views have been collected if the childViewsCollected field is false.
     *
     */
    private void ensureChildViews () {
        if (!childViewsCollected) {
            getChildViews();
        }
    }

    /**
     * Returns all the child views managed by this class.
     *
     * @return an {@link ArrayList} holding the child views in sequental order that they must be added to the parent.
     */
    public ArrayList<View> getChildViews () {
        // Get the child views if they have not been populated already...
        if (!childViewsCollected) {
            // Get the parent layout if it is still not set...
            if (parentLayout == null) parentLayout = (ViewGroup) getParent();
            // Get the index of this view in this classes parent view group...
            childIndex = parentLayout.indexOfChild(this);
            // Keep a reference to all the child views of this panel header...
            collectChildViews(childIndex + 1);
            // Indicate that the child views have been populated...
            childViewsCollected = true;
        }
        // Collected once and then reused. Later changes to the parent's children are not picked
        // up.
        return childViews;
    }

    /**
     * Collects all the child views to expand and collapse during the animation into the childViews ArrayList.
     */
    private void collectChildViews (int childIndex) {
        // Move through adding all the child views...
        for (int i = 0; i < numberOfChildren; i++) {
            // Add the view to the array.
            childViews.add(parentLayout.getChildAt(childIndex));
            // Views are taken from the positions directly after the header. The parent must hold
            // at least numberOfChildren views there, because getChildAt returns null past the end.
            childIndex++;
        }
    }

    /**
     * Starts the provided animation on all the children at once.
     *
     * @param animation the animation to start.
     */
    private void startChildrenAnimation (AlphaAnimation animation) {
        // Ensure that all the child views are available...
        ensureChildViews();
        // Start the animation on all child views...
        for (int x = 0; x < numberOfChildren; x++) {
            // One animation instance drives all children, so they fade in lockstep.
            childViews.get(x).startAnimation(animation);
        }
    }

    /**
     * Removes all the child views collected by getChildViews() from the parent.
     */
    private void removeChildViews() {
        // Ensure that all the child views have been found.
        ensureChildViews();

        // Remove them one-by-one...
        for (int x = 0; x < numberOfChildren; x++) {
            // Remove the child view.
            View child = childViews.get(x);
            // Removal is by reference, so the index shift after each removal does not affect the
            // next one.
            parentLayout.removeView(child);
        }
    }

    /**
     * Animates the arrow from 0 to -90 degrees to indicate closing.
     *
     * @param duration the duration that the animation MUST take.
     */
    private void rotateArrowClosed (int duration) {
        // Create the animation object...
        RotateAnimation animation = new RotateAnimation(0f, -90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Set the duration.
        animation.setDuration(duration);
        // Set to persist the finished state.
        animation.setFillAfter(true);
        // setFillAfter keeps the arrow at -90 degrees, the collapsed pose.
        if (arrowView != null) arrowView.setAnimation(animation);
    }

    /**
     * Animates the following siblings from their previous Y-positions to their new ones when the panel is expanding
     * using the {@link TranslateAnimation}, and fades in the children.
     */
    private void animateExpand () {

        // Move all the views below the lowest child in turn by the same
        // number of pixels by which their top changed...
        // We start with the subsequent siblings...
        int index = childIndex + numberOfChildren + 1;
		// The children are back in place, so siblings start after them. Example: header at 2 with
		// 3 children, so siblings start at 6. Their tops were recorded in expand() before the
		// re-add, when the first of them sat at 3.
		int count = parentLayout.getChildCount();

        // Indexes subsequentSiblingsTops, which runs in the same sibling order as the loop.
        int tops = 0;
        // Each sibling starts offset by minus its move, so it appears at its old spot. Example:
        // old top 120, new top 300, so it moves by 180 and the translate runs from -180 to 0.
        while (index < count) {
            // Get the next sibling.
            View sibling = parentLayout.getChildAt(index);
            // Get the distance the sibling moved by...
            int movedBy = sibling.getTop() - subsequentSiblingsTops[tops];
            // Create an animation to move the view from its old position...
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, movedBy * -1, 0);
            // Set the duration...
            translateAnimation.setDuration(animationDuration);
            // Attach it to the view.
            sibling.startAnimation(translateAnimation);
            // Move to the next index...
            index++;
            // Also move to the next index in the top values array...
            tops++;
        }

        // Built on the first expand only and reused after that. Its start offset therefore keeps
        // the value chosen on that first expand.
        if (fadeInAnimation == null) {
            // Create the fade in animation for all the children...
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            // When siblings slide, the fade-in starts after the slide ends, so the expand takes
            // twice animationDuration. expandListener clears animating at the end of the fade.
            fadeInAnimation.setDuration(animationDuration);
            // Delay the fade-in while subsequent siblings move.
            fadeInAnimation.setStartOffset(subsequentSiblingCount > 0 ? animationDuration : 0L);
            // Set the listener that ends the animation process.
            fadeInAnimation.setAnimationListener(expandListener);
        }

        // Execute it on the children...
        startFadeInAnimations();
    }

    /**
     * Starts the child views' fade-in animation.
     */
    private void startFadeInAnimations() {
        // Start the animation on all child views...
        for (int x = 0; x < numberOfChildren; x++) {
            // One animation instance is shared by all children.
            childViews.get(x).startAnimation(fadeInAnimation);
        }
    }

    /**
     * Animates the following siblings from their previous Y-positions to their new ones when the panel is collapsing
     * using the {@link TranslateAnimation}.
     */
    private void animateCollapse () {

        // Set the height of the parent so we are sure the items below this view
        // are back in their original positions. Without doing so, they will suddenly
        // jump back to their original positions at the end of the animation because
        // we remove the child views in the collapse() method.
        parentLayout.getLayoutParams().height = expandedHeight;

        // Move all the views below this header in turn by the same
        // number of pixels by which their top changed...
        // We start with the subsequent siblings...
        int count = parentLayout.getChildCount();
        // The children are already removed, so the first sibling now sits right after the header.
        int index = childIndex + 1;
        // The tops were read in collapse() after the remove but before the next layout, so they
        // are still the pre-collapse positions.
        int top = 0;

        while (index < count) {
            // Get the next sibling.
            View sibling = parentLayout.getChildAt(index);

            // Get the distance the sibling moved by...
            int movedBy = sibling.getTop() - subsequentSiblingsTops[top++];
            // Create an animation to move the view from its old position...
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, movedBy * -1, 0);
            // Set the duration...
            translateAnimation.setDuration(animationDuration);
            // Add the delay so the fade-out can run first...
            translateAnimation.setStartOffset(animationDuration);

            // If at first sibling, add the listener to now indicate that the animation is done...
            if (index == childIndex + 1) {
                // All slides share the same duration and offset, so they end together. The first
                // slide's listener ends the collapse at twice animationDuration.
                translateAnimation.setAnimationListener(collapseListener);
            }

            // Attach it to the view.
            sibling.startAnimation(translateAnimation);

            // Move to the next index...
            index++;
        }
    }

    /**
     * Returns the top values of the sibling views following this one, in sequential order.
     *
     * NOTE: this method modifies the childIndex field with the index of this view when it is found,
     * and sets subsequentSiblingCount to the number of values collected.
     *
     * @return the tops of subsequent siblings in sequential order.
     */
    private int[] getSubsequentSiblingsTopValues () {

        // A boolean flag indicating whether this view has been passed.
        boolean subsequentSiblings = false;
        // Stays null if this view is not a child of parentLayout, and that null is returned.
        int topOfSubsequentSiblings[] = null;

        // Set the initial top value index...
        subsequentSiblingCount = 0;

        // Go through the parent view's children one by one...
        int count = parentLayout.getChildCount();
        // The array is sized count - childIndex, one more than the number of siblings after the
        // header. Example: 5 children with the header at 1 gives length 4, holding 3 values, and
        // subsequentSiblingCount ends at 3.
        for (int i = 0; i < count; i++) {

            // Get the current view to compare with this one.
            View currentView = parentLayout.getChildAt(i);

            // Check whether we have reached this view so we can start lookup for siblings after it.
            if (currentView == this) {
                // Capture the index of this view...
                childIndex = i;
                // Indicate that this view has been found and the next siblings can start to be looked up...
                subsequentSiblings = true;
                // Create the top values array for the views from this one onwards.
                topOfSubsequentSiblings = new int[count - childIndex];
            } else if (subsequentSiblings) {
                // Add it to the array...
                topOfSubsequentSiblings[subsequentSiblingCount++] = currentView.getTop();
            }
        }

        return topOfSubsequentSiblings;
    }

    /* ----- LISTENERS ----- */

    /**
     * Is applied to the last animation of a collapse to indicate that the animation process has ended
     * so other panels may start their animations.
     */
    private Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        // collapse() pinned the parent at its expanded height so the views below did not jump
        // during the fade. Here the parent goes back to wrapping its content, now without the
        // children.
        @Override
        public void onAnimationEnd(Animation animation) {
            // Only set it back if the expandable panel is still in animation mode...
            if (animating) {
                // Set the layout parameters to wrap content.
                parentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Request that the layout should be re-layed out because it will not resize automatically after setting the LayoutParams.
                parentLayout.requestLayout();
                // Indicate that the animation is completed for this panel.
                animating = false;
            }
        }
    };

    /**
     * Is applied to the fade-in of an expand to indicate that the animation process has ended
     * so other panels may start their animations.
     */
    private Animation.AnimationListener expandListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        // Expanding never pins the parent height, so clearing the flag is all that is needed here.
        @Override
        public void onAnimationEnd(Animation animation) {
            // Indicate that the animation is completed.
            animating = false;
        }
    };

    /* ----- STATICS ----- */

    public static boolean animating;
}
