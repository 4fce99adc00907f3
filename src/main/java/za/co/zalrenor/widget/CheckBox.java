/*
 * Compound button that, on every checked-state change, swaps in a tick or untick animation
 * drawable as its background and reports the new state as "true" or "false" to an optional
 * TextSelectionListener. Callers can suppress the animation for one change or permanently.
 * Suppression also changes which drawable is chosen, and the animation is started only when it is
 * not suppressed.
 */
package za.co.zalrenor.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.main.App;

public class CheckBox extends CompoundButton {

    private boolean suppressAnimationPermanently = false;
    private boolean suppressAnimation = false;
    private TextSelectionListener changeListener = null;

    protected App app = App.getInstance();

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int drawableId = R.drawable.checkbox_untick_animation;

                // When suppressed, the choice is inverted: checked picks the untick animation and
                // unchecked picks the tick animation. For example,
                // setCheckedSuppressingAnimation(true, true) sets checkbox_untick_animation and
                // does not start it.
                if (!suppressAnimation) {
                    if (isChecked)
                        drawableId = R.drawable.checkbox_tick_animation;

                } else if (!isChecked())
                    drawableId = R.drawable.checkbox_tick_animation;

                CheckBox.this.setBackgroundDrawable(app.getResources()
                                                       .getDrawable(drawableId));

                if ( ! suppressAnimation )
                    ((AnimationDrawable) buttonView.getBackground()).start();

                if ( changeListener != null )
                    changeListener.onValueChanged(String.valueOf(isChecked));
            }
        });
    }

    /**
     * super.setChecked runs the change listener synchronously, so the flag is read before it is
     * reset here. If checked already matches the current state, no listener runs at all.
     */
    public void setCheckedSuppressingAnimation(boolean checked, boolean suppress) {
        suppressAnimation = suppress;
        super.setChecked(checked);

        if ( ! suppressAnimationPermanently )
            suppressAnimation = false;
    }

    public void setOnChangeListener(TextSelectionListener listener) {
        changeListener = listener;
    }

    /**
     * Also sets the one-shot flag, so the next change is suppressed right away.
     */
    public void setPermanentlySuppressAnimation( boolean suppress ) {
        suppressAnimationPermanently = suppress;
        suppressAnimation = suppress;
    }
}
